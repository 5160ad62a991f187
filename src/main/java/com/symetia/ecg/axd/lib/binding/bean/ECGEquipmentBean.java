/*
 * Stores one bound recorder as brand, MAC and date strings. Gson writes and reads the list through
 * these field names, so renaming a field loses that value in lists already saved.
 */
package com.symetia.ecg.axd.lib.binding.bean;

/**
 * 已绑定的心电采集仪，以JSON列表保存在"ECGEquipmentHistory"中
 */
public class ECGEquipmentBean {
    private String brand;
    private String mac;
    private String date;

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
