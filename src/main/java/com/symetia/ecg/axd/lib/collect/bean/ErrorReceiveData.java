/*
 * Holds the package position of one device error, set through setErrorIndex.
 */
package com.symetia.ecg.axd.lib.collect.bean;

/**
 * An error record from a version 1 device, tagged with the package position it arrived at.
 */
public class ErrorReceiveData {
    private int mErrorIndex;

    public void setErrorIndex(int errorIndex) {
        mErrorIndex = errorIndex;
    }
}
