/*
 * Formats byte arrays as readable hex for logs and messages.
 */
package com.symetia.ecg.axd.lib.utils;

public class AndroidUtils {

    /**
     * Bytes as upper-case hex pairs separated by spaces.
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            // Masking with 0xff stops sign extension, so byte -1 prints as FF. An empty array
            // gives an empty string.
            builder.append(String.format("%02X", b & 0xff));
        }
        return builder.toString();
    }
}
