/*
 * Tests the launch artwork overlay and its startup-failure dialog under Robolectric. A shadow
 * WebView captures the visual state callback instead of painting, so each test chooses when the
 * page paints by calling paint(). A LaunchArtwork ready call answers OK only after that paint, and
 * then removes the ImageView covering the content. If ready has not come after ninety seconds, or
 * the launch page reports a load error, one dialog titled "Startup has not completed" appears,
 * localised for zh. Its negative button finishes the activity, its positive button recreates it,
 * and destroying the activity dismisses it.
 */
package com.evrifen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LaunchArtworkTest.PaintedWebView.class)
public class LaunchArtworkTest {
    /** Stands in for the renderer: holds the visual state callback until the test paints. */
    @Implements(WebView.class)
    public static class PaintedWebView extends ShadowWebView {
        /**
         * Static so paint() can reach it; it keeps only the last callback posted.
         */
        static WebView.VisualStateCallback paint;

        @Implementation
        protected void postVisualStateCallback(long requestId, WebView.VisualStateCallback callback) {
            paint = callback;
        }
    }

    private final RunningApp app = new RunningApp();

    private boolean covered() {
        // The artwork covers the page while it is the last, and so topmost, child of the content
        // view.
        return app.content.getChildAt(app.content.getChildCount() - 1) instanceof ImageView;
    }

    /** The renderer's paint, once the posted ready has asked for it. */
    private static void paint() {
        // Idling first runs the posted ready, which registers the callback; onComplete with
        // request id 0 then plays the renderer's paint.
        shadowOf(Looper.getMainLooper()).idle();
        PaintedWebView.paint.onComplete(0);
    }

    /** The renderer's report of the launch page that started and failed to load. */
    private void loadError() {
        String url = shadowOf(app.webView).getLastLoadedUrl();
        WebViewClient client = app.webView.getWebViewClient();
        client.onPageStarted(app.webView, url, null);
        client.onReceivedError(app.webView, WebViewClient.ERROR_HOST_LOOKUP, "unreachable", url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog waitForFailure(int seconds) {
        // Advances the main looper's clock by the given seconds, firing the startup timeout once
        // the total reaches ninety; null means no dialog has been shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void readyRemovesTheArtworkOnceTheWebViewHasPainted() throws Exception {
        RunningApp.Reply reply = app.call("LaunchArtwork", "ready");
        assertFalse(reply.answered());
        assertTrue(covered());
        paint();
        assertEquals("OK", reply.await());
        assertFalse(covered());
        // With the callback cleared, the second ready must answer without a new paint, and once
        // ready has come the ninety-second wait shows no dialog.
        PaintedWebView.paint = null;
        assertEquals("OK", app.call("LaunchArtwork", "ready").await());
        assertNull(waitForFailure(90));
    }

    @Test
    public void ninetySecondsWithoutReadyShowOneDialogUntilAPaint() throws Exception {
        // 89 seconds show nothing and one more reaches the ninety-second limit, so the timeout
        // counts from app start.
        assertNull(waitForFailure(89));
        AlertDialog dialog = waitForFailure(1);
        assertEquals("Startup has not completed", shadowOf(dialog).getTitle());
        loadError();
        // A load error after the timeout dialog adds no second dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        RunningApp.Reply reply = app.call("LaunchArtwork", "ready");
        paint();
        assertEquals("OK", reply.await());
        assertFalse(dialog.isShowing());
    }

    @Test
    @Config(qualifiers = "zh")
    public void loadErrorShowsTheDialogAtOnceAndExitFinishes() {
        loadError();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("启动尚未完成", shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void retryRecreatesTheActivity() {
        waitForFailure(90).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the looper runs the retry, the controller holds a new activity instance.
        assertNotSame(app.activity, app.controller.get());
    }

    @Test
    public void destroyDismissesTheDialog() {
        AlertDialog dialog = waitForFailure(90);
        // Driving the lifecycle to destroy must close the dialog so it does not outlive its
        // activity.
        app.controller.pause().stop().destroy();
        assertFalse(dialog.isShowing());
    }
}
