/*
 * Checks recorders of versions 1, 3 and 4 through the same monitor paths: a 1 s recording, a 2 s
 * window around a call and a factory capture. sent accumulates the sample bytes of every package
 * in sequence order. push continues from the package count sent holds, and same compares saved
 * files with slices of it. Version 4, and version 3 at rate 2, come out at twice their sample
 * count, with a sample inserted after each one; same checks that doubling. Version 1 packages are
 * posted straight to the handler as message 611.
 */
package com.symetia.ecg.axd.lib.collect.btTools;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.symetia.ecg.axd.lib.collect.bean.CompletePackageData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/** L7, L8: recorders of versions 1, 3 and 4, their parsers, resend requests and saves. */
@RunWith(RobolectricTestRunner.class)
public class RecorderVersionsTest {
    MonitorRig rig = new MonitorRig();
    /**
     * Sample bytes of every package delivered, in sequence order.
     */
    ByteArrayOutputStream sent = new ByteArrayOutputStream();
    /**
     * The version under test, read by push, saves and same.
     */
    int v;

    @After
    public void tearDown() throws Exception {
        rig.close();
    }

    /** The recorder's collect-info reply selects the version and starts its check task. */
    InteractMonitorData live(int version, int type, int rate, Boolean filter) {
        v = version;
        InteractMonitorData monitor = rig.monitor(true, filter);
        monitor.startSearch();
        // RDFD:1733 aborts every version reply: hand its reader the collect-info reply that follows it
        rig.collectInfo(type, rate);
        assertEquals(version, AppBluetoothMsg.g_remoteDeviceVersion);
        return monitor;
    }

    void push(int to) {
        // Packages already sent: 128 sample bytes each for version 4, 256 otherwise.
        int from = sent.size() / (v == 4 ? 128 : 256);
        if (v == 1) {
            for (int seq = from; seq < to; seq++) {
                // A version 2 frame cut to 265 bytes serves as a version 1 package.
                byte[] p = Arrays.copyOf(MonitorRig.frame(2, seq, 0, MonitorRig.RAMP), 265);
                // samples from byte 6, lead bits and battery before the last byte; the head stays empty
                Arrays.fill(p, 0, 3, (byte) 0);
                // as checkAndConstructObject1 posts it: its head literal is empty (RDFD:179), so it cannot cut one
                InteractMonitorData.mHandlerDigestRealTime.obtainMessage(611, 0, 0, new CompletePackageData(p)).sendToTarget();
                sent.write(p, 6, 256);
            }
            shadowOf(Looper.getMainLooper()).idle();
        } else {
            sent.write(rig.push(v, from, to), 0, (to - from) * (v == 4 ? 128 : 256));
        }
    }

    /** Records 1 s, saves the window around a call and a factory capture; 250 Hz packages come out at 500 Hz. */
    void saves(InteractMonitorData monitor, boolean doubled) throws Exception {
        // frames the parser leaves unread; the capture starts at the index returned (version 1) or the next one
        int ahead = v == 1 ? 1 : v == 3 ? 4 : 3, first = v == 1 ? 0 : 1;
        // Starts a 1 s recording of 32 packages, which push(40) covers with room for the unread
        // frames.
        monitor.startDigestECGAction("rec" + v, 1);
        push(40);
        assertTrue(rig.until(() -> rig.saw("save true rec" + v + ".bin 0"), 4000));
        same(MonitorRig.bin("rec" + v), 0, 32, doubled);
        int call = rig.index + 1;
        monitor.catchExceptionAction("win" + v, 2);
        // For version 3 with index 39, call is 40 and the push runs to 76, so window packages 8 to
        // 71 are all read.
        push(call + 32 + ahead);
        assertTrue(rig.until(() -> rig.saw("save true win" + v + ".bin 1"), 4000));
        same(MonitorRig.bin("win" + v), call - 32, 64, doubled);
        int start = monitor.startFactoryModeCatchData("fac" + v);
        push(start + 20 + ahead);
        assertTrue(rig.until(() -> rig.index >= start + 19, 3000));
        int end = rig.index;
        monitor.stopFactoryModeCatchData();
        assertTrue(rig.until(() -> rig.saw("save true fac" + v + ".bin 0"), 3000));
        // Version 1 captures from start itself and the others from start+1, so first shifts both
        // the first package and the count.
        same(MonitorRig.bin("fac" + v), start + first, end - start + 1 - first, doubled);
    }

    /** The bin holds packages first.. of those sent, in order. */
    void same(byte[] bin, int first, int count, boolean doubled) {
        byte[] samples = sent.toByteArray();
        int n = v == 4 ? 8 : 16;
        if (!doubled) {
            // Without doubling, the file is exactly the bytes of packages first to first+count−1,
            // 256 each.
            assertArrayEquals(Arrays.copyOfRange(samples, first * 256, (first + count) * 256), bin);
            return;
        }
        // Each source sample becomes two rows of 16 bytes.
        assertEquals(count * n * 2 * 16, bin.length);
        for (int s = 0; s < count * n; s++) {
            for (int c = 0; c < 8; c++) {
                int x = MonitorRig.at(samples, first * n + s, c);
                assertEquals(x, MonitorRig.at(bin, 2 * s, c));
                // RAMP samples step by 8, so the inserted row is x + 4, halfway to the next
                // sample: 800 gives 800, then 804. The last sample of a package is repeated
                // instead.
                assertEquals(s % n < n - 1 ? x + 4 : x, MonitorRig.at(bin, 2 * s + 1, c));
            }
        }
    }

    @Test
    public void version4On9ArgumentMonitor() throws Exception {
        // Type 0 and rate 2 select version 4, with the filters on.
        saves(live(4, 0, 2, true), true);
    }

    @Test
    public void version4On8ArgumentMonitor() throws Exception {
        saves(live(4, 0, 2, null), true);
    }

    @Test
    public void version3On8ArgumentMonitor() throws Exception {
        saves(live(3, 1, 1, null), false);
    }

    @Test
    public void version3At250HzOn9ArgumentMonitor() throws Exception {
        // Rate 2 makes this version 3 output doubled.
        saves(live(3, 1, 2, false), true);
    }

    @Test
    public void version1OnBothMonitors() throws Exception {
        for (Boolean filter : new Boolean[]{null, false}) {
            rig.close();
            rig = new MonitorRig();
            sent.reset();
            v = 1;
            rig.monitor(true, filter).startSearch();
            // as the blocked version parse would have set it
            AppBluetoothMsg.g_remoteDeviceVersion = 1;
            saves(rig.monitor, false);
        }
    }

    @Test
    public void windowAfterMoreThan3000PackagesHoldsThePackagesItCovers() throws Exception {
        v = 1;
        rig.monitor(true, null).startSearch();
        AppBluetoothMsg.g_remoteDeviceVersion = 1;
        // the packages are kept in a ring of 3000: past it each one takes the slot of the one 3000 before
        push(3014);
        int call = rig.index + 1;
        rig.monitor.catchExceptionAction("ring", 2);
        push(call + 33);
        assertTrue(rig.until(() -> rig.saw("save true ring.bin 1"), 4000));
        same(MonitorRig.bin("ring"), call - 32, 64, false);
    }

    @Test
    public void lostFramesAreRequestedAndTheResentFrameLandsInPlace() throws Exception {
        for (int version : new int[]{3, 4}) {
            rig.close();
            rig = new MonitorRig();
            sent.reset();
            v = version;
            rig.attach();
            InteractMonitorData monitor = rig.monitor(true, v == 4 ? Boolean.TRUE : null);
            // RDFD:1733 would abort the version reply and drop the output: the collect-info reply goes in first
            rig.onConnected = () -> rig.collectInfo(v == 3 ? 1 : 0, v == 4 ? 2 : 1);
            monitor.startSearch();
            // Waits until the receiver has written at least 22 bytes of commands before data
            // flows.
            assertTrue(rig.until(() -> rig.rd().mIndexTotalWriteBytes >= 22, 5000));
            // A 2 s recording, 64 packages.
            monitor.startDigestECGAction("lost" + v, 2);
            push(10);
            // Frames 11 to 39 go out with frame 10 missing; they are kept apart from sent until
            // frame 10 has been added.
            byte[] gap = rig.push(v, 11, 40);
            // The request naming the lost frame 10.
            byte[] request = {(byte) 0xAA, 0x58, 10, 1, 11, (byte) 0xCB};
            assertTrue(rig.until(() -> rig.recorder.commands().stream().anyMatch(c -> Arrays.equals(c, request)), 4000));
            // the recorder resends frame 10
            push(11);
            sent.write(gap, 0, gap.length);
            push(70);
            assertTrue(rig.until(() -> rig.saw("save true lost" + v + ".bin 0"), 4000));
            // Frame 10 sits in place among packages 0 to 63 despite arriving after frame 39.
            same(MonitorRig.bin("lost" + v), 0, 64, v == 4);
        }
    }

    void post(int version, int seq, int leadsOff) {
        byte[] f = MonitorRig.post(version, seq, leadsOff, MonitorRig.RAMP);
        // Keeps only the sample bytes: f.length − 10 is 256 for version 3 and 128 for version 4.
        sent.write(f, 6, f.length - 10);
    }

    @Test
    public void version3LeadOffReachesTheCallbackOnBothMonitors() {
        for (Boolean filter : new Boolean[]{null, false}) {
            rig.monitor(true, filter).startSearch();
            // Leads-off 0x05 sets bits 0 and 2, which appear as flags for channels 0 and 2.
            post(3, 0, 0x05);
            assertEquals("power 3 [1, 0, 1, 0, 0, 0, 0, 0]", rig.calls.get(rig.calls.size() - 1));
            post(3, 1, 0);
            assertEquals("power 3 [0, 0, 0, 0, 0, 0, 0, 0]", rig.calls.get(rig.calls.size() - 1));
        }
    }

    @Test
    public void recordingAcrossTheSequenceWrapKeepsTheOrder() throws Exception {
        v = 4;
        InteractMonitorData monitor = rig.monitor(true, false);
        monitor.startSearch();
        // The sequence byte wraps from 255 to 0 at frame 256, so the recording from 240 runs 240
        // to 255 and then 0 to 15 by sequence byte.
        for (int seq = 0; seq < 300; seq++) {
            if (seq == 240) monitor.startDigestECGAction("wrap", 1);
            post(4, seq, 0);
        }
        assertTrue(rig.until(() -> rig.saw("save true wrap.bin 0"), 3000));
        // Packages 240 to 271 of sent hold the same samples the wrapped frames carry, since frame
        // samples also wrap at 256.
        same(MonitorRig.bin("wrap"), 240, 32, true);
    }
}
