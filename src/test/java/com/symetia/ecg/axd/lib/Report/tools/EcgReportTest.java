/*
 * Builds an ECG report picture from a synthetic recording and checks it. bin writes 5.12 s of
 * frames through BluetoothTools to a file. report() puts a LeadsView into a Robolectric activity
 * and wraps it in an EcgReport whose result callback appends "success path" strings to results.
 * generateTargetPicture hands the parsed points to the view's drawEcgData, and idling the main
 * looper lets the view draw and the picture be saved. The tests then read the points the view
 * kept, the lines its canvas recorded and the PNG written beside the recording.
 */
package com.symetia.ecg.axd.lib.Report.tools;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.ViewGroup;

import com.symetia.ecg.axd.lib.Report.bean.PrintBeanInfo;
import com.symetia.ecg.axd.lib.Report.views.GeneratePhotoPreBaseView;
import com.symetia.ecg.axd.lib.collect.bean.CompletePackageData2;
import com.symetia.ecg.axd.lib.collect.bean.ECGData;
import com.symetia.ecg.axd.lib.collect.bean.EffectivePointData;
import com.symetia.ecg.axd.lib.collect.btTools.BluetoothTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EcgReportTest {
    /** LI, LII, V1..V6 pulse heights (LSB); the 12 leads then all differ from 0. */
    static final int[] PULSE = {200, 300, 50, 100, 150, 200, 250, 300};
    /**
     * Pixel height of one lead's row: the view is 12 rows, 1800 px, tall and each trace is centred
     * at ROW*lead + 75.
     */
    static final int ROW = 150;

    /** A caller's report view: one row per lead. */
    static class LeadsView extends GeneratePhotoPreBaseView {
        List<EffectivePointData> points;
        Canvas canvas;

        LeadsView(Context c) {
            super(c);
        }

        @Override
        public void drawEcgData(List<EffectivePointData> effectivePoints, float[][] maxMin, PrintBeanInfo info) {
            points = effectivePoints;
            // Only schedules a redraw, so onDraw runs once the main looper is idled.
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Kept so the test can inspect the canvas the report drew on.
            this.canvas = canvas;
            Paint p = new Paint();
            // Each lead is drawn as points.size()-1 segments in lead order, 1023 for 1024 points,
            // which is why the test finds a line at lead*1023+i; a null list draws nothing.
            for (int lead = 0; lead < 12 && points != null; lead++) {
                for (int i = 1; i < points.size(); i++) {
                    canvas.drawLine(points.get(i - 1).getX(), ROW * lead + ROW / 2f + points.get(i - 1).getLeadValues()[lead],
                            points.get(i).getX(), ROW * lead + ROW / 2f + points.get(i).getLeadValues()[lead], p);
                }
            }
        }
    }

    /** 5.12 s of v2 frames: a pulse over samples [from, to) of every second. */
    static String bin(String prefix, int from, int to) {
        List<CompletePackageData2> frames = new ArrayList<>();
        // 160 frames of 16 samples are 2560 samples, 5.12 s at the 500 samples per second the
        // modulo below assumes.
        for (int f = 0; f < 160; f++) {
            byte[] b = new byte[266];
            // The frame number goes in byte 2 and byte 5 holds it XOR 0x10; 160 frames fit in one
            // byte without wrapping.
            b[0] = (byte) 0xAA; b[1] = 0x58; b[2] = (byte) f; b[4] = 0x10; b[5] = (byte) (b[2] ^ 0x10); b[265] = (byte) 0xCB;
            for (int s = 0; s < 16; s++) {
                for (int c = 0; c < 8; c++) {
                    // n is the sample's position within its second, so with from 0 and to 20 the
                    // first 20 samples of every second carry the pulse on all eight channels at
                    // once.
                    int n = (f * 16 + s) % 500, v = n >= from && n < to ? PULSE[c] : 0;
                    // Each value takes two bytes, low byte first, with the eight channels of a
                    // sample side by side: channel c of sample s starts at 6 + 2*(s*8+c), and the
                    // last byte used is 261.
                    b[6 + 2 * (s * 8 + c)] = (byte) v;
                    b[7 + 2 * (s * 8 + c)] = (byte) (v >> 8);
                }
            }
            // Byte 264 becomes the XOR of bytes 6 to 263, so it is computed only after the samples
            // are filled.
            for (int i = 6; i < 264; i++) b[264] ^= b[i];
            frames.add(new CompletePackageData2(b));
        }
        return BluetoothTools.getBluetoothToolsInstance().saveCompletePackageData2(frames, prefix);
    }

    LeadsView view;
    List<String> results = new ArrayList<>();

    EcgReport report() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        view = new LeadsView(host);
        view.setId(42);
        // The size that both the saved PNG and the drawing canvas are checked against, 1100 x
        // 1800.
        host.setContentView(view, new ViewGroup.LayoutParams(1100, ROW * 12));
        return new EcgReport(host, 42) {
            @Override
            public void generateTargetPictureResult(boolean isSuccess, String filePath) {
                // results is an instance field, so it collects every report made in one test, in
                // order.
                results.add(isSuccess + " " + filePath);
            }
        };
    }

    @Test
    public void reportPictureShowsTheTwelveLeads() throws Exception {
        EcgReport report = report();
        String path = bin("report1", 0, 20);
        report.generateTargetPicture(new PrintBeanInfo(), new ECGData("report1", path, 0, "00:15:83:3A:5C:01", "2",
                "", "", "1.5.1", "", "", "", "", "1", "0"), "report1");
        // Lets the posted parsing, drawing and saving run; without idling no result is reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        File file = new File(new File(path).getParent(), "report1.png");
        assertEquals("[true " + file.getAbsolutePath() + "]", "" + results);
        // Bytes 1 to 3 of a PNG file are the letters PNG.
        assertEquals("PNG", new String(Files.readAllBytes(file.toPath()), 1, 3));
        Bitmap png = BitmapFactory.decodeStream(new FileInputStream(file));
        assertEquals("1100x1800", png.getWidth() + "x" + png.getHeight());
        // 25 mm/s at 8 px/mm: a point per 0.4 px column; 1 mV = 80 px upward, less the 1 s moving mean.
        List<EffectivePointData> p = view.points;
        assertEquals(1024, p.size());
        // Point x is the column plus 0.2: point 201 sits at 201.2, the column holding samples 500
        // to 503, inside the second second's pulse.
        assertEquals(201.2f, p.get(201).getX(), 0.01f);
        // Legacy graphics records the draws: the view drew on the saved bitmap's canvas.
        ShadowCanvas c = shadowOf(view.canvas);
        assertEquals("1100x1800", view.canvas.getWidth() + "x" + view.canvas.getHeight());
        // 12 leads of 1023 segments each.
        assertEquals(12 * 1023, c.getLinePaintHistoryCount());
        // Heights derived from PULSE: LIII = LII - LI = 100, aVR = -(LI + LII)/2 = -250, aVL = LI
        // - LII/2 = 50, aVF = LII - LI/2 = 200, then V1 to V6 as given.
        int[] leads = {200, 300, 100, -250, 50, 200, 50, 100, 150, 200, 250, 300};
        for (int lead = 0; lead < 12; lead++) {
            // The 501-sample window holds 20 pulse samples, and integer division truncates toward
            // zero: LI gives 200*20/501 = 7, aVR -5000/501 = -9.
            int mean = leads[lead] * 20 / 501;
            float peak = p.get(201).getLeadValues()[lead];
            // 0.2 px per unit, negated because up means a smaller y: LI peaks at -0.2*(200-7) =
            // -38.6.
            assertEquals(-0.2f * (leads[lead] - mean), peak, 0.01f);
            // Point 350 lies outside the pulse, so only the subtracted mean shows, 1.4 px for LI.
            assertEquals(0.2f * mean, p.get(350).getLeadValues()[lead], 0.01f);
            // Segment 200 of a lead ends at point 201; for LI its stopY is 75 - 38.6 = 36.4.
            assertEquals(ROW * lead + ROW / 2f + peak, c.getDrawnLine(lead * 1023 + 200).stopY, 0.01f);
        }
    }

    @Test
    public void emptyPrefixOrDestroyedReportWritesNothing() {
        String path = bin("report2", 0, 20);
        EcgReport report = report();
        // An empty prefix still parses and hands points to the view, but as asserted below it
        // neither saves ".png" nor reports a result.
        report.generateTargetPicture(new PrintBeanInfo(), path, "");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotNull(view.points);
        report = report();
        report.generateTargetPicture(new PrintBeanInfo(), path, "report2");
        // Destroyed before the looper runs, so this view never receives points.
        report.destroyAction();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(view.points);
        // Neither the empty prefix nor the destroyed report added a result.
        assertEquals("[]", "" + results);
        assertFalse(new File(new File(path).getParent(), ".png").exists());
        assertFalse(new File(new File(path).getParent(), "report2.png").exists());
        // a picture that can't be written is reported as failed
        report().generateTargetPicture(new PrintBeanInfo(), path, "gone/report2");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The prefix puts the PNG in a "gone" subdirectory that nothing here creates; the single
        // entry shows the failure comes with a null path and that the two earlier reports still
        // added nothing.
        assertEquals("[false null]", "" + results);
    }

    @Test
    public void pointsKeepOneSampleSpikesAndMissingFileGivesNone() {
        AnalysisEcg analysis = new AnalysisEcg();
        List<EffectivePointData> points = analysis.getEffectivePointFromEcgFile(bin("spike", 1, 2), true, 1, true, 25f, 8f);
        // The pulse covers only sample 1 of each second, a one-sample spike; the recording still
        // gives 1024 points.
        assertEquals(1024, points.size());
        assertEquals(1023.2f, points.get(1023).getX(), 0.01f);
        float[][] maxMin = analysis.getMaxMin12(points);
        // The spike of sample 501 shares pixel column 200 with samples 500 and 502.
        assertEquals(-200 * 0.2f, points.get(200).getLeadValues()[0], 0.5f);
        // Index 0 of each lead holds its largest value and index 1 its smallest, as these asserts
        // bear out; the 0.5 tolerance absorbs the small mean offset, and LI's spike is the
        // smallest value at -40.
        assertEquals(-200 * 0.2f, maxMin[0][1], 0.5f);
        // aVR's pulse is negative, so it is drawn downward and gives the largest value, 50, while
        // its smallest stays 0.
        assertEquals(250 * 0.2f, maxMin[3][0], 0.5f);
        assertEquals(0f, maxMin[3][1], 0.5f);
        // A file that does not exist gives an empty list rather than an exception.
        assertEquals(0, analysis.getEffectivePointFromEcgFile("/none/x.bin", true, 1, true, 25f, 8f).size());
        // An empty list gives 12 pairs of zeros.
        assertArrayEquals(new float[12][2], analysis.getMaxMin12(new ArrayList<EffectivePointData>()));
    }
}
