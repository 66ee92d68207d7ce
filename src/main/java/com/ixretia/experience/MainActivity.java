/*
 * Runs a web app inside a WebView, decides where each main-frame navigation may go, and serves
 * bundled assets for a local host. Until a preference marker is set, startup loads the migration
 * URL, which is answered with a stub page so that origin's localStorage can be read. The read
 * state is held in pendingPreviousState until START_URL finishes loading, then written into the
 * live site's localStorage. A video tour overlay can cover the page. The file chooser is bridged
 * through photoResult and finishPhoto. Back presses close the tour first, then any open page
 * panel, and only then leave the activity.
 */
package com.ixretia.experience;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowInsets;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.VideoView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Hosts the web experience in a WebView with JavaScript and DOM Storage enabled and file and content
 * access disabled. Main-frame navigation stays in the app only for the live site and the migration
 * page; ixretia://tutorial opens the tour, other https:// and mailto: links open in another app, and
 * anything else is refused. Requests to the local asset host are served from a fixed list of bundled
 * files, with a 404 for everything else.
 */
public final class MainActivity extends Activity {
    private static final String SITE_HOST = "appassets.androidplatform.net";
    private static final String LIVE_HOST = "live-site.example";
    private static final String MIGRATION_URL = "https://migration-site.example/migration.html";
    private static final String START_URL = "https://" + LIVE_HOST + "/";
    private static final int PHOTO_REQUEST = 41;
    /**
     * Only these paths are served from the APK; the asset name is the path without its leading
     * slash, so "/app.js" opens "app.js".
     */
    private static final Map<String, String> ASSETS = assets();

    private static Map<String, String> assets() {
        Map<String, String> assets = new HashMap<>();
        assets.put("/index.html", "text/html");
        assets.put("/merch/nomad-shorts.jpg", "image/jpeg");
        assets.put("/merch/nomad-tee.jpg", "image/jpeg");
        assets.put("/merch/ixretia-gloves.jpg", "image/jpeg");
        assets.put("/app.js", "application/javascript");
        assets.put("/land.js", "application/javascript");
        assets.put("/offline-map.js", "application/javascript");
        assets.put("/style.css", "text/css");
        return assets;
    }

    private WebView web;
    private FrameLayout root;
    private LinearLayout tour;
    private CheckBox hide;
    private VideoView player;
    /**
     * Holds at most one pending chooser callback; a newer chooser answers the older one with null.
     */
    private ValueCallback<Uri[]> photoResult;
    /**
     * Holds the JSON-encoded result of the read script. A returned string therefore arrives quoted
     * and becomes a JavaScript string literal when spliced into the copy script; "null" means
     * there is nothing to carry over.
     */
    private String pendingPreviousState;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        FrameLayout host = new FrameLayout(this);
        host.setBackgroundColor(Color.rgb(16, 19, 15)); host.setOnApplyWindowInsetsListener((v, i) -> {
            // From API 30, typed insets including the IME pad the content so the keyboard does not
            // cover it. Returning the insets unconsumed leaves them for child views.
            if (Build.VERSION.SDK_INT >= 30) { android.graphics.Insets b=i.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout()|WindowInsets.Type.ime()); v.setPadding(b.left,b.top,b.right,b.bottom); } else v.setPadding(i.getSystemWindowInsetLeft(), i.getSystemWindowInsetTop(), i.getSystemWindowInsetRight(), i.getSystemWindowInsetBottom()); return i; });
        web = new WebView(this); web.setBackgroundColor(Color.rgb(16,19,15)); WebSettings s = web.getSettings(); s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setAllowFileAccess(false); s.setAllowContentAccess(false); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
                Uri u = r.getUrl();
                // The stub page loads without the network but runs under the migration origin, so
                // that origin's localStorage is readable.
                if (MIGRATION_URL.equals(u.toString()))
                    return new WebResourceResponse("text/html","UTF-8",new ByteArrayInputStream("<!doctype html><title>Ixretia</title>".getBytes()));
                // Returning null lets the WebView fetch any other host normally.
                if(!SITE_HOST.equals(u.getHost()))return null;
                if("/migration.html".equals(u.getPath()))return new WebResourceResponse("text/html","UTF-8",new ByteArrayInputStream("<!doctype html><meta charset=utf-8><title>Ixretia</title>".getBytes(StandardCharsets.UTF_8)));
                String p=u.getPath(); String mime=ASSETS.get(p);
                // An asset that fails to open falls through to the 404 below.
                if(mime!=null){try{InputStream in=getAssets().open(p.substring(1));return new WebResourceResponse(mime,"UTF-8",in);}catch(IOException ignored){}}
                // Unlisted paths get an empty 404 rather than a network fetch.
                return new WebResourceResponse("text/plain","UTF-8",404,"Not Found",Collections.emptyMap(),new ByteArrayInputStream(new byte[0])); }
            @Override public void onPageFinished(WebView v,String url) {
                super.onPageFinished(v,url); if(MIGRATION_URL.equals(url)){
                    // Yields null when there is no active entry or parsing fails; otherwise keeps
                    // only the posts whose owner equals active.
                    String read="(()=>{try{const d=JSON.parse(localStorage.getItem('ixretia-experience-v1'));if(!d?.active)return null;return JSON.stringify({active:d.active,posts:(d.posts||[]).filter(p=>p.owner===d.active)})}catch{return null}})()";
                    // The result is consumed in onPageFinished once START_URL finishes loading.
                    v.evaluateJavascript(read,state->{pendingPreviousState=state;v.loadUrl(START_URL);});return;
                }
                Uri u=Uri.parse(url); if(!("https".equals(u.getScheme())&&LIVE_HOST.equals(u.getHost())))return;
                // The id check keeps repeated page finishes from adding a second button; its link
                // is caught by shouldOverrideUrlLoading.
                v.evaluateJavascript("(()=>{const n=document.querySelector('#navigation nav');if(n&&!document.getElementById('guideReplay')){let b=document.createElement('button');b.id='guideReplay';b.textContent='Watch tutorial';b.onclick=()=>{location.href='ixretia://tutorial'};n.appendChild(b)}})()",null);
                // Only the exact start URL consumes pending state; a page such as START_URL plus
                // "map" leaves it waiting.
                if(pendingPreviousState==null||!START_URL.equals(url))return;
                // A null read is dropped without setting the marker, so the next launch tries the
                // migration page again.
                if("null".equals(pendingPreviousState)){pendingPreviousState=null;return;} if(!url.startsWith(START_URL))return;
                String source=pendingPreviousState;pendingPreviousState=null;
                // Existing live data is never overwritten; "present" reports that it was kept.
                String copy="(()=>{try{const saved="+source+";if(saved && !localStorage.getItem('ixretia-experience-v1')){localStorage.setItem('ixretia-experience-v1',saved);return 'copied'}return 'present'}catch(e){return 'failed'}})()";
                // The marker is set for "copied" or "present" only, so "failed" retries on the
                // next launch. The reload runs only after a copy, so the page re-reads its
                // localStorage.
                v.evaluateJavascript(copy,result->{if("\"copied\"".equals(result)||"\"present\"".equals(result)){getPreferences(MODE_PRIVATE).edit().putBoolean("cloudMigration15",true).apply();if("\"copied\"".equals(result))v.reload();}});
            }
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                // The tutorial link opens the native overlay instead of navigating.
                if(r.isForMainFrame()&&"ixretia://tutorial".equals(r.getUrl().toString())){showTour();return true;}
                // Subframe loads are not filtered.
                if(!r.isForMainFrame())return false;
                Uri u=r.getUrl(); if("https".equals(u.getScheme())&&(LIVE_HOST.equals(u.getHost())||MIGRATION_URL.equals(u.toString())))return false;
                // With no app to handle the link, nothing happens. Every other scheme is blocked
                // by the true below.
                if("https".equals(u.getScheme())||"mailto".equals(u.getScheme()))try{startActivity(new Intent(Intent.ACTION_VIEW,u));}catch(ActivityNotFoundException ignored){}
                return true; }
        });
        web.setWebChromeClient(new WebChromeClient() { @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> callback, FileChooserParams p) {
            // Answering the earlier callback with null keeps it from waiting forever.
            if(photoResult!=null)photoResult.onReceiveValue(null); photoResult=callback; Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT); i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("image/*");
            // Returning true tells the WebView that this app will deliver the callback, including
            // when no picker exists.
            try{startActivityForResult(i,PHOTO_REQUEST);}catch(ActivityNotFoundException e){finishPhoto(null);} return true; } });
        host.addView(web, new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT)); setContentView(host); root=host;
        // The tour overlay is added above the WebView before the first page load unless the user
        // opted out.
        SharedPreferences prefs=getPreferences(MODE_PRIVATE); if(!prefs.getBoolean("hideGuide",false))showTour();
        // Until the migration marker is set, start on the migration page so earlier local data can be carried over.
        web.loadUrl(prefs.getBoolean("cloudMigration15",false)?START_URL:MIGRATION_URL);
    }
    /**
     * parseResult gives null for a cancelled pick, which the page receives as no selection.
     */
    @Override protected void onActivityResult(int requestCode,int resultCode,Intent data){super.onActivityResult(requestCode,resultCode,data);if(requestCode==PHOTO_REQUEST)finishPhoto(WebChromeClient.FileChooserParams.parseResult(resultCode,data));}
    /**
     * The field is cleared before the call, so no callback is answered twice.
     */
    private void finishPhoto(Uri[] result){ValueCallback<Uri[]> callback=photoResult;photoResult=null;if(callback!=null)callback.onReceiveValue(result);}

    private void showTour() {
        // Prevents stacking a second overlay when the tutorial link is followed while the tour is
        // open.
        if (tour != null) return;
        tour = new LinearLayout(this); tour.setOrientation(LinearLayout.VERTICAL); tour.setBackgroundColor(Color.rgb(16,29,32));
        // A height of 0 with weight 1 lets the media area fill the space above the checkbox and
        // the controls.
        player = new VideoView(this); FrameLayout media=new FrameLayout(this); media.addView(player,new FrameLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT,Gravity.CENTER)); tour.addView(media,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
        hide=new CheckBox(this); hide.setText("Don’t show again at startup"); hide.setTextColor(Color.WHITE); hide.setChecked(getPreferences(MODE_PRIVATE).getBoolean("hideGuide",false)); tour.addView(hide);
        LinearLayout controls=new LinearLayout(this); Button pause=new Button(this), map=new Button(this); pause.setText("Pause");map.setText("Open map"); controls.addView(pause,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));controls.addView(map,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));tour.addView(controls);
        root.addView(tour,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT)); map.setOnClickListener(v->closeTour());
        pause.setOnClickListener(v->{if(player.isPlaying()){player.pause();pause.setText("Play");}else{player.start();pause.setText("Pause");}});
        // A playback error closes the tour instead of showing a dialog.
        player.setOnCompletionListener(mp->pause.setText("Replay")); player.setOnErrorListener((mp,what,extra)->{closeTour();return true;});
        player.setVideoURI(Uri.parse("android.resource://"+getPackageName()+"/raw/ixretia_tour")); player.start();
    }
    /**
     * This is the only place hideGuide is written, so the checkbox takes effect only when the tour
     * closes through the map button, the back key or an error.
     */
    private void closeTour(){ if(tour==null)return; getPreferences(MODE_PRIVATE).edit().putBoolean("hideGuide",hide.isChecked()).apply(); player.stopPlayback(); root.removeView(tour); tour=null; player=null; }
    /**
     * The script closes the first open picker, dialog or navigation menu and returns true. The
     * callback receives "true" as JSON text, and only any other result falls back to the default
     * back behaviour.
     */
    @SuppressWarnings("deprecation") @Override public void onBackPressed(){ if(tour!=null)closeTour(); else web.evaluateJavascript("(()=>{const p=document.querySelector('#map-picker[open]');if(p){document.querySelector('#cancel-picker')?.click();return true}const d=document.querySelector('dialog[open]');if(d){document.querySelector('#close')?.click();return true}const m=document.querySelector('#navigation[open]');if(m){m.open=false;return true}return false})()",v->{if(!"true".equals(v))super.onBackPressed();}); }
}
