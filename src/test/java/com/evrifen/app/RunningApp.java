/*
 * Starts MainActivity from the package's launch intent through Robolectric and exposes its content
 * view and Cordova web view, so tests can call plugins as the page's bridge would. Fields
 * initialise in declaration order: the intent, the set-up controller, the activity, its content
 * view, then the web view at child 0. Reply records a plugin's result and lets a test check for it
 * or wait for it after running the main looper.
 */
package com.evrifen.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app as its launcher starts it, with the plugins that config.xml registers. */
public final class RunningApp {
    public final Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage("com.evrifen.app");
    /**
     * setup() runs create, start, post-create, resume and visible, so onCreate has loaded the
     * launch URL before the later fields read the views.
     */
    public final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
    public final MainActivity activity = controller.get();
    public final ViewGroup content = activity.findViewById(android.R.id.content);
    /**
     * Relies on Cordova's web view being the first child, under the artwork that is added last.
     */
    public final SystemWebView webView = (SystemWebView) content.getChildAt(0);

    public RunningApp() {
        // Plays the renderer's part, which Robolectric lacks, so Cordova's load timeout stays off.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
    }

    public CordovaPlugin plugin(String service) {
        return webView.getCordovaWebView().getPluginManager().getPlugin(service);
    }

    /** Calls a plugin as the page's bridge does, with the arguments as a JSON array. */
    public Reply call(String service, String action, Object... args) throws JSONException {
        Reply reply = new Reply();
        // execute must return true, meaning the plugin knows the action; an unknown action fails
        // the calling test here, so AppInfoTest calls execute directly for that case.
        assertTrue(plugin(service).execute(action, new JSONArray(args).toString(), reply));
        return reply;
    }

    public static final class Reply extends CallbackContext {
        private final CountDownLatch done = new CountDownLatch(1);
        private PluginResult result;

        Reply() {
            super("test", null);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            // A later result replaces the stored one, while the latch opens on the first.
            result = pluginResult;
            done.countDown();
        }

        public boolean answered() {
            // Runs pending main-looper work so a result posted there has arrived before the check.
            shadowOf(Looper.getMainLooper()).idle();
            return result != null;
        }

        /** The answer once it comes: its message, after "error: " for an error. */
        public String await() throws InterruptedException {
            shadowOf(Looper.getMainLooper()).idle();
            // A result sent from another thread is waited for up to ten seconds; if none comes,
            // the test fails.
            assertTrue(done.await(10, TimeUnit.SECONDS));
            // An OK result with message "1.2" gives "1.2"; an error with "busy" gives "error:
            // busy".
            return (result.getStatus() == PluginResult.Status.OK.ordinal() ? "" : "error: ") + result.getStrMessage();
        }
    }
}
