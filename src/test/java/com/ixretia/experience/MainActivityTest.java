/*
 * Drives MainActivity under Robolectric through the package's launcher intent and checks its
 * behaviour by walking its view tree and reading the WebView's shadow. The helpers rely on a fixed
 * layout. The content frame's first child hosts the WebView at index 0 and, while the tour is
 * shown, the tour panel at index 1. That panel's first child wraps the VideoView, and its third
 * child holds the buttons. Tests feed the WebViewClient hand-built requests and page-finished
 * events, then answer the captured JavaScript callbacks to play out each branch. Shared
 * preferences persist across launches within one test, so several tests clear them before
 * relaunching.
 */
package com.ixretia.experience;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Page the activity loads first while the migration marker is unset; shouldInterceptRequest
     * also answers it with a local stub page.
     */
    private static final String MIGRATION = "https://migration-site.example/migration.html";
    /**
     * Live page loaded once migration is done; only https pages on this host get the tutorial
     * button.
     */
    private static final String START = "https://live-site.example/";

    /**
     * Same preferences file the activity reads for the migration marker and the hideGuide flag, so
     * a test can preset or inspect them.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    /**
     * Asserts that the manifest's launcher intent resolves to MainActivity, then runs the
     * lifecycle through setup so the WebView has already loaded its first URL.
     */
    private static MainActivity launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /**
     * Child 0 of the content frame is the host layout; every index-based helper below breaks if
     * the activity's child order changes.
     */
    private static ViewGroup host(Activity a) {
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static WebView web(Activity a) { return (WebView) host(a).getChildAt(0); }

    private static ViewGroup tour(Activity a) { return (ViewGroup) host(a).getChildAt(1); }

    private static VideoView player(Activity a) { return (VideoView) ((ViewGroup) tour(a).getChildAt(0)).getChildAt(0); }

    /**
     * Index 0 is the pause/play button and index 1 closes the tour, as tourControlsAndClosing uses
     * them.
     */
    private static Button control(Activity a, int i) { return (Button) ((ViewGroup) tour(a).getChildAt(2)).getChildAt(i); }

    private static WebViewClient client(Activity a) { return shadowOf(web(a)).getWebViewClient(); }

    /**
     * Minimal GET request with a gesture, no redirect and no headers; only the URL and the
     * main-frame flag vary between calls.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * With empty preferences, launch loads the migration page and shows the tour. With both flags
     * preset, the next launch goes straight to START with only the WebView in the host.
     */
    @Test public void launchLoadsMigrationFirstThenStartUrl() {
        MainActivity a = launch();
        assertTrue(web(a).getSettings().getJavaScriptEnabled());
        assertTrue(web(a).getSettings().getDomStorageEnabled());
        assertFalse(web(a).getSettings().getAllowFileAccess());
        assertFalse(web(a).getSettings().getAllowContentAccess());
        assertEquals(MIGRATION, shadowOf(web(a)).getLastLoadedUrl());
        assertEquals(2, host(a).getChildCount());
        String video = shadowOf(player(a)).getVideoURIString();
        assertTrue(video.endsWith("/raw/ixretia_tour"));
        // Confirms the tour video is a bundled raw resource, not just a URI whose text ends in
        // that path.
        assertTrue(a.getResources().getIdentifier("ixretia_tour", "raw", a.getPackageName()) != 0);

        // commit writes synchronously, so the relaunch below sees both flags.
        prefs().edit().putBoolean("cloudMigration15", true).putBoolean("hideGuide", true).commit();
        MainActivity again = launch();
        assertEquals(START, shadowOf(web(again)).getLastLoadedUrl());
        assertEquals(1, host(again).getChildCount());
    }

    /**
     * On the app-assets host, only the listed paths are served from the APK assets, each with its
     * MIME type. Another path there gets 404, a live-site request returns null so the network
     * handles it, and the migration URL gets a stub HTML page.
     */
    @Test public void servesListedAssetsAndRefusesTheRest() throws Exception {
        MainActivity a = launch();
        String[][] listed = {{"/index.html", "text/html"}, {"/style.css", "text/css"}, {"/app.js", "application/javascript"},
                {"/land.js", "application/javascript"}, {"/offline-map.js", "application/javascript"},
                {"/merch/nomad-shorts.jpg", "image/jpeg"}, {"/merch/nomad-tee.jpg", "image/jpeg"}, {"/merch/ixretia-gloves.jpg", "image/jpeg"}};
        for (String[] asset : listed) {
            WebResourceResponse r = client(a).shouldInterceptRequest(web(a), request("https://appassets.androidplatform.net" + asset[0], true));
            assertEquals(asset[0], asset[1], r.getMimeType());
            // substring(1) drops the leading slash because AssetManager paths are relative to the
            // assets root.
            assertArrayEquals(a.getAssets().open(asset[0].substring(1)).readAllBytes(), r.getData().readAllBytes());
        }
        assertEquals(404, client(a).shouldInterceptRequest(web(a), request("https://appassets.androidplatform.net/secret.txt", true)).getStatusCode());
        assertNull(client(a).shouldInterceptRequest(web(a), request(START + "app.js", true)));
        WebResourceResponse stub = client(a).shouldInterceptRequest(web(a), request(MIGRATION, true));
        assertEquals("text/html", stub.getMimeType());
        assertTrue(new String(stub.getData().readAllBytes()).contains("<title>Ixretia</title>"));
    }

    /** Runs the migration page's read with the given result, then finishes START_URL and answers the copy. */
    private static ShadowWebView migrate(MainActivity a, String read, String copy) {
        ShadowWebView w = shadowOf(web(a));
        // Finishing the migration page makes the activity evaluate a read of the stored state;
        // answering that read is what makes it load START.
        client(a).onPageFinished(web(a), MIGRATION);
        assertTrue(w.getLastEvaluatedJavascript().contains("localStorage.getItem('ixretia-experience-v1')"));
        // read is the JSON-encoded value evaluateJavascript would deliver, such as a quoted string
        // or the literal null.
        w.getLastEvaluatedJavascriptCallback().onReceiveValue(read);
        assertEquals(START, w.getLastLoadedUrl());
        client(a).onPageFinished(web(a), START);
        // A null copy covers the case where no saved state was read, so finishing START runs no
        // copy script.
        if (copy != null) {
            // The read result is spliced verbatim into the copy script as a JavaScript literal.
            assertTrue(w.getLastEvaluatedJavascript().contains("const saved=" + read + ";"));
            w.getLastEvaluatedJavascriptCallback().onReceiveValue(copy);
        }
        return w;
    }

    /**
     * The copy answer decides the outcome: "copied" sets the marker and reloads once, "present"
     * sets it without a reload, and "failed" leaves it unset. A null read skips copying, and
     * finishing START evaluates a script mentioning guideReplay instead.
     */
    @Test public void migrationCopiesStateAndSetsMarker() {
        // Double-encoded, because evaluateJavascript returns the stored JSON text as a JSON string
        // literal.
        String state = "\"{\\\"active\\\":\\\"ana\\\",\\\"posts\\\":[]}\"";
        ShadowWebView w = migrate(launch(), state, "\"copied\"");
        assertTrue(prefs().getBoolean("cloudMigration15", false));
        assertEquals(1, w.getReloadInvocations());

        prefs().edit().clear().commit();
        w = migrate(launch(), state, "\"present\"");
        assertTrue(prefs().getBoolean("cloudMigration15", false));
        assertEquals(0, w.getReloadInvocations());

        prefs().edit().clear().commit();
        migrate(launch(), state, "\"failed\"");
        assertFalse(prefs().getBoolean("cloudMigration15", false));

        // Preferences are not cleared here; the marker is still unset from the failed run above.
        w = migrate(launch(), "null", null);
        assertTrue(w.getLastEvaluatedJavascript().contains("guideReplay"));
        assertFalse(prefs().getBoolean("cloudMigration15", false));
    }

    /**
     * Only https pages on the live host get the button script. The http variant and another host
     * evaluate nothing, while a path under START does.
     */
    @Test public void tutorialButtonOnlyOnLivePages() {
        MainActivity a = launch();
        client(a).onPageFinished(web(a), "http://live-site.example/");
        client(a).onPageFinished(web(a), "https://other.example/");
        assertNull(shadowOf(web(a)).getLastEvaluatedJavascript());
        client(a).onPageFinished(web(a), START + "map");
        assertTrue(shadowOf(web(a)).getLastEvaluatedJavascript().contains("location.href='ixretia://tutorial'"));
    }

    @Test public void navigationPolicy() {
        // hideGuide starts true so the tour is closed at launch, and the tutorial link reopening
        // it shows as a second child.
        prefs().edit().putBoolean("hideGuide", true).commit();
        MainActivity a = launch();
        assertTrue(client(a).shouldOverrideUrlLoading(web(a), request("ixretia://tutorial", true)));
        assertEquals(2, host(a).getChildCount());
        // Live and migration pages stay in the WebView, and so does any subframe request, whatever
        // its scheme or host.
        assertFalse(client(a).shouldOverrideUrlLoading(web(a), request(START + "map", true)));
        assertFalse(client(a).shouldOverrideUrlLoading(web(a), request(MIGRATION, true)));
        assertFalse(client(a).shouldOverrideUrlLoading(web(a), request("http://anywhere.example/", false)));
        // Other https hosts and mailto links are consumed and handed to an ACTION_VIEW intent
        // carrying the same URL.
        for (String url : new String[] {"https://shop.example/", "mailto:team@example.com"}) {
            assertTrue(client(a).shouldOverrideUrlLoading(web(a), request(url, true)));
            Intent view = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }
        // Plain http to the live host, intent: and javascript: URLs are consumed without starting
        // anything, which the null check after the loop confirms.
        for (String url : new String[] {"http://live-site.example/", "intent://x", "javascript:alert(1)"}) {
            assertTrue(url, client(a).shouldOverrideUrlLoading(web(a), request(url, true)));
        }
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /** Stands in for the WebView provider that parseResult asks, which Robolectric lacks. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        /**
         * Returns the single data URI on RESULT_OK and null for any other code.
         */
        @Implementation protected static Uri[] parseResult(int code, Intent data) {
            return code == Activity.RESULT_OK ? new Uri[] {data.getData()} : null;
        }
    }

    @Config(shadows = ShadowFileChooserParams.class)
    @Test public void fileChooserDeliversOnePickAndDropsOlderCallback() {
        MainActivity a = launch();
        List<Object> first = new ArrayList<>();
        List<Uri[]> second = new ArrayList<>();
        ValueCallback<Uri[]> older = first::add;
        assertTrue(shadowOf(web(a)).getWebChromeClient().onShowFileChooser(web(a), older, null));
        assertTrue(shadowOf(web(a)).getWebChromeClient().onShowFileChooser(web(a), second::add, null));
        assertEquals(1, first.size());
        assertNull(first.get(0));
        // The picker must request an openable image document.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        assertTrue(pick.hasCategory(Intent.CATEGORY_OPENABLE));
        Uri photo = Uri.parse("content://photos/1");
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[] {photo}, second.get(0));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(1, second.size());
    }

    /**
     * Pause toggles the label between Play and Pause along with playback, and completion turns it
     * to Replay. Closing with the checkbox ticked removes the tour and stores hideGuide as true.
     */
    @Test public void tourControlsAndClosing() {
        MainActivity a = launch();
        Button pause = control(a, 0);
        pause.performClick();
        assertEquals("Play", pause.getText().toString());
        assertFalse(player(a).isPlaying());
        pause.performClick();
        assertEquals("Pause", pause.getText().toString());
        assertTrue(player(a).isPlaying());
        // Calls the completion listener directly to simulate the video reaching its end.
        shadowOf(player(a)).getOnCompletionListener().onCompletion(null);
        assertEquals("Replay", pause.getText().toString());
        ((CheckBox) tour(a).getChildAt(1)).setChecked(true);
        control(a, 1).performClick();
        assertEquals(1, host(a).getChildCount());
        assertTrue(prefs().getBoolean("hideGuide", false));

        prefs().edit().clear().commit();
        MainActivity b = launch();
        // A playback error is reported as handled and closes the tour.
        assertTrue(shadowOf(player(b)).getOnErrorListener().onError(null, 1, 0));
        assertEquals(1, host(b).getChildCount());
        // The default of true means this passes only if the error path explicitly stored false
        // after the clear.
        assertFalse(prefs().getBoolean("hideGuide", true));
    }

    /**
     * The first back press closes the tour. Later presses ask the page through JavaScript to close
     * an open panel such as the map picker. A true answer keeps the activity and a false answer
     * finishes it.
     */
    @Test public void backClosesTourThenPagePanelsThenLeaves() {
        MainActivity a = launch();
        a.onBackPressed();
        assertEquals(1, host(a).getChildCount());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(shadowOf(web(a)).getLastEvaluatedJavascript().contains("#map-picker[open]"));
        shadowOf(web(a)).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(a.isFinishing());
        a.onBackPressed();
        shadowOf(web(a)).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(a.isFinishing());
    }
}
