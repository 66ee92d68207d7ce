/*
 * The start, not a test: opens the app in Robolectric through the manifest's launcher intent
 * (create, start, resume) and prints what MainActivity loaded. Run it with the README's command.
 */
package com.ixretia.experience;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launch).create().start().resume().get();
        ViewGroup host = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Started " + type.getName() + "; it loaded "
                + shadowOf((WebView) host.getChildAt(0)).getLastLoadedUrl()
                + (host.getChildCount() > 1 ? ", with the video tour open" : ""));
    }
}
