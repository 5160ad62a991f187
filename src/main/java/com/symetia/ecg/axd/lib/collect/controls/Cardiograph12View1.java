/*
 * Sweep display of 12 ECG leads. addData copies samples column by column into per-lead ring
 * buffers at a shared write index and requests a redraw from any thread. onDraw gives each lead
 * one row and draws it as line segments, leaving a gap just after the write index as the sweep
 * line. All three methods synchronize on the view, so a draw never sees part of an addData call.
 */
package com.symetia.ecg.axd.lib.collect.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Arrays;

/**
 * 12导联实时心电图：每导一个环形缓冲区（500Hz，5秒），扫描方式逐行绘制在网格上。
 * 行顺序 I, II, III, aVR, aVL, aVF, V1..V6；1 LSB = 2.5uV，每行高度对应 ±1mV。
 */
public class Cardiograph12View1 extends View {
    private static final String[] LEAD_NAMES = {"I", "II", "III", "aVR", "aVL", "aVF",
            "V1", "V2", "V3", "V4", "V5", "V6"};
    private static final int SAMPLE_RATE = 500;
    private static final int CAPACITY = SAMPLE_RATE * 5;
    private static final float LSB_PER_MV = 400f;
    /**
     * GAP is 25 samples, 50 ms at 500 Hz.
     */
    private static final int GAP = SAMPLE_RATE / 20;

    private final short[][] mBuffer = new short[LEAD_NAMES.length][CAPACITY];
    private int mWriteIndex;
    private boolean mMuscleFilter;
    /**
     * Reused for every lead: four floats per segment for up to CAPACITY - 1 segments, so onDraw
     * allocates nothing.
     */
    private final float[] mLines = new float[(CAPACITY - 1) * 4];
    private final Paint mGridPaint = new Paint();
    private final Paint mWavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Cardiograph12View1(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mGridPaint.setColor(Color.rgb(0xf3, 0xc6, 0xc6));
        mWavePaint.setColor(Color.BLACK);
        mWavePaint.setStrokeWidth(density);
        mTextPaint.setColor(Color.DKGRAY);
        mTextPaint.setTextSize(10 * density);
    }

    /**
     * 追加一段数据，data[导联][采样点]
     */
    public synchronized void addData(short[][] data, boolean muscleFilterSwitch) {
        mMuscleFilter = muscleFilterSwitch;
        // The sample count comes from the first lead; leads missing from data keep their old
        // values at these positions.
        int n = data[0].length;
        for (int i = 0; i < n; i++) {
            for (int lead = 0; lead < mBuffer.length && lead < data.length; lead++) {
                mBuffer[lead][mWriteIndex] = data[lead][i];
            }
            // E.g. with capacity 2500, index 2499 plus one sample wraps to 0.
            mWriteIndex = (mWriteIndex + 1) % CAPACITY;
        }
        postInvalidate();
    }

    public synchronized void resetData() {
        for (short[] lead : mBuffer) {
            Arrays.fill(lead, (short) 0);
        }
        mWriteIndex = 0;
        postInvalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        int w = getWidth();
        float rowH = getHeight() / (float) LEAD_NAMES.length;
        // The 2500 samples span the full width, so sample i is drawn at i * dx.
        float dx = w / (float) (CAPACITY - 1);
        // 细格0.2秒，粗格1秒
        for (int s = 0; s <= CAPACITY; s += SAMPLE_RATE / 5) {
            mGridPaint.setStrokeWidth(s % SAMPLE_RATE == 0 ? 2 : 1);
            canvas.drawLine(s * dx, 0, s * dx, getHeight(), mGridPaint);
        }
        // Half a row maps to 400 LSB: with a row height of 80 px this gives 40 / 400 = 0.1 px per
        // LSB, so a sample of 400 is drawn 40 px above the baseline.
        float pxPerLsb = rowH / 2 / LSB_PER_MV;
        for (int lead = 0; lead < LEAD_NAMES.length; lead++) {
            // The baseline is the middle of the row; positive samples go upward because canvas y
            // grows downward.
            float base = rowH * lead + rowH / 2;
            canvas.drawLine(0, rowH * lead, w, rowH * lead, mGridPaint);
            canvas.drawText(LEAD_NAMES[lead], 4, rowH * lead + mTextPaint.getTextSize(), mTextPaint);
            short[] samples = mBuffer[lead];
            int count = 0;
            for (int i = 0; i < CAPACITY - 1; i++) {
                // 写指针前留一段空白作为扫描线
                int distance = (i - mWriteIndex + CAPACITY) % CAPACITY;
                // With write index 100, segments starting at 100 to 124 are skipped, and so is the
                // one from 99 to 100, which would otherwise join the newest sample to the oldest.
                if (distance < GAP || i + 1 == mWriteIndex) continue;
                mLines[count++] = i * dx;
                mLines[count++] = base - samples[i] * pxPerLsb;
                mLines[count++] = (i + 1) * dx;
                mLines[count++] = base - samples[i + 1] * pxPerLsb;
            }
            // count is in floats, four per segment.
            canvas.drawLines(mLines, 0, count, mWavePaint);
        }
        if (mMuscleFilter) canvas.drawText("肌电滤波", 4, getHeight() - 4, mTextPaint);
    }
}
