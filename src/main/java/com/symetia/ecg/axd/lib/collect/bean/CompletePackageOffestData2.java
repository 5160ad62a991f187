/*
 * Decodes a variable-length version 3 frame by offsets from both ends, like version 2, with
 * LeadDecoder doing the sample work.
 */
package com.symetia.ecg.axd.lib.collect.bean;

/**
 * A version 3 frame of 8 + length bytes: AA 58, sequence, length (big-endian) at 3..4, header
 * check, the data, XOR of the data, CB. The data are the samples (8 channels each) followed by the
 * lead-off bits and the battery level.
 */
public class CompletePackageOffestData2 {
    private final byte[] mPackage;

    public CompletePackageOffestData2(byte[] data) {
        mPackage = data;
    }

    public int getFrameSequence() {
        return mPackage[2] & 0xff;
    }

    public short[][] getDataFromPackage() {
        // Frames are 8 + length bytes, so removing the 10 non-sample bytes leaves length - 2, the
        // data without its lead-off and battery bytes.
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

    /**
     * One row per lead-off byte of the frame; row 0 is LI, LII, V1..V6 with 1 meaning off.
     */
    public int[][] getLeadStatus() {
        // The frame carries one lead-off byte, so the array always has exactly one row.
        return new int[][]{LeadDecoder.leadBits(mPackage[mPackage.length - 4])};
    }

    public int getPower() {
        // The battery byte is signed, as in the other frame types.
        return mPackage[mPackage.length - 3];
    }
}
