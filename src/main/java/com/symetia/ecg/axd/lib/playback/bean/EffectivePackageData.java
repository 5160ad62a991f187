/*
 * Wraps one raw simulation record by reference, without copying it, and turns it into 12 lead
 * arrays through LeadDecoder.
 */
package com.symetia.ecg.axd.lib.playback.bean;

import com.symetia.ecg.axd.lib.collect.bean.LeadDecoder;

/**
 * One 128-byte simulation record: 8 samples of 8 channels (LI, LII, V1..V6), int16
 * little-endian, sample-major, at 500 Hz.
 */
public class EffectivePackageData {
    private final byte[] mPackage;

    public EffectivePackageData(byte[] data) {
        mPackage = data;
    }

    /**
     * Returns the 12 leads I, II, III, aVR, aVL, aVF, V1..V6.
     */
    public short[][] getDataFromPackage() {
        // The sample count is bytes divided by (channels × 2 bytes). With 8 channels, a 128-byte
        // record gives 128 / 16 = 8 samples.
        return LeadDecoder.decode(mPackage, 0, mPackage.length / (LeadDecoder.CHANNELS * 2));
    }
}
