package com.obrevia.applauncher.data;

import android.text.TextUtils;

import com.obrevia.applauncher.utils.EncriptionUtils;

public class AppInfo {
    /** The admin password of a new install, until the configuration screen sets another. */
    public static final String DEFAULT_PASSWORD = "1234";

    public String name;
    public String packageName;
    public String pass = EncriptionUtils.getMD5(DEFAULT_PASSWORD);
    public boolean isLocked;
    public long launchDelayTime;

    public boolean isExist() {
        return !TextUtils.isEmpty(packageName);
    }
}
