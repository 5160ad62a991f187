/*
 * Sends a message to android.util.Log at a level picked by one character, so callers can pass the
 * level as data.
 */
package com.symetia.ecg.axd.lib.utils;

import android.util.Log;

public class LogUtil {

    /**
     * level is one of 'v', 'd', 'i', 'w', 'e'; anything else logs at info.
     */
    public static void log(String tag, String msg, char level) {
        switch (level) {
            case 'v':
                Log.v(tag, msg);
                break;
            case 'd':
                Log.d(tag, msg);
                break;
            case 'w':
                Log.w(tag, msg);
                break;
            case 'e':
                Log.e(tag, msg);
                break;
            // Unknown letters, upper-case ones such as 'E' included, fall back to info.
            default:
                Log.i(tag, msg);
                break;
        }
    }
}
