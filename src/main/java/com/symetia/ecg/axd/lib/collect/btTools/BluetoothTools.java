/*
 * Singleton that holds filter switches and per-lead filter state, plus static writers for
 * recordings. Each setter switches a filter and drops its Biquad array. The next filterRealTime
 * recreates the array and builds each lead's Biquad from that lead's first sample, so state
 * carries across calls until a setter resets it. Each save method supplies a Leads decoder for its
 * package type to save, which decodes the packages and hands the rows to writeLeads. writeLeads
 * keeps only rows I, II and V1..V6.
 */
package com.symetia.ecg.axd.lib.collect.btTools;

import com.symetia.ecg.axd.lib.collect.bean.CompletePackageData;
import com.symetia.ecg.axd.lib.collect.bean.CompletePackageData2;
import com.symetia.ecg.axd.lib.collect.bean.CompletePackageData250Hz2;
import com.symetia.ecg.axd.lib.collect.bean.CompletePackageOffestData2;
import com.symetia.ecg.axd.lib.playback.bean.EffectivePackageData;
import com.symetia.ecg.axd.lib.utils.LogUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Real-time filtering of the 12 decoded leads and saving of recordings.
 * <p>
 * filterRealTime takes the 12 lead rows concatenated (I, II, III, aVR, aVL, aVF, V1..V6) at
 * 500 Hz and keeps each lead's filter state from call to call.
 * <p>
 * Saved recordings are &lt;prefix&gt;.bin in the ECG work directory: per sample the 8 channels LI,
 * LII, V1..V6 as int16 little-endian, at 500 Hz, with no header.
 */
public class BluetoothTools {
    private static final String TAG = "BluetoothTools";
    private static final int LEADS = 12;
    /**
     * The rate the filter coefficients are designed for. Input at any other rate shifts every
     * cutoff in proportion.
     */
    private static final double SAMPLE_RATE = 500;
    /**
     * Rows of the 12 leads written to a bin file: I, II, V1..V6.
     */
    private static final int[] SAVED_ROWS = {0, 1, 6, 7, 8, 9, 10, 11};
    private static BluetoothTools sInstance;

    private boolean mBaseFilter;
    private int mMuscleFilterLevel;
    private boolean mFreFilter;
    /**
     * A null array means it is rebuilt on the next filterRealTime. Each entry stays null until
     * that lead's first filtered sample.
     */
    private Biquad[] mBaseFilters;
    private Biquad[] mMuscleFilters;
    private Biquad[] mFreFilters;

    public static synchronized BluetoothTools getBluetoothToolsInstance() {
        if (sInstance == null) {
            sInstance = new BluetoothTools();
        }
        return sInstance;
    }

    /**
     * Baseline-wander removal: 0.5 Hz high-pass.
     */
    public synchronized void setBaseFilter(boolean on) {
        mBaseFilter = on;
        // Dropping the array resets all 12 leads, so filtering restarts from the next call's first
        // samples.
        mBaseFilters = null;
    }

    /**
     * Muscle (EMG) low-pass: level 1 = 45 Hz, 2 = 35 Hz, 3 or more = 25 Hz, 0 = off.
     */
    public synchronized void setMuscleFilter(int level) {
        // Negative levels become 0, which means off.
        mMuscleFilterLevel = Math.max(level, 0);
        mMuscleFilters = null;
    }

    /**
     * 50 Hz mains notch.
     */
    public synchronized void setFreFilter(boolean on) {
        mFreFilter = on;
        mFreFilters = null;
    }

    public boolean isFreFilter() {
        return mFreFilter;
    }

    public boolean getMuscleFilterSwitch() {
        return mMuscleFilterLevel > 0;
    }

    /**
     * Filters the concatenated lead rows; the notch runs only when it is switched on and
     * notch50Hz is true. Returns a new array of the same layout.
     */
    public synchronized short[] filterRealTime(short[] data, boolean notch50Hz) {
        short[] result = data.clone();
        // For example, 1,200 values give 100 samples per lead. If data.length is not a multiple of
        // 12, the leftover tail values are returned unfiltered from the clone.
        int samples = data.length / LEADS;
        if (mBaseFilter && mBaseFilters == null) {
            mBaseFilters = new Biquad[LEADS];
        }
        if (mMuscleFilterLevel > 0 && mMuscleFilters == null) {
            mMuscleFilters = new Biquad[LEADS];
        }
        if (mFreFilter && mFreFilters == null) {
            mFreFilters = new Biquad[LEADS];
        }
        // Computed even when the filter is off. Every level above 2 gives 25 Hz.
        double cutoff = mMuscleFilterLevel == 1 ? 45 : (mMuscleFilterLevel == 2 ? 35 : 25);
        for (int lead = 0; lead < LEADS; lead++) {
            for (int i = 0; i < samples; i++) {
                int position = lead * samples + i;
                double value = data[position];
                // The stages run in a fixed order: high-pass, then low-pass, then notch. Each
                // stage is seeded with the value entering it.
                if (mBaseFilter) {
                    if (mBaseFilters[lead] == null) {
                        mBaseFilters[lead] = Biquad.highPass(0.5, value);
                    }
                    value = mBaseFilters[lead].next(value);
                }
                if (mMuscleFilterLevel > 0) {
                    if (mMuscleFilters[lead] == null) {
                        mMuscleFilters[lead] = Biquad.lowPass(cutoff, value);
                    }
                    value = mMuscleFilters[lead].next(value);
                }
                // When notch50Hz is false, the notch state is neither advanced nor reset, so it
                // resumes from its old values on a later call.
                if (mFreFilter && notch50Hz) {
                    if (mFreFilters[lead] == null) {
                        mFreFilters[lead] = Biquad.notch(50, value);
                    }
                    value = mFreFilters[lead].next(value);
                }
                // Rounds, then saturates: 40000.4 becomes 32767, and -12.5 becomes -12 because
                // Math.round rounds halves up.
                result[position] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(value)));
            }
        }
        return result;
    }

    /**
     * The lead rows as int16 little-endian, sample-major (all rows of sample 0, then sample 1...).
     */
    public static byte[] get12LeadDataByteArray(short[][] leads) {
        // Every row must be at least as long as row 0, and leads must not be empty.
        int samples = leads[0].length;
        byte[] bytes = new byte[leads.length * samples * 2];
        int position = 0;
        for (int s = 0; s < samples; s++) {
            for (short[] lead : leads) {
                // The cast keeps the low byte. The shifted value's cast keeps the high byte, which
                // gives little-endian order.
                bytes[position++] = (byte) lead[s];
                bytes[position++] = (byte) (lead[s] >> 8);
            }
        }
        return bytes;
    }

    public String saveCompletePackageData(List<CompletePackageData> packages, String prefix) {
        return saveToFile12Leads(prefix, packages);
    }

    public String saveCompletePackageData2(List<CompletePackageData2> packages, String prefix) {
        return saveToFile12Leads2(prefix, packages);
    }

    public String saveCompletePackageData2_250hz(List<CompletePackageData250Hz2> packages, String prefix) {
        return saveToFile12Leads2_250hz(prefix, packages);
    }

    /**
     * rate 1 marks 250 Hz packages, which are doubled to 500 Hz.
     */
    public String saveCompletePackageData3(List<CompletePackageOffestData2> packages, String prefix, byte rate) {
        return saveToFile12Leads3(prefix, packages, rate);
    }

    public static String saveToFile12Leads(String prefix, List<CompletePackageData> packages) {
        return save(prefix, packages, CompletePackageData::getDataFromPackage);
    }

    public static String saveToFile12Leads2(String prefix, List<CompletePackageData2> packages) {
        return save(prefix, packages, CompletePackageData2::getDataFromPackage);
    }

    public static String saveToFile12Leads2_250hz(String prefix, List<CompletePackageData250Hz2> packages) {
        // Each 250 Hz package is converted to 500 Hz rows before writing, so the file keeps the
        // 500 Hz layout.
        return save(prefix, packages, data -> data.getleadsFrom250Hzto500Hz(data.getDataFromPackage()));
    }

    public static String saveToFile12Leads3(String prefix, List<CompletePackageOffestData2> packages, byte rate) {
        // The rate check runs once per package inside the lambda. Any value other than 1 writes
        // the package as decoded.
        return save(prefix, packages, data -> rate == 1 ? data.getleadsFrom250Hzto500Hz(data.getDataFromPackage()) : data.getDataFromPackage());
    }

    public static String saveToFile12LeadsSimulation(List<EffectivePackageData> packages, String prefix) {
        return save(prefix, packages, EffectivePackageData::getDataFromPackage);
    }

    /**
     * Decodes the non-null packages in order, then writes them.
     */
    private static <T> String save(String prefix, List<T> packages, Leads<T> decoder) {
        // Null packages are skipped and the order of the others is kept. Every decoded package is
        // held in memory until writing.
        List<short[][]> leads = new ArrayList<>();
        for (T data : packages) {
            if (data != null) {
                leads.add(decoder.of(data));
            }
        }
        return writeLeads(prefix, leads);
    }

    private static String writeLeads(String prefix, List<short[][]> packages) {
        File directory = new File(AppBluetoothMsg.mEcgWorkDirectory);
        // A failure here is only logged. Opening the file then throws, and that error is caught
        // and logged below.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            LogUtil.log(TAG, "cannot create " + directory, 'e');
        }
        File file = new File(directory, prefix + ".bin");
        // Try-with-resources closes the stream even when a write fails. An existing file with the
        // same prefix is truncated.
        try (OutputStream output = new BufferedOutputStream(new FileOutputStream(file))) {
            for (short[][] leads : packages) {
                for (int s = 0; s < leads[0].length; s++) {
                    for (int row : SAVED_ROWS) {
                        // OutputStream.write(int) writes the low 8 bits, so these two calls emit
                        // little-endian int16: -2 becomes 0xFE, 0xFF.
                        output.write(leads[row][s]);
                        output.write(leads[row][s] >> 8);
                    }
                }
            }
        } catch (IOException e) {
            LogUtil.log(TAG, "save failed: " + e, 'e');
        }
        // The path is returned whether or not the write succeeded.
        return file.getAbsolutePath();
    }

    /**
     * How one package becomes its 12 lead rows (java.util.function needs API 24; minSdk is 21).
     */
    private interface Leads<T> {
        short[][] of(T data);
    }

    /**
     * A second-order IIR section (transposed direct form II), started in the steady state of its
     * first input so that an offset does not ring.
     */
    private static final class Biquad {
        private final double b0, b1, b2, a1, a2;
        private double z1, z2;

        /**
         * Dividing by a0 normalises the section so the update in next needs no division.
         */
        private Biquad(double b0, double b1, double b2, double a0, double a1, double a2, double first) {
            this.b0 = b0 / a0;
            this.b1 = b1 / a0;
            this.b2 = b2 / a0;
            this.a1 = a1 / a0;
            this.a2 = a2 / a0;
            // This is the output a constant input equal to first settles at. Setting z1 and z2 to
            // that fixed point makes next(first) return it at once. For the high-pass, b0+b1+b2 is
            // 0, so a DC offset maps straight to 0.
            double out = first * (this.b0 + this.b1 + this.b2) / (1 + this.a1 + this.a2);
            z2 = this.b2 * first - this.a2 * out;
            z1 = this.b1 * first - this.a1 * out + z2;
        }

        static Biquad highPass(double frequency, double first) {
            // w is the cutoff as radians per sample. For 0.5 Hz at 500 Hz it is about 0.00628.
            double w = 2 * Math.PI * frequency / SAMPLE_RATE;
            // Q is √0.5 ≈ 0.707, giving a maximally flat response with no peak at the cutoff.
            // lowPass uses the same Q.
            double alpha = Math.sin(w) / (2 * Math.sqrt(0.5));
            double cos = Math.cos(w);
            return new Biquad((1 + cos) / 2, -(1 + cos), (1 + cos) / 2, 1 + alpha, -2 * cos, 1 - alpha, first);
        }

        static Biquad lowPass(double frequency, double first) {
            double w = 2 * Math.PI * frequency / SAMPLE_RATE;
            double alpha = Math.sin(w) / (2 * Math.sqrt(0.5));
            double cos = Math.cos(w);
            // At DC the gain is 1, so a level offset passes unchanged. For example, 25 Hz gives w
            // ≈ 0.314.
            return new Biquad((1 - cos) / 2, 1 - cos, (1 - cos) / 2, 1 + alpha, -2 * cos, 1 - alpha, first);
        }

        static Biquad notch(double frequency, double first) {
            double w = 2 * Math.PI * frequency / SAMPLE_RATE;
            // Q is 10 here, so the notch is about 50/10 = 5 Hz wide.
            double alpha = Math.sin(w) / (2 * 10);
            double cos = Math.cos(w);
            return new Biquad(1, -2 * cos, 1, 1 + alpha, -2 * cos, 1 - alpha, first);
        }

        double next(double in) {
            // The output uses the old z1. z1 must be updated before z2 so that it reads the
            // previous z2.
            double out = b0 * in + z1;
            z1 = b1 * in - a1 * out + z2;
            z2 = b2 * in - a2 * out;
            return out;
        }
    }
}
