/*
 * Builds what the library tests share: a screen for the monitor to inflate, an InteractMonitorData
 * subclass that logs each callback as a string, and recorder frames of versions 2, 3 and 4 with
 * known samples. Frames reach the monitor two ways. push hands the whole frame to the receiver's
 * dealReceiveData, as Bluetooth bytes would arrive. post wraps it in the parsed package class and
 * sends it to the static real-time handler, then idles the main looper so it is handled before
 * post returns. Tests read results through calls, index, bin, at and wave, and close resets the
 * static state so the next rig starts clean.
 */
package com.symetia.ecg.axd.lib.collect.btTools;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.rennevex.knxaem.R;
import com.symetia.ecg.axd.lib.collect.bean.CompletePackageData2;
import com.symetia.ecg.axd.lib.collect.bean.CompletePackageData250Hz2;
import com.symetia.ecg.axd.lib.collect.bean.CompletePackageOffestData2;
import com.symetia.ecg.axd.lib.collect.controls.Cardiograph12View1;
import com.symetia.ecg.axd.lib.settings.AppSettings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntBinaryOperator;

import standin.CloudServer;
import standin.EcgRecorder;
import standin.KioskRun;

import static org.robolectric.Shadows.shadowOf;

/** Shared set-up of the library tests: a caller's screen and monitor, the recorder, its frames. */
public class MonitorRig {
    /**
     * The MAC the monitor is given and the recorder attaches at.
     */
    public static final String MAC = "00:15:83:3A:5C:01";
    /** Sample s, channel c of the frames: distinct values, 8 apart from one sample to the next. */
    public static final IntBinaryOperator RAMP = (s, c) -> s * 8 + c;

    /** The caller's screen: its layout holds the views the monitor looks up by id. */
    public static class Host extends Activity {
        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            // This layout holds the views the monitor constructors take by id.
            setContentView(R.layout.activity_collect);
        }
    }

    public final KioskRun run = new KioskRun(s -> { });
    public final Activity host = run.start(Host.class, new Intent());
    /** What the monitor's callbacks received, in order. */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /**
     * The latest package index from totalPackageIndex, −1 before any; volatile so polling through
     * until sees each update.
     */
    public volatile int index = -1;
    /**
     * Runs inside connectedRemoteDevice, letting a test act at the moment of connection, before
     * later replies are read.
     */
    public Runnable onConnected = () -> { };
    public InteractMonitorData monitor;
    public EcgRecorder recorder;
    CloudServer cloud;

    /** The monitor as a caller builds it; filter null takes the 8-argument constructor, else the software filters are on or off. */
    public InteractMonitorData monitor(boolean real, Boolean filter) {
        List<String> macs = new ArrayList<>(Collections.singletonList(MAC));
        // Kept so rd and close can reach it.
        monitor = filter == null ? new Monitor(real, macs) : new Monitor(real, macs, filter);
        return monitor;
    }

    class Monitor extends InteractMonitorData {
        Monitor(boolean real, List<String> macs) {
            super(host, R.id.rl_disgest_view, real, R.id.rootview, 1, "cc1612", macs, R.id.knx_img_loading);
        }

        Monitor(boolean real, List<String> macs, boolean filter) {
            // the 9th argument turns the software filters off
            super(host, R.id.rl_disgest_view, real, R.id.rootview, 1, "cc1612", macs, R.id.knx_img_loading, !filter);
        }

        public void binFileIsAlreadySave(boolean ok, String name, String path, int type) {
            // Logged as "save <ok> <name> <type>"; tests wait on these exact strings.
            calls.add("save " + ok + " " + name + " " + type);
        }

        public void bluetoothOff() { calls.add("off"); }

        public void bluetoothOffing() { calls.add("offing"); }

        public void bluetoothOn() { calls.add("on"); }

        public void bluetoothOning() { calls.add("oning"); }

        public void connectedRemoteDevice() {
            calls.add("connected");
            onConnected.run();
        }

        public void connectedSuccess() { calls.add("success"); }

        public void disconnectedRemoteDevice() { calls.add("disconnected"); }

        public void discoveryFinish(int i) { calls.add("discovery " + i); }

        public void getVersionFailed() { calls.add("version failed"); }

        public void heartRateChangeCallBack(int rate) { calls.add("rate " + rate); }

        /**
         * Deliberately not logged.
         */
        public void refreshExtraLeftTime(int left) { }

        public void refreshPower_LeadFall(int power, int[] leads) { calls.add("power " + power + " " + java.util.Arrays.toString(leads)); }

        public void sendHolterCmdResult(boolean ok) { calls.add("holter " + ok); }

        /**
         * Only the latest index is kept.
         */
        public void totalPackageIndex(int i) { index = i; }
    }

    public boolean saw(String call) {
        // Matches whole entries exactly.
        return calls.contains(call);
    }

    public boolean until(BooleanSupplier done, long ms) {
        return run.until(done, ms);
    }

    /** The stand-in recorder, attached, and the library's cloud it asks about firmware. */
    public void attach() throws Exception {
        // The server serves files from the data directory, and AppSettings points the library at
        // its address.
        cloud = new CloudServer(0, new File("stubs/servers/data"));
        cloud.start();
        AppSettings.setCloudBase(cloud.getBaseUrl());
        recorder = new EcgRecorder();
        recorder.attach(MAC);
    }

    public ReceiveDataFromDevice rd() {
        // The receiver the monitor reads recorder data through.
        return InteractMonitorData.getDeviceBridge(monitor);
    }

    /** Hands the read thread's reader the collect-info reply (data type, sampling rate) of a recorder. */
    public void collectInfo(int type, int rate) {
        // Byte 5 is type XOR rate, followed by type and rate. In the tests, type 0 with rate 1
        // gives version 2, type 0 with rate 2 gives version 4, and type 1 gives version 3.
        rd().readDeviceCollectInfoCmdToDevice(new ByteArrayInputStream(new byte[]{(byte) 0xAA, 0x55, (byte) 0x81, 2,
                (byte) 0x83, (byte) (type ^ rate), (byte) type, (byte) rate, (byte) 0xCB}));
    }

    /** Recorder frame: v 2 (266 bytes and a pad byte), 3 (266 bytes, length 258) or 4 (138 bytes, 250 Hz). */
    public static byte[] frame(int v, int seq, int leadsOff, IntBinaryOperator wave) {
        // n is the samples per frame. For v2, end = 6 + 256 = 262 and the frame is 267 bytes; for
        // v4, end = 134 and the frame is 138 bytes.
        int n = v == 4 ? 8 : 16, end = 6 + n * 16;
        byte[] f = new byte[end + 4 + (v == 2 ? 1 : 0)];
        f[0] = (byte) 0xAA;
        f[1] = 0x58;
        // The sequence is cut to one byte, so frame 256 carries 0 again.
        f[2] = (byte) seq;
        f[3] = (byte) (v == 3 ? 1 : 0);
        f[4] = (byte) (v == 3 ? 2 : 16);
        // Byte 5 is the XOR of bytes 2 to 4.
        f[5] = (byte) (f[2] ^ f[3] ^ f[4]);
        for (int s = 0; s < n * 8; s++) {
            // The sample index (seq & 255) × n + s/8 repeats after 256 frames, just as the
            // sequence byte does; s % 8 is the channel.
            int x = wave.applyAsInt((seq & 255) * n + s / 8, s % 8);
            // Stored little-endian, low byte first.
            f[6 + 2 * s] = (byte) x;
            f[7 + 2 * s] = (byte) (x >> 8);
        }
        // Leads-off bits, one per channel, followed by power 3.
        f[end] = (byte) leadsOff;
        f[end + 1] = 3;
        // The checksum is the XOR of the sample, leads-off and power bytes.
        for (int i = 6; i < end + 2; i++) f[end + 2] ^= f[i];
        f[end + 3] = (byte) 0xCB;
        return f;
    }

    /** Frames from..to-1 of version v as the recorder's bytes reach the receiver; returns their samples. */
    public byte[] push(int v, int from, int to) {
        ByteArrayOutputStream samples = new ByteArrayOutputStream();
        for (int seq = from; seq < to; seq++) {
            byte[] f = frame(v, seq, 0, RAMP);
            rd().dealReceiveData(f, f.length);
            // Returns only the sample bytes, in sequence order, to compare with saved bin files.
            samples.write(f, 6, v == 4 ? 128 : 256);
        }
        return samples.toByteArray();
    }

    /** A frame of version v as its parser posts it to the handler (version set as the blocked version parse would). */
    public static byte[] post(int v, int seq, int leadsOff, IntBinaryOperator wave) {
        byte[] f = frame(v, seq, leadsOff, wave);
        AppBluetoothMsg.g_remoteDeviceVersion = v;
        // Message 613 carries a version 2 package cut to 266 bytes, dropping the pad byte; 615
        // carries version 3 or 4.
        InteractMonitorData.mHandlerDigestRealTime.obtainMessage(v == 2 ? 613 : 615, v == 2 ? new CompletePackageData2(Arrays.copyOf(f, 266))
                : v == 3 ? new CompletePackageOffestData2(f) : new CompletePackageData250Hz2(f)).sendToTarget();
        // Runs the handler now, so the package has been processed when post returns.
        shadowOf(Looper.getMainLooper()).idle();
        return f;
    }

    public static byte[] bin(String prefix) throws Exception {
        return Files.readAllBytes(new File(AppBluetoothMsg.mEcgWorkDirectory, prefix + ".bin").toPath());
    }

    /** Sample s, channel c of a bin file. */
    public static int at(byte[] bin, int s, int c) {
        // Each sample row is 16 bytes, 8 channels × 2; the bytes are joined little-endian and cast
        // to short to keep the sign.
        return (short) (bin[16 * s + 2 * c] & 0xFF | bin[16 * s + 2 * c + 1] << 8);
    }

    /** The samples of lead row r on the waveform view. */
    public static short[] wave(int r) throws Exception {
        // mBuffer is private, so reflection reads the static view's per-row sample buffer.
        Field f = Cardiograph12View1.class.getDeclaredField("mBuffer");
        f.setAccessible(true);
        return ((short[][]) f.get(InteractMonitorData.mCardiograph12View))[r];
    }

    public void close() throws Exception {
        if (monitor != null) monitor.destroyAction();
        run.finishAll();
        if (recorder != null) recorder.detach();
        if (cloud != null) cloud.stop();
        // These are static, set by version parsing or by post, and would otherwise carry into the
        // next test.
        AppBluetoothMsg.g_remoteDeviceVersion = 0;
        AppBluetoothMsg.g_remoteDeviceVersionrate = 0;
    }
}
