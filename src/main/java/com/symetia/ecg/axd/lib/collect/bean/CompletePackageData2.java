/*
 * Reads a fixed-layout version 2 frame by offset, and passes sample decoding and lead-off bits to
 * LeadDecoder.
 */
package com.symetia.ecg.axd.lib.collect.bean;

/**
 * A version 2 frame (266 bytes): AA 58, sequence, length, header check, 16 samples of 8 channels
 * from byte 6, lead-off bits at 262, battery at 263, XOR of 6..263 at 264, CB.
 */
public class CompletePackageData2 {
    private final byte[] mPackage;

    public CompletePackageData2(byte[] data) {
        mPackage = data;
    }

    public int getFrameSequence() {
        // Masking makes the sequence 0..255 instead of a signed byte.
        return mPackage[2] & 0xff;
    }

    public short[][] getDataFromPackage() {
        // Ten bytes are not samples: 6 header bytes, then lead-off, battery, XOR and CB at the
        // end; 266 - 10 = 256 bytes, or 16 samples of 8 channels.
        return LeadDecoder.decode(mPackage, 6, (mPackage.length - 10) / (LeadDecoder.CHANNELS * 2));
    }

    public short[] transformTwoDimensArrayToOneDimenArray(short[][] leads) {
        return LeadDecoder.flatten(leads);
    }

    public short[][] transformOneDimenArrayToTwoDimensArray(short[] data) {
        return LeadDecoder.reshape(data);
    }

    public int[] getLeadStatus() {
        // Offsets are counted from the end, so subclasses with shorter frames find these bytes
        // too.
        return LeadDecoder.leadBits(mPackage[mPackage.length - 4]);
    }

    public int getPower() {
        return mPackage[mPackage.length - 3];
    }
}
