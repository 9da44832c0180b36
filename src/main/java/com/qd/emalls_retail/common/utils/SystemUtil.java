/*
 * Keeps booleans, strings and string sets in the private system_info preference file; each
 * getInstance call wraps a freshly obtained handle.
 */
package com.qd.emalls_retail.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * @描述: 登录信息等系统配置的本地存储
 */
public class SystemUtil {

    private static final String SP_NAME = "system_info";
    private final SharedPreferences sp;

    private SystemUtil(Context context) {
        sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static SystemUtil getInstance(Context context) {
        return new SystemUtil(context);
    }

    public boolean getInfoBoolean(String key) {
        // Missing keys read as false here, as an empty string in getInfoString and as null in
        // getSetString.
        return sp.getBoolean(key, false);
    }

    public String getInfoString(String key) {
        return sp.getString(key, "");
    }

    public Set getSetString(String key) {
        Set<String> set = sp.getStringSet(key, null);
        // Returns a copy, since the set handed out by SharedPreferences must not be modified.
        return set == null ? null : new HashSet<>(set);
    }

    public void rememberInfo(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }

    public void rememberInfo(String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    public void rememberInfo(String key, Set value) {
        // apply writes asynchronously; the call returns before the data reaches disk.
        sp.edit().putStringSet(key, value).apply();
    }
}
