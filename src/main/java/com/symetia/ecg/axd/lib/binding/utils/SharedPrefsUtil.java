/*
 * Keeps all binding strings in the private preferences file "ecg_binding"; every key shares that
 * one file.
 */
package com.symetia.ecg.axd.lib.binding.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 绑定信息的SharedPreferences读写
 */
public class SharedPrefsUtil {
    private static final String PREFS_NAME = "ecg_binding";

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        // apply() updates the in-memory value at once and writes to disk in the background, so an
        // immediate getString already sees the new value.
        prefs(context).edit().putString(key, value).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
