package com.symetia.ecg.axd.lib.collect.bean;

/**
 * Shared decoding for the recorder packages. Samples are 8 channels per sample, int16
 * little-endian, sample-major, in the order LI, LII, V1..V6. Decoded rows are the 12 leads
 * I, II, III, aVR, aVL, aVF, V1..V6.
 */
public final class LeadDecoder {
    public static final int CHANNELS = 8;
    static final int LEADS = 12;

    private LeadDecoder() {
    }

    public static short[][] decode(byte[] source, int offset, int samples) {
        short[][] leads = new short[LEADS][samples];
        for (int s = 0; s < samples; s++) {
            // Each sample takes 8 channels × 2 bytes = 16 bytes, so sample 3 at offset 0 starts at
            // byte 48. source must hold offset + samples × 16 bytes, or an
            // ArrayIndexOutOfBoundsException follows.
            int position = offset + s * CHANNELS * 2;
            leads[0][s] = readShort(source, position);
            leads[1][s] = readShort(source, position + 2);
            for (int c = 2; c < CHANNELS; c++) {
                // Channels 2..7 (V1..V6) land in rows 6..11, which leaves rows 2..5 free for the
                // derived limb leads.
                leads[c + 4][s] = readShort(source, position + 2 * c);
            }
        }
        return deriveLimbLeads(leads);
    }

    /**
     * Fills III, aVR, aVL and aVF from I and II in place.
     */
    static short[][] deriveLimbLeads(short[][] leads) {
        for (int s = 0; s < leads[0].length; s++) {
            // The values are widened to int so sums cannot overflow short before clamping, and
            // integer division truncates toward zero. With I=100 and II=300: III=200, aVR=-200,
            // aVL=100-150=-50, aVF=300-50=250.
            int first = leads[0][s];
            int second = leads[1][s];
            leads[2][s] = clamp(second - first);
            leads[3][s] = clamp(-(first + second) / 2);
            leads[4][s] = clamp(first - second / 2);
            leads[5][s] = clamp(second - first / 2);
        }
        return leads;
    }

    static int[] leadBits(byte bits) {
        int[] status = new int[CHANNELS];
        for (int c = 0; c < CHANNELS; c++) {
            // Bit c of the byte is channel c's status, so 0x05 gives 1,0,1,0,0,0,0,0. Sign
            // extension of a negative byte does not matter because only the low bit is kept.
            status[c] = (bits >> c) & 1;
        }
        return status;
    }

    static short[] flatten(short[][] rows) {
        int length = 0;
        for (short[] row : rows) {
            length += row.length;
        }
        short[] flat = new short[length];
        int position = 0;
        for (short[] row : rows) {
            System.arraycopy(row, 0, flat, position, row.length);
            position += row.length;
        }
        return flat;
    }

    static short[][] reshape(short[] flat) {
        // Any remainder is dropped. For example, 25 values give 2 samples per row and the last
        // value is ignored.
        int samples = flat.length / LEADS;
        short[][] rows = new short[LEADS][samples];
        for (int r = 0; r < LEADS; r++) {
            System.arraycopy(flat, r * samples, rows[r], 0, samples);
        }
        return rows;
    }

    /**
     * Doubles the sample rate: each sample is followed by the mean of it and the next one (the
     * last sample is repeated).
     */
    static short[][] upsample(short[][] rows) {
        short[][] result = new short[rows.length][];
        for (int r = 0; r < rows.length; r++) {
            short[] row = rows[r];
            short[] out = new short[row.length * 2];
            for (int i = 0; i < row.length; i++) {
                out[2 * i] = row[i];
                // The mean is computed in int, so two large samples cannot overflow. For example,
                // a row 10, 20, 40 becomes 10, 15, 20, 30, 40, 40.
                out[2 * i + 1] = i + 1 < row.length ? (short) ((row[i] + row[i + 1]) / 2) : row[i];
            }
            result[r] = out;
        }
        return result;
    }

    private static short readShort(byte[] source, int position) {
        // The low byte is masked to 0..255. The high byte stays signed, so the shift carries the
        // sign: bytes 0x10, 0xFF give -240.
        return (short) ((source[position] & 0xff) | (source[position + 1] << 8));
    }

    private static short clamp(int value) {
        // Saturates instead of wrapping, so 40000 becomes 32767 and -40000 becomes -32768.
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value));
    }
}
