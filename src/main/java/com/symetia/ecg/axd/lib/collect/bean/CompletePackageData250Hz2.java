package com.symetia.ecg.axd.lib.collect.bean;

/**
 * A version 4 frame (138 bytes, 250 Hz): the version 2 layout with 8 samples of 8 channels from
 * byte 6, lead-off bits at 134, battery at 135, XOR of 6..135 at 136, CB.
 */
public class CompletePackageData250Hz2 {
    private final byte[] mPackage;

    public CompletePackageData250Hz2(byte[] data) {
        mPackage = data;
    }

    public int getFrameSequence() {
        return mPackage[2] & 0xff;
    }

    public short[][] getDataFromPackage() {
        return LeadDecoder.decode(mPackage, 6, (mPackage.length - 10) / (LeadDecoder.CHANNELS * 2));
    }

    public short[][] getleadsFrom250Hzto500Hz(short[][] leads) {
        return LeadDecoder.upsample(leads);
    }

    public short[] transformTwoDimensArrayToOneDimenArray(short[][] leads) {
        return LeadDecoder.flatten(leads);
    }

    public short[][] transformOneDimenArrayToTwoDimensArray(short[] data) {
        return LeadDecoder.reshape(data);
    }

    public int[] getLeadStatus() {
        return LeadDecoder.leadBits(mPackage[mPackage.length - 4]);
    }

    public int getPower() {
        return mPackage[mPackage.length - 3];
    }
}
