/*
 * Holds interval, axis, heart-rate and location values as strings, each set through its own
 * setter. The class offers setters only.
 */
package com.symetia.ecg.axd.lib.collect.bean;

/**
 * Measurement parameters sent as JSON with an uploaded recording.
 */
public class MeasurParaBean {
    private String PRInt;
    private String QRSInt;
    private String PRTAxis;
    private String QTInt;
    private String QTCInt;
    private String latitude;
    private String longitude;
    private String avgHeartRate;

    /**
     * Each setter stores the string as given, null included, with no parsing or range check.
     */
    public void setPRInt(String PRInt) {
        this.PRInt = PRInt;
    }

    public void setQRSInt(String QRSInt) {
        this.QRSInt = QRSInt;
    }

    public void setPRTAxis(String PRTAxis) {
        this.PRTAxis = PRTAxis;
    }

    public void setQTInt(String QTInt) {
        this.QTInt = QTInt;
    }

    public void setQTCInt(String QTCInt) {
        this.QTCInt = QTCInt;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setAvgHeartRate(String avgHeartRate) {
        this.avgHeartRate = avgHeartRate;
    }
}
