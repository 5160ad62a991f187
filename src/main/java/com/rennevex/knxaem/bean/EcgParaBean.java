/*
 * Collects the terminal and recorder details sent with an ECG upload; the fields are only filled
 * through setters and read by Gson through reflection. Each field name is the JSON key itself, so
 * renaming a field changes the uploaded format.
 */
package com.rennevex.knxaem.bean;

/**
 * The "device_para" part of an ECG upload; Gson writes the fields under these names.
 */
public class EcgParaBean {
    private String app_version;
    private String terminal_os;
    private String device_mac;
    private String device_version;
    private String terminal_brand;
    private String terminal_model;
    private String terminal_sn;

    public void setApp_version(String app_version) {
        this.app_version = app_version;
    }

    public void setTerminal_os(String terminal_os) {
        this.terminal_os = terminal_os;
    }

    public void setDevice_mac(String device_mac) {
        this.device_mac = device_mac;
    }

    public void setDevice_version(String device_version) {
        this.device_version = device_version;
    }

    public void setTerminal_brand(String terminal_brand) {
        this.terminal_brand = terminal_brand;
    }

    public void setTerminal_model(String terminal_model) {
        this.terminal_model = terminal_model;
    }

    public void setTerminal_sn(String terminal_sn) {
        this.terminal_sn = terminal_sn;
    }
}
