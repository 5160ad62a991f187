/*
 * Wraps one version 1 package and decodes its parts by offset from the start and end of the array.
 * The sample, flattening and limb-lead work is handed to LeadDecoder. The hex helpers are static
 * conversions for logs and tests.
 */
package com.symetia.ecg.axd.lib.collect.bean;

import com.symetia.ecg.axd.lib.collect.btTools.ReceiveDataFromDevice;
import com.symetia.ecg.axd.lib.utils.AndroidUtils;

/**
 * A version 1 package as cut by checkAndConstructObject1: 3 head bytes, 1 type byte, the data
 * length (big-endian) at 4..5, the data, then one XOR byte over the whole package. The data are
 * the samples (8 channels each) followed by the lead-off bits and the battery level.
 */
public class CompletePackageData {
    private final byte[] mPackage;

    public CompletePackageData(byte[] data) {
        mPackage = data;
    }

    public static byte[] hexStringToByte(String hex) {
        // Non-hex characters are stripped first, so "0A 1B" gives two bytes; an odd last digit is
        // dropped by the integer division.
        String digits = hex.replaceAll("[^0-9a-fA-F]", "");
        byte[] result = new byte[digits.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return result;
    }

    public static String bytesToHexString(byte[] src) {
        // A null array is passed with length 0.
        return ReceiveDataFromDevice.bytesToHexString(src, src == null ? 0 : src.length);
    }

    /**
     * Upper-case bytes separated by spaces, for logs.
     */
    public static String bytesToHexString1(byte[] src) {
        return src == null || src.length <= 0 ? null : AndroidUtils.toHexString(src);
    }

    public short[][] getDataFromPackage() {
        // Subtracts the 6 header bytes and the closing XOR byte.
        int dataLength = mPackage.length - 7;
        // The lead-off and battery bytes are taken off before dividing by the bytes per sample;
        // with 8 channels, 162 data bytes give (162 - 2) / 16 = 10 samples.
        return LeadDecoder.decode(mPackage, 6, (dataLength - 2) / (LeadDecoder.CHANNELS * 2));
    }

    public short[] transformTwoDimensArrayToOneDimenArray(short[][] leads) {
        return LeadDecoder.flatten(leads);
    }

    public short[][] transformOneDimenArrayToTwoDimensArray(short[] data) {
        return LeadDecoder.reshape(data);
    }

    public int[] getLeadStatus() {
        // The lead-off byte is third from the end, ahead of the battery and XOR bytes.
        return LeadDecoder.leadBits(mPackage[mPackage.length - 3]);
    }

    public int getPower() {
        // The battery byte is returned signed, so values above 127 come out negative.
        return mPackage[mPackage.length - 2];
    }

    public short[][] get12LeadsDataFromSourceArray(short[][] source) {
        return LeadDecoder.deriveLimbLeads(source);
    }
}
