/*
 * Stores a single kiosk-mode boolean in the default shared preferences; it reads false until it
 * has been set.
 */
package com.obrevia.applauncher.model;

import android.content.Context;
import android.preference.PreferenceManager;

public class AppConfigModel {
    private static final String IS_KIOSK_MODE_ACTIVE_KEY = "KIOSK_MODE_KEY";

    public static boolean isKioskModeActive(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(IS_KIOSK_MODE_ACTIVE_KEY, false);
    }

    public static void setKioskModeStatus(Context context, boolean isActive) {
        // apply writes to disk in the background, but later reads in this process see the new
        // value at once.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(IS_KIOSK_MODE_ACTIVE_KEY, isActive).apply();
    }
}
