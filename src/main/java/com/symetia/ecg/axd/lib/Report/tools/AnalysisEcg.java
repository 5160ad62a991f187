/*
 * Turns a saved recording into points for a report. The whole file is read into 12 lead arrays, an
 * optional moving-average baseline is subtracted, and the samples are squeezed to one point per
 * pixel column. getMaxMin12 then scans those points for each lead's extremes, so it expects the
 * list from getEffectivePointFromEcgFile.
 */
package com.symetia.ecg.axd.lib.Report.tools;

import com.symetia.ecg.axd.lib.collect.bean.EffectivePointData;
import com.symetia.ecg.axd.lib.collect.bean.LeadDecoder;
import com.symetia.ecg.axd.lib.utils.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes a recording saved by BluetoothTools (8 channels LI, LII, V1..V6 per sample, int16
 * little-endian, 500 Hz, 400 units per mV) into drawing points for a report.
 */
public class AnalysisEcg {
    private static final String TAG = "AnalysisEcg";
    private static final int LEADS = 12;
    private static final int SAMPLE_RATE = 500;
    private static final float UNITS_PER_MV = 400f;

    /**
     * One point per pixel column; in each column every lead keeps the sample farthest from its
     * previous point, so peaks survive. x = time * paperSpeed (mm/s) * smallGridWidth (px/mm);
     * y = mV * 10 mm * gain * smallGridWidth, negated when invertY (screen y grows downward).
     * removeBaseline subtracts each lead's 1 s moving average.
     */
    public List<EffectivePointData> getEffectivePointFromEcgFile(String binPath, boolean removeBaseline, int gain,
                                                                 boolean invertY, float paperSpeed, float smallGridWidth) {
        List<EffectivePointData> points = new ArrayList<>();
        int[][] leads = readLeads(binPath);
        // All lead rows have the same length, so lead 0 gives the sample count; an unreadable file
        // gives 0 and an empty list.
        int samples = leads[0].length;
        if (removeBaseline) {
            for (int lead = 0; lead < LEADS; lead++) {
                leads[lead] = subtractBaseline(leads[lead]);
            }
        }
        // Pixels per sample: at 25 mm/s and 4 px/mm, 100 px/s divided by 500 Hz gives 0.2 px, so
        // five samples share a column.
        float step = paperSpeed * smallGridWidth / SAMPLE_RATE;
        // Pixels per raw unit: with gain 1 and 4 px/mm, 10 * 1 * 4 / 400 = 0.1, so 400 units (1
        // mV) span 40 px, or 10 mm.
        float scale = 10f * gain * smallGridWidth / UNITS_PER_MV * (invertY ? -1 : 1);
        // previous starts at zero, so in the first column each lead keeps the sample farthest from
        // zero.
        int[] previous = new int[LEADS];
        int start = 0;
        while (start < samples) {
            int column = (int) (start * step);
            int end = start + 1;
            // Extends the run over all samples that truncate to the same column; when step is 1 px
            // or more, each run is one sample.
            while (end < samples && (int) (end * step) == column) {
                end++;
            }
            float[] values = new float[LEADS];
            for (int lead = 0; lead < LEADS; lead++) {
                int best = leads[lead][start];
                for (int i = start + 1; i < end; i++) {
                    // The comparison is strict, so on a tie the earlier sample wins.
                    if (Math.abs(leads[lead][i] - previous[lead]) > Math.abs(best - previous[lead])) {
                        best = leads[lead][i];
                    }
                }
                previous[lead] = best;
                values[lead] = best * scale;
            }
            // x is the exact position of the run's first sample, not the whole column index.
            points.add(new EffectivePointData(start * step, values));
            start = end;
        }
        return points;
    }

    /**
     * Per lead {max, min} of the point values; zeros when there are no points.
     */
    public float[][] getMaxMin12(List<EffectivePointData> points) {
        float[][] maxMin = new float[LEADS][2];
        for (int lead = 0; lead < LEADS; lead++) {
            for (int i = 0; i < points.size(); i++) {
                float value = points.get(i).getLeadValues()[lead];
                // The i == 0 test seeds both extremes with the first value, so all-negative or
                // all-positive leads still get true bounds.
                if (i == 0 || value > maxMin[lead][0]) {
                    maxMin[lead][0] = value;
                }
                if (i == 0 || value < maxMin[lead][1]) {
                    maxMin[lead][1] = value;
                }
            }
        }
        return maxMin;
    }

    /**
     * The 12 leads I, II, III, aVR, aVL, aVF, V1..V6; empty rows if the file cannot be read.
     */
    private static int[][] readLeads(String binPath) {
        byte[] bytes = new byte[0];
        // String.valueOf turns a null path into the name "null", so File is not built from null.
        File file = new File(String.valueOf(binPath));
        try (InputStream input = new FileInputStream(file)) {
            // The buffer is sized from the file length; if the stream ends early, the loop stops
            // and the tail stays zero.
            bytes = new byte[(int) file.length()];
            int read = 0;
            while (read < bytes.length) {
                int count = input.read(bytes, read, bytes.length - read);
                if (count < 0) {
                    break;
                }
                read += count;
            }
        } catch (IOException e) {
            LogUtil.log(TAG, "cannot read " + binPath + ": " + e, 'e');
        }
        // The sample count is the byte count divided by CHANNELS two-byte values; a partial sample
        // at the end is dropped, and no bytes give 0 samples.
        short[][] decoded = LeadDecoder.decode(bytes, 0, bytes.length / (LeadDecoder.CHANNELS * 2));
        int[][] leads = new int[LEADS][decoded[0].length];
        for (int lead = 0; lead < LEADS; lead++) {
            for (int s = 0; s < decoded[lead].length; s++) {
                leads[lead][s] = decoded[lead][s];
            }
        }
        return leads;
    }

    private static int[] subtractBaseline(int[] lead) {
        // Prefix sums let each window mean cost one subtraction; long keeps a long recording's
        // running total from overflowing int.
        long[] sums = new long[lead.length + 1];
        for (int i = 0; i < lead.length; i++) {
            sums[i + 1] = sums[i] + lead[i];
        }
        // With half = 250 the window spans 501 samples, about 1 s. Near the ends it shrinks:
        // sample 0 averages samples 0..250.
        int half = SAMPLE_RATE / 2;
        int[] result = new int[lead.length];
        for (int i = 0; i < lead.length; i++) {
            int from = Math.max(0, i - half);
            int to = Math.min(lead.length, i + half + 1);
            // The long division truncates the mean toward zero before it is subtracted.
            result[i] = (int) (lead[i] - (sums[to] - sums[from]) / (to - from));
        }
        return result;
    }
}
