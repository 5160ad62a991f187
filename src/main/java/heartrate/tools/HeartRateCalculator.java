/*
 * Handles one sample at a time. next computes a four-sample slope energy summed over all leads and
 * feeds it through a moving sum. During the first two seconds it learns the signal and noise
 * levels. After that it tracks runs above the threshold and turns each accepted peak into rates
 * based on RR intervals. All state lives in the instance, so one calculator must be fed one
 * continuous stream, in order.
 */
package heartrate.tools;

/**
 * R-peak detector for filtered ECG at 500 Hz. Each call takes one or more samples of a few leads
 * (rows = leads, columns = samples) and keeps its state between calls. The slope energy of all
 * leads is integrated over 80 ms and compared with an adaptive threshold; a beat is the maximum
 * of each run above the threshold, at least 200 ms after the last one.
 * <p>
 * detectHeartRate returns null except when a beat completes an RR interval. Then [0] is the rate
 * of that interval and [1] the rate over the last 8 intervals, both in beats per minute.
 */
public class HeartRateCalculator {
    private static final int SAMPLE_RATE = 500;
    private static final int SLOPE_SPAN = 4;
    /**
     * These constants count samples at 500 Hz: WINDOW 40, LEARNING 1000 (2 s), REFRACTORY 100,
     * SEARCH_LIMIT 1250 (2.5 s), MIN_RR 100 (300 bpm) and MAX_RR 1500 (20 bpm).
     */
    private static final int WINDOW = SAMPLE_RATE * 80 / 1000;
    private static final int LEARNING = SAMPLE_RATE * 2;
    private static final int REFRACTORY = SAMPLE_RATE / 5;
    private static final int SEARCH_LIMIT = SAMPLE_RATE * 5 / 2;
    private static final int MIN_RR = SAMPLE_RATE * 60 / 300;
    private static final int MAX_RR = SAMPLE_RATE * 60 / 20;
    private static final int RR_COUNT = 8;

    private short[][] mHistory;
    private final double[] mWindow = new double[WINDOW];
    private double mWindowSum;
    private long mSampleIndex;
    private double mSignalLevel;
    private double mNoiseLevel;
    private boolean mInPeak;
    private double mPeakValue;
    private long mPeakIndex;
    private long mLastBeat = -1;
    private long mLastDecay;
    private final int[] mIntervals = new int[RR_COUNT];
    private int mIntervalCount;

    public int[] detectHeartRate(short[][] samples) {
        int[] result = null;
        // Only the last rate produced in a batch is returned. Earlier beats in the same call
        // update the state but are not reported. samples[0] sets the column count, so every lead
        // row must be at least that long.
        for (int s = 0; s < samples[0].length; s++) {
            int[] rate = next(samples, s);
            if (rate != null) {
                result = rate;
            }
        }
        return result;
    }

    private int[] next(short[][] samples, int column) {
        // A change in lead count resets only the slope history; the window, the levels and the
        // beat state carry on.
        if (mHistory == null || mHistory.length != samples.length) {
            mHistory = new short[samples.length][SLOPE_SPAN];
        }
        int slot = (int) (mSampleIndex % SLOPE_SPAN);
        double energy = 0;
        for (int lead = 0; lead < samples.length; lead++) {
            short value = samples[lead][column];
            // The slope is the current value minus the value four samples earlier, taken from the
            // same ring slot before it is overwritten. It is zero until four samples exist.
            double slope = mSampleIndex >= SLOPE_SPAN ? value - mHistory[lead][slot] : 0;
            energy += slope * slope;
            mHistory[lead][slot] = value;
        }
        int windowSlot = (int) (mSampleIndex % WINDOW);
        // Running sum: the new energy is added and the value 40 samples older, which it
        // overwrites, is subtracted, so the sum always covers the last 40 energies.
        mWindowSum += energy - mWindow[windowSlot];
        mWindow[windowSlot] = energy;
        double integrated = mWindowSum / WINDOW;
        long index = mSampleIndex++;

        if (index < LEARNING) {
            mSignalLevel = Math.max(mSignalLevel, integrated);
            // Incremental mean: after n learning samples, mNoiseLevel is their average, while
            // mSignalLevel keeps the largest value seen.
            mNoiseLevel += (integrated - mNoiseLevel) / (index + 1);
            mLastDecay = index;
            return null;
        }
        mNoiseLevel += (integrated - mNoiseLevel) / SAMPLE_RATE;
        // The threshold lies 30% of the way from noise to signal. For example, noise 10 and signal
        // 110 give 10 + 0.3 × 100 = 40.
        double threshold = mNoiseLevel + 0.3 * (mSignalLevel - mNoiseLevel);
        if (index - mLastDecay > SEARCH_LIMIT) {
            // nothing found for a while: lower the expected peak level
            mSignalLevel = mNoiseLevel + (mSignalLevel - mNoiseLevel) / 2;
            mLastDecay = index;
        }
        if (integrated > threshold) {
            // Within one run, only the highest value and its sample index are kept.
            if (!mInPeak || integrated > mPeakValue) {
                mPeakValue = integrated;
                mPeakIndex = index;
            }
            mInPeak = true;
            return null;
        }
        if (!mInPeak) {
            return null;
        }
        mInPeak = false;
        // A peak less than 100 samples after the last beat is dropped, and it leaves the signal
        // level and the decay timer unchanged.
        if (mLastBeat >= 0 && mPeakIndex - mLastBeat < REFRACTORY) {
            return null;
        }
        // The signal level moves one eighth of the way toward the accepted peak.
        mSignalLevel = 0.125 * mPeakValue + 0.875 * mSignalLevel;
        mLastDecay = index;
        long previous = mLastBeat;
        mLastBeat = mPeakIndex;
        if (previous < 0) {
            return null;
        }
        int interval = (int) (mPeakIndex - previous);
        // An implausible interval clears the count, so the 8-interval average restarts from the
        // next good interval.
        if (interval < MIN_RR || interval > MAX_RR) {
            mIntervalCount = 0;
            return null;
        }
        // Ring of the last 8 intervals. Because the index starts again at slot 0 after a reset,
        // summing the first min(count, 8) slots covers only the intervals stored since then.
        mIntervals[mIntervalCount % RR_COUNT] = interval;
        mIntervalCount++;
        int used = Math.min(mIntervalCount, RR_COUNT);
        long total = 0;
        for (int i = 0; i < used; i++) {
            total += mIntervals[i];
        }
        // An interval of 400 samples gives 30000 / 400 = 75 bpm. Intervals of 400 and 500 give
        // 30000 × 2 / 900 = 66 bpm as the average.
        return new int[]{SAMPLE_RATE * 60 / interval, (int) (SAMPLE_RATE * 60 * used / total)};
    }
}
