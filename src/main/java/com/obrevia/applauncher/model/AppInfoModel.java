/*
 * Keeps one AppInfo as Gson JSON under a single key in the default shared preferences. load turns
 * a missing or empty entry into a new default AppInfo rather than parsing it. remove deletes the
 * key, so the next load returns that default again.
 */
package com.obrevia.applauncher.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.obrevia.applauncher.data.AppInfo;

public class AppInfoModel {
    public static final String APP_INFO_KEY = "APP_INFO_KEY";

    public static void save(Context context, AppInfo appInfo) {
        String json = new Gson().toJson(appInfo);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(APP_INFO_KEY, json).apply();
    }

    public static AppInfo load(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String json = sharedPreferences.getString(APP_INFO_KEY, "");
        // For example, a saved JSON object is parsed back into AppInfo, while an empty value gives
        // new AppInfo().
        return !TextUtils.isEmpty(json) ? new Gson().fromJson(json, AppInfo.class) : new AppInfo();
    }

    public static void remove(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(APP_INFO_KEY).apply();
    }
}
