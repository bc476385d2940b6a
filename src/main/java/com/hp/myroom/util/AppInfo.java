/*
 * Caches the application name and manifest version name in static fields. Both read as empty
 * strings until Initialize runs with a Context, so it must be called before either getter.
 */
package com.hp.myroom.util;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.hp.myroom.R;

public class AppInfo {
    private static String appName = Constants.EMPTYSTRING;
    private static String version = Constants.EMPTYSTRING;

    public static void Initialize(Context ctx)
    {
        appName = ctx.getResources().getString(R.string.app_name);
        // Find the version
        try {
            // If the package lookup throws, the exception is swallowed and version keeps its
            // previous value, the empty string on a first call.
            PackageInfo pkgInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            version = pkgInfo.versionName;
        } catch (Exception e) {
        }
    }

    public static String getAppName() {
        return appName;
    }

    public static String getManifestVersion() {
        return version;
    }
}
