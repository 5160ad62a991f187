/*
 * Holds one bound recorder's ribbon serial number, Bluetooth MAC and size as plain strings;
 * nothing here checks them, so each stays null until its setter runs.
 */
package com.rennevex.knxaem.bean;

/**
 * A bound ECG recorder: its ribbon serial number, Bluetooth MAC and size, as kept in the
 * MyDevice.txt cache.
 */
public class DeviceBean {
    private String sn;
    private String mac;
    private String size;

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setSize(String size) {
        this.size = size;
    }
}
