/*
 * Cordova plugin that handles only the "getVersion" action, returning the installed package's
 * versionName from the PackageManager; any other action returns false so Cordova treats it as
 * unhandled.
 */
package com.evrifen.app;

import android.content.Context;
import android.content.pm.PackageManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public final class AppInfo extends CordovaPlugin {
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callback) {
        if (!"getVersion".equals(action)) return false;
        Context context = cordova.getActivity().getApplicationContext();
        try {
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // A null or blank versionName gets the same error string as a failed package lookup,
            // so callers see one failure case.
            if (version == null || version.trim().isEmpty()) {
                callback.error("Version unavailable");
                return true;
            }
            callback.success(version);
        } catch (PackageManager.NameNotFoundException exception) {
            callback.error("Version unavailable");
        }
        return true;
    }
}
