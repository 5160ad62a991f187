package com.symetia.ecg.axd.lib.playback.bean;

/**
 * One 128-byte simulation record: 8 samples of 8 channels (LI, LII, V1..V6), int16
 * little-endian, sample-major, at 500 Hz.
 */
public class EffectivePackageData {
    private static final int CHANNELS = 8;
    private final byte[] mPackage;

    public EffectivePackageData(byte[] data) {
        mPackage = data;
    }

    /**
     * Returns the 12 leads I, II, III, aVR, aVL, aVF, V1..V6.
     */
    public short[][] getDataFromPackage() {
        int samples = mPackage.length / (CHANNELS * 2);
        short[][] leads = new short[12][samples];
        for (int s = 0; s < samples; s++) {
            int[] channel = new int[CHANNELS];
            for (int c = 0; c < CHANNELS; c++) {
                int position = (s * CHANNELS + c) * 2;
                channel[c] = (short) ((mPackage[position] & 0xff) | (mPackage[position + 1] << 8));
            }
            leads[0][s] = (short) channel[0];
            leads[1][s] = (short) channel[1];
            leads[2][s] = (short) (channel[1] - channel[0]);
            leads[3][s] = (short) (-(channel[0] + channel[1]) / 2);
            leads[4][s] = (short) (channel[0] - channel[1] / 2);
            leads[5][s] = (short) (channel[1] - channel[0] / 2);
            for (int c = 2; c < CHANNELS; c++) {
                leads[c + 4][s] = (short) channel[c];
            }
        }
        return leads;
    }
}
