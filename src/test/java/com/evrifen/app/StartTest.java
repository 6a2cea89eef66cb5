/*
 * Checks that the launcher intent names MainActivity, that Cordova loads the local index page, and
 * that the topmost child of the content view is an ImageView showing the screen drawable, filling
 * its parent in both directions.
 */
package com.evrifen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherStartsCordovaWithTheArtworkCoveringTheWebView() {
        RunningApp app = new RunningApp();
        assertEquals(MainActivity.class.getName(), app.launch.getComponent().getClassName());
        assertEquals("https://localhost/index.html", shadowOf(app.webView).getLastLoadedUrl());
        ImageView artwork = (ImageView) app.content.getChildAt(app.content.getChildCount() - 1);
        assertEquals(R.drawable.screen, shadowOf(artwork.getDrawable()).getCreatedFromResId());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, artwork.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, artwork.getLayoutParams().height);
        // A clickable view takes the touches that land on it, so while the artwork is shown the
        // page beneath cannot be tapped through it.
        assertTrue(artwork.isShown() && artwork.isClickable());
    }
}
