/*
 * Holds process-wide configuration strings in static fields, with no validation and no defaults.
 * Each getter returns null until its setter has run, and each value lasts until the process ends.
 */
package com.symetia.ecg.axd.lib.settings;

/**
 * Values the host app sets once at start.
 */
public class ECGGlobalSettings {
    /**
     * "0" makes the library compute the heart rate from the incoming samples.
     */
    private static String calEcgHR;
    private static String appId;
    private static String appSecret;
    private static String ecgCardNo;
    private static String ecgCardKey;

    public static String getCalEcgHR() {
        return calEcgHR;
    }

    /**
     * No check is made, so any string, null included, replaces the previous value.
     */
    public static void setCalEcgHR(String value) {
        calEcgHR = value;
    }

    public static String getAppId() {
        return appId;
    }

    public static void setAppId(String value) {
        appId = value;
    }

    public static void setAppSecret(String value) {
        appSecret = value;
    }

    public static void setEcgCardNo(String value) {
        ecgCardNo = value;
    }

    public static void setEcgCardKey(String value) {
        ecgCardKey = value;
    }
}
