/*
 * Returns this package's versionName, or an empty string if the lookup throws any exception.
 */
package com.obrevia.applauncher.utils;

import android.content.Context;

public class SystemInfoUtils {

    public static String getAppVersion(Context context) {
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        return version;
    }
}
