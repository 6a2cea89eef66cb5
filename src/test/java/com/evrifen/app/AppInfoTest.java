/*
 * Checks the AppInfo plugin through RunningApp: getVersion answers the build's version name, a
 * blank or null package version name gives the error "Version unavailable", and any other action
 * is refused by execute returning false.
 */
package com.evrifen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppInfoTest {
    @Test
    public void getVersionAnswersTheVersionName() throws Exception {
        assertEquals(BuildConfig.VERSION_NAME, new RunningApp().call("AppInfo", "getVersion").await());
    }

    @Test
    public void missingOrBlankVersionNameIsAnError() throws Exception {
        RunningApp app = new RunningApp();
        // Changing the shadow's stored PackageInfo alters what the package manager reports on the
        // next call, so both bad values are tried in one running app.
        PackageInfo info = shadowOf(app.activity.getPackageManager()).getInternalMutablePackageInfo("com.evrifen.app");
        info.versionName = " ";
        assertEquals("error: Version unavailable", app.call("AppInfo", "getVersion").await());
        info.versionName = null;
        assertEquals("error: Version unavailable", app.call("AppInfo", "getVersion").await());
    }

    @Test
    public void otherActionsAreUnknown() throws Exception {
        // A null callback context is passed because the test expects execute to return false
        // before anything is answered.
        assertFalse(new RunningApp().plugin("AppInfo").execute("getName", new JSONArray(), (CallbackContext) null));
    }
}
