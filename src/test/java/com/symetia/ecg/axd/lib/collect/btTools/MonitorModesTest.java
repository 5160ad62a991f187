/*
 * Drives the live monitor against a version 2 recorder and checks what it records, saves, shows
 * and reports. Each test gets a MonitorRig whose monitor receives data in one of two ways: push
 * hands recorder bytes to the receiver's dealReceiveData, and post sends parsed packages straight
 * to the real-time handler. The test then reads the saved bin files, the waveform buffer and the
 * callback log the rig keeps. Saves are compared byte for byte with the sample bytes sent, 256 per
 * package, so package k sits at offset k × 256 of a file. Tests that need a fresh rig close the
 * old one first, because the handler, the view and the device version are static.
 */
package com.symetia.ecg.axd.lib.collect.btTools;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.symetia.ecg.axd.lib.collect.bean.PersonInfoFor24Hours;
import com.symetia.ecg.axd.lib.settings.ECGGlobalSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** L2, L4, L5, L6, L11, L15 and the heart rate: the live monitor's calls on device version 2. */
@RunWith(RobolectricTestRunner.class)
public class MonitorModesTest {
    /**
     * Replaced inside some tests; tearDown closes whichever rig is current at the end.
     */
    MonitorRig rig = new MonitorRig();

    @After
    public void tearDown() throws Exception {
        // Closing destroys the monitor, finishes the screen and resets the static device version,
        // so the next test starts from version 0.
        rig.close();
        // The heart-rate test sets this global setting; clearing it keeps it from leaking into
        // later tests.
        ECGGlobalSettings.setCalEcgHR(null);
    }

    /** A 500 Hz recorder's data flow, entered after the version reply. */
    InteractMonitorData live(Boolean filter) {
        // Filter null builds the 8-argument monitor; true or false builds the 9-argument one with
        // software filters on or off.
        InteractMonitorData monitor = rig.monitor(true, filter);
        monitor.startSearch();
        // RDFD:1733 aborts every version reply: hand its reader the collect-info reply that follows it
        rig.collectInfo(0, 1);
        return monitor;
    }

    @Test
    public void nineArgumentMonitorConnectsDecodesAndRecords() throws Exception {
        // Unlike the tests that only post packages, this one needs the recorder attached so the
        // search connects and commands are really written.
        rig.attach();
        InteractMonitorData monitor = rig.monitor(true, false);
        monitor.startSearch();
        // Waits for both the connected callback and the receiver dropping its output stream, which
        // happens once the version reply is read; only then is the collect-info reply handed in.
        assertTrue(rig.until(() -> rig.saw("connected") && rig.rd().mBTOutputStream == null, 8000));
        assertTrue(rig.run.saw("toast: 连接成功"));
        // The first command the recorder gets is the version query, type byte 6, the byte
        // UpgradeTest counts version queries by.
        assertArrayEquals(new byte[]{(byte) 0xAA, 0x55, 6, 0, 6, (byte) 0xCB}, rig.recorder.commands().get(0));
        // the version reply dropped the output (RDFD:1733): enter with the collect-info reply that follows it
        rig.collectInfo(0, 1);
        // The collect-info reply with type 0 and rate 1 selects version 2.
        assertEquals(2, AppBluetoothMsg.g_remoteDeviceVersion);
        // Records 1 s, which is 32 version 2 packages of 16 samples, so pushing 36 leaves room
        // past the end.
        monitor.startDigestECGAction("live", 1);
        byte[] sent = rig.push(2, 0, 36);
        assertTrue(rig.until(() -> rig.saw("save true live.bin 0"), 4000));
        // The file holds exactly packages 0 to 31, that is 32 × 256 bytes.
        assertArrayEquals(Arrays.copyOf(sent, 32 * 256), MonitorRig.bin("live"));
        // 3 is the power byte every frame carries, and leads-off 0 leaves all eight flags clear.
        assertTrue(rig.saw("power 3 [0, 0, 0, 0, 0, 0, 0, 0]"));
        // filters off: the view shows the samples as sent, lead V2 is channel 3
        assertEquals(8 * 100 + 3, MonitorRig.wave(7)[100]);
    }

    @Test
    public void softwareFilterSwitchTurnsFiltersOnAndOff() throws Exception {
        // Runs once with the filters off, then once with them on; each pass needs its own rig
        // because the waveform view and handler are static.
        for (boolean on : new boolean[]{false, true}) {
            rig.close();
            rig = new MonitorRig();
            rig.monitor(true, on).startSearch();
            // One frame of 16 samples fills buffer positions 0 to 15, so position 15 is its last
            // sample.
            MonitorRig.post(2, 0, 0, (s, c) -> 400);
            // a steady 1 mV: the baseline filter takes it all out
            assertEquals(on ? 0 : 400, MonitorRig.wave(0)[15]);
        }
    }

    @Test
    public void catchExceptionActionSavesWindowAroundTheCall() throws Exception {
        InteractMonitorData monitor = live(false);
        byte[] sent = rig.push(2, 0, 40);
        // Packages reach totalPackageIndex asynchronously, so the call point is taken only after
        // the index passes 33, which guarantees 32 packages of history.
        assertTrue(rig.until(() -> rig.index >= 33, 3000));
        // Call is the first package after the last one counted: with index 39, call is 40 and the
        // window is packages 8 to 71.
        int call = rig.index + 1;
        monitor.catchExceptionAction("window", 2);
        // Pushes on to 4 packages past the window's end, so every package of the window has been
        // delivered.
        sent = concat(sent, rig.push(2, 40, call + 36));
        assertTrue(rig.until(() -> rig.saw("save true window.bin 1"), 4000));
        // Type 1 marks a window save and type 0 a recording; the window is the 32 packages before
        // the call and the 32 from it.
        assertArrayEquals(Arrays.copyOfRange(sent, (call - 32) * 256, (call + 32) * 256), MonitorRig.bin("window"));
    }

    @Test
    public void windowCalledEarlyKeepsOnlyWholeSecondsBeforeTheCall() throws Exception {
        InteractMonitorData monitor = rig.monitor(true, false);
        monitor.startSearch();
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // 20 packages are less than the 2 s wanted before the call: none of them, and 4 s after it
        for (int seq = 0; seq < 150; seq++) {
            // The call comes before frame 20 is posted, so frame 20 is the first package after the
            // call.
            if (seq == 20) monitor.catchExceptionAction("early", 4);
            // Post drives the handler directly, so no recorder or connection is needed here.
            sent.write(MonitorRig.post(2, seq, 0, MonitorRig.RAMP), 6, 256);
        }
        assertTrue(rig.until(() -> rig.saw("save true early.bin 1"), 3000));
        // 128 packages, 4 s at 32 per second, run from package 20 through 147; posting up to 149
        // lets the save complete.
        assertArrayEquals(Arrays.copyOfRange(sent.toByteArray(), 20 * 256, 148 * 256), MonitorRig.bin("early"));
    }

    @Test
    public void factoryCaptureSavesPackagesBetweenStartAndStop() throws Exception {
        InteractMonitorData monitor = live(false);
        byte[] sent = rig.push(2, 0, 60);
        assertTrue(rig.until(() -> rig.index >= 10, 3000));
        // startFactoryModeCatchData returns the current package index, and the capture starts with
        // the package after it.
        int start = monitor.startFactoryModeCatchData("factory");
        assertTrue(rig.until(() -> rig.index >= 40, 3000));
        // End is read before the stop; the capture holds packages start+1 through end, so start 12
        // and end 41 give 29 packages.
        int end = rig.index;
        monitor.stopFactoryModeCatchData();
        assertTrue(rig.until(() -> rig.saw("save true factory.bin 0"), 3000));
        assertArrayEquals(Arrays.copyOfRange(sent, (start + 1) * 256, (end + 1) * 256), MonitorRig.bin("factory"));
    }

    @Test
    public void factoryCaptureKeepsALateFrameInPlaceOnBothMonitors() throws Exception {
        // Covers both the 8-argument monitor and the 9-argument one with filters off.
        for (Boolean filter : new Boolean[]{null, false}) {
            rig.close();
            rig = new MonitorRig();
            InteractMonitorData monitor = rig.monitor(true, filter);
            monitor.startSearch();
            ByteArrayOutputStream sent = new ByteArrayOutputStream();
            // frame 15 comes late, as a resent one does
            for (int seq = 0; seq < 30; seq++) {
                if (seq == 10) monitor.startFactoryModeCatchData("late");
                // Frames 15 and 16 arrive swapped, in the order 14, 16, 15, 17.
                MonitorRig.post(2, seq == 15 ? 16 : seq == 16 ? 15 : seq, 0, MonitorRig.RAMP);
                // The expected bytes are built in sequence order, so the save must place each
                // frame by its sequence number, not by arrival.
                if (seq >= 10) sent.write(MonitorRig.frame(2, seq, 0, MonitorRig.RAMP), 6, 256);
            }
            // Stopping right after frame 29 still saves all 20 packages, 10 through 29.
            monitor.stopFactoryModeCatchData();
            assertTrue(rig.until(() -> rig.saw("save true late.bin 0"), 3000));
            assertArrayEquals(sent.toByteArray(), MonitorRig.bin("late"));
        }
    }

    @Test
    public void tutelageModeTakesThePackagesWhileOn() throws Exception {
        InteractMonitorData monitor = live(true);
        monitor.startTuelageMode();
        rig.push(2, 0, 12);
        assertTrue(rig.until(() -> rig.index >= 9, 3000));
        monitor.endTulageMode();
        rig.push(2, 12, 20);
        assertTrue(rig.until(() -> rig.index >= 17, 3000));
        // The file name is the prefix, the MAC without its colons and an underscore; the listing
        // finds it whatever follows.
        File[] files = new File(AppBluetoothMsg.mEcgWorkDirectory).listFiles((d, n) -> n.startsWith("tutelage_001583" + "3A5C01_"));
        byte[] taken = Files.readAllBytes(files[0].toPath());
        // packages 1 to 9, 12 leads of 16 samples, unfiltered; frame 1, sample 0: I, II, III, aVR, aVL, aVF, V1..V6
        assertEquals(9 * 12 * 16 * 2, taken.length);
        short[] first = new short[12];
        // Each sample is stored as 12 consecutive little-endian shorts, one per lead, so lead r of
        // sample 0 sits at bytes 2r and 2r+1.
        for (int r = 0; r < 12; r++) first[r] = (short) MonitorRig.at(Arrays.copyOfRange(taken, 2 * r, 2 * r + 2), 0, 0);
        // Package 0 is not in the file, so the first sample is global sample 16, whose channel c
        // holds 128 + c under RAMP; III is II − I = 129 − 128 = 1.
        assertArrayEquals(new short[]{128, 129, 1, -128, 64, 65, 130, 131, 132, 133, 134, 135}, first);
    }

    @Test
    public void send24HoursCmdWritesTheHolterCommandAndReportsTheResult() throws Exception {
        rig.attach();
        InteractMonitorData monitor = rig.monitor(true, false);
        monitor.startSearch();
        // the caller sends it once connected, before the version reply (read 300 ms later) stalls the link
        for (long end = System.currentTimeMillis() + 5000; !rig.saw("connected") && System.currentTimeMillis() < end; Thread.sleep(2)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2));
        }
        // The byte arguments fill bytes 15 to 24 of the command.
        monitor.send24HoursCmdToDevice(new PersonInfoFor24Hours("Li", (byte) 90, (byte) 5, (byte) 6, (byte) 1,
                (byte) 24, (byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 5));
        // the end command at 400 ms, the holter command 400 ms later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertTrue(rig.until(() -> rig.saw("holter true"), 3000));
        byte[] expected = {(byte) 0xAA, 0x55, 7, 0x16, 0x11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 90, 5, 6, 1, 24, 1, 2, 3, 4, 5, 0, 1, 0, (byte) 0xCB};
        // Byte 27 is the XOR of bytes 5 to 26, computed here rather than written out.
        for (int i = 5; i < 27; i++) expected[27] ^= expected[i];
        byte[] holter = null;
        // Keeps the last command with type byte 7.
        for (byte[] c : rig.recorder.commands()) if (c[2] == 7) holter = c;
        assertArrayEquals(expected, holter);
        // the version check a caller makes first: 2.14 and later take the command
        assertTrue(InteractMonitorData.judgeCurrentDeviceSupportHolter("AA 55 86 0F 89 00 01 00 00 02 0E CB"));
        assertFalse(InteractMonitorData.judgeCurrentDeviceSupportHolter("AA 55 86 0F 89 00 01 00 00 01 0E CB"));
    }

    @Test
    public void heartRateCallbacksAndAlarmAtMostOncePerMinute() {
        ECGGlobalSettings.setCalEcgHR("0");
        InteractMonitorData monitor = rig.monitor(true, false);
        List<String> heard = new ArrayList<>();
        // Callbacks are collected in order, so the count of alarms can be checked.
        monitor.setCDownTimeCallback(new CDownTimeCallback() {
            public void onHeartRate(int rate) { heard.add("rate " + rate); }

            public void onAlarm(int type) { heard.add("alarm " + type); }
        });
        monitor.startSearch();
        // 150 beats a minute: a 1 mV spike every 200 samples, for 8 s
        for (int seq = 0; seq < 250; seq++) MonitorRig.post(2, seq, 0, (s, c) -> Math.max(0, 400 - 80 * Math.abs(s % 200 - 5)));
        // The rate reaches both this callback and the monitor's own heartRateChangeCallBack.
        assertTrue(heard.contains("rate 150"));
        assertTrue(rig.saw("rate 150"));
        // Exactly one alarm, of type 2, in 8 s at this rate.
        assertEquals(1, heard.stream().filter(h -> h.startsWith("alarm")).count());
        assertEquals("alarm 2", heard.stream().filter(h -> h.startsWith("alarm")).findFirst().get());
    }

    @Test
    public void voiceToolsSpeaks() {
        VoiceTools voice = new VoiceTools(rig.host);
        voice.initSpeech();
        // Calls the init listener by hand with status 0, which is TextToSpeech.SUCCESS.
        shadowOf(voice.textToSpeech).getOnInitListener().onInit(0);
        voice.speakText("请保持安静");
        assertEquals("请保持安静", shadowOf(voice.textToSpeech).getLastSpokenText());
        // A successful init sets the speech language to Locale.CHINA.
        assertEquals(Locale.CHINA, shadowOf(voice.textToSpeech).getCurrentLanguage());
    }

    /**
     * Returns a new array holding a, then b.
     */
    static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }
}
