/*
 * Reuses the version 2 offsets, which are counted from the end of the frame. A 138-byte frame
 * gives 8 samples and finds lead-off at 134 and battery at 135. Its upsampling step doubles the
 * samples to match 500 Hz.
 */
package com.symetia.ecg.axd.lib.collect.bean;

/**
 * A version 4 frame (138 bytes, 250 Hz): the version 2 layout with 8 samples of 8 channels from
 * byte 6, lead-off bits at 134, battery at 135, XOR of 6..135 at 136, CB.
 */
public class CompletePackageData250Hz2 extends CompletePackageData2 {
    public CompletePackageData250Hz2(byte[] data) {
        super(data);
    }

    public short[][] getleadsFrom250Hzto500Hz(short[][] leads) {
        return LeadDecoder.upsample(leads);
    }
}
