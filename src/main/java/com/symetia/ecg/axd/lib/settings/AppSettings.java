/*
 * Builds the library's cloud endpoint addresses by appending fixed paths to one base that can be
 * changed.
 */
package com.symetia.ecg.axd.lib.settings;

/**
 * Addresses of the library's cloud, all under one base address that the host app can change.
 */
public class AppSettings {
    private static String cloudBase = "http://cloud.example/";

    public static void setCloudBase(String base) {
        // A trailing slash is added when it is missing, so "host/api" and "host/api/" both give
        // "host/api/feedback".
        cloudBase = base.endsWith("/") ? base : base + "/";
    }

    /** 心电记录仪固件版本查询 */
    public static String getDeviceVersionUrl() {
        return cloudBase + "device/version";
    }

    /** 蓝牙状态反馈上传 */
    public static String getFeedbackUrl() {
        return cloudBase + "feedback";
    }
}
