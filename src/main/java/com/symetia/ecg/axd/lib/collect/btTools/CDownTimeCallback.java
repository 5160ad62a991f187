/*
 * Listener for heart-rate updates and alarm codes. The alarm type arrives as an int code.
 */
package com.symetia.ecg.axd.lib.collect.btTools;

/**
 * Heart-rate events from HeartRateHandler: every new rate, and alarm 2 for an abnormal rate.
 */
public interface CDownTimeCallback {
    void onHeartRate(int heartRate);

    void onAlarm(int type);
}
