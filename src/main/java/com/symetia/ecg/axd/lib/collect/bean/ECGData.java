/*
 * Holds one saved recording's name, file path and time, plus strings describing the recording
 * device, the terminal and the app. Every field is set once in the constructor and cannot change
 * afterwards, since the class has no setters. Callers read the file path and the device and
 * terminal fields through the getters.
 */
package com.symetia.ecg.axd.lib.collect.bean;

/**
 * One saved recording and the device and terminal it came from.
 */
public class ECGData {
    private String ecgDataName;
    private String ecgDataFile;
    private long time;
    private String deviceMac;
    private String deviceVersion;
    private String terminalBrand;
    private String terminalMode;
    private String appVersion;
    private String packageName;
    private String terminalOs;
    private String latitude;
    private String longitude;
    private String versionCode;
    private String index;

    /**
     * Copies every argument into its field without checks, so nulls are kept and the getters
     * return them as given.
     */
    public ECGData(String ecgDataName, String ecgDataFile, long time, String deviceMac, String deviceVersion,
                   String terminalBrand, String terminalMode, String appVersion, String packageName,
                   String terminalOs, String latitude, String longitude, String versionCode, String index) {
        this.ecgDataName = ecgDataName;
        this.ecgDataFile = ecgDataFile;
        this.time = time;
        this.deviceMac = deviceMac;
        this.deviceVersion = deviceVersion;
        this.terminalBrand = terminalBrand;
        this.terminalMode = terminalMode;
        this.appVersion = appVersion;
        this.packageName = packageName;
        this.terminalOs = terminalOs;
        this.latitude = latitude;
        this.longitude = longitude;
        this.versionCode = versionCode;
        this.index = index;
    }

    public String getEcgDataFile() {
        return ecgDataFile;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public String getDeviceVersion() {
        return deviceVersion;
    }

    public String getTerminalBrand() {
        return terminalBrand;
    }

    public String getTerminalMode() {
        return terminalMode;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getTerminalOs() {
        return terminalOs;
    }
}
