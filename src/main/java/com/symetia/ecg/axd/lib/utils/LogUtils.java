/*
 * Logs verbose and error messages under the fixed tag LogUtils, with no tag from the caller.
 */
package com.symetia.ecg.axd.lib.utils;

import android.util.Log;

public class LogUtils {
    private static final String TAG = "LogUtils";

    public static void v(String msg) {
        Log.v(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
