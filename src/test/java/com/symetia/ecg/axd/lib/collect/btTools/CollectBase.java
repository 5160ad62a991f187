/*
 * Base class for the acquisition tests. Before each test it starts a KioskServer and a CloudServer
 * on the data under stubs/servers/data, points Urls and AppSettings at them, caches a device list
 * in MyDevice.txt that binds one serial number to MAC, and attaches the recorder at that MAC.
 * collect() opens CollectActivity and waits for the connection; after that, feed() hands frames
 * built by frame() to the monitor's handler while samples keeps their data bytes. tearDown closes
 * everything and clears the static fields the connection leaves set, so each test starts
 * unconnected.
 */
package com.symetia.ecg.axd.lib.collect.btTools;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.rennevex.knxaem.interact.CollectActivity;
import com.rennevex.knxaem.tools.FileUtil;
import com.rennevex.knxaem.tools.Urls;
import com.symetia.ecg.axd.lib.collect.bean.CompletePackageData2;
import com.symetia.ecg.axd.lib.settings.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;

import standin.CloudServer;
import standin.EcgRecorder;
import standin.KioskRun;
import standin.KioskServer;

/** Servers, the bound ribbon's recorder and the kiosk screen for the acquisition tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class CollectBase {
    protected static final String MAC = "00:15:83:3A:5C:01";
    protected KioskServer backend;
    protected CloudServer cloud;
    protected final EcgRecorder recorder = new EcgRecorder();
    protected final KioskRun kiosk = new KioskRun(s -> { });
    /** Data bytes (6..261) of every frame fed, in order. */
    protected final ByteArrayOutputStream samples = new ByteArrayOutputStream();

    @Before
    public void setUp() throws Exception {
        File data = new File("stubs/servers/data");
        backend = new KioskServer(0, 0, data);
        cloud = new CloudServer(0, data);
        backend.start();
        cloud.start();
        Urls.setBase(backend.getBaseUrl());
        AppSettings.setCloudBase(cloud.getBaseUrl());
        // The cached list ties serial KNX2A0001 to MAC, the address the recorder attaches at just
        // below.
        FileUtil.setCache("[{\"sn\":\"KNX2A0001\",\"mac\":\"" + MAC + "\",\"size\":\"1\"}]",
                RuntimeEnvironment.getApplication(), "MyDevice.txt", Context.MODE_PRIVATE);
        recorder.attach(MAC);
    }

    @After
    public void tearDown() throws Exception {
        // Activities finish before the recorder and servers go away.
        kiosk.finishAll();
        recorder.detach();
        backend.stop();
        cloud.stop();
        // These statics outlive a test, so they are reset for the next one.
        AppBluetoothMsg.g_remoteDeviceVersion = 0;
        InteractMonitorData.mHandlerDigestRealTime = null;
        AppBluetoothMsg.g_receiveDataFromDevice = null;
    }

    /** Opens CollectActivity as MainActivity does and waits until the recorder is connected. */
    protected CollectActivity collect(String member) {
        Intent intent = new Intent();
        // Without a member the extra is left out.
        if (member != null) intent.putExtra("app_user_id", member);
        // Fails with an AssertionError listing the kiosk events unless, within 5000 ms, the
        // connection toast, a first command to the recorder and the cleared output stream have all
        // been seen.
        CollectActivity a = kiosk.start(CollectActivity.class, intent);
        // connected, the version query has gone out and its reply has reached the stop at ReceiveDataFromDevice.java:1733
        if (!kiosk.until(() -> kiosk.saw("连接成功") && !recorder.commands().isEmpty()
                && AppBluetoothMsg.g_receiveDataFromDevice.mBTOutputStream == null, 5000)) throw new AssertionError(kiosk.events.toString());
        return a;
    }

    /** A version-2 frame (266 bytes) whose samples are a function of value. */
    protected static byte[] frame(int seq, int leadsOff, int battery, int value) {
        byte[] f = new byte[266];
        f[0] = (byte) 0xAA;
        f[1] = 0x58;
        // seq is cut to one byte, so seq 300 is stored as 44; byte 5 holds that byte XOR 0x10.
        f[2] = (byte) seq;
        f[4] = 0x10;
        f[5] = (byte) (seq ^ 0x10);
        for (int i = 0; i < 128; i++) {
            // Sample i holds value*7 + i*3 as two bytes, low byte first: value 2 and i 100 give
            // 314, stored as 0x3A then 0x01.
            f[6 + 2 * i] = (byte) (value * 7 + i * 3);
            f[7 + 2 * i] = (byte) ((value * 7 + i * 3) >> 8);
        }
        f[262] = (byte) leadsOff;
        f[263] = (byte) battery;
        // The XOR at byte 264 also covers the leads-off and battery bytes 262 and 263, so it is
        // computed after they are set.
        for (int i = 6; i < 264; i++) f[264] ^= f[i];
        f[265] = (byte) 0xCB;
        return f;
    }

    /** Hands n frames, numbered on from seq, to the monitor as the frame parser does (msg 613). */
    protected int feed(int seq, int n, int leadsOff, int battery) {
        for (int k = 0; k < n; k++, seq++) {
            // The sequence number doubles as the sample value, so every frame carries different
            // data.
            byte[] f = frame(seq, leadsOff, battery, seq);
            // Records the 256 data bytes, 6 to 261, before the frame is sent.
            samples.write(f, 6, 256);
            // Needs InteractMonitorData.mHandlerDigestRealTime to be set; tearDown clears it, and
            // while it is null this throws NullPointerException.
            InteractMonitorData.mHandlerDigestRealTime.obtainMessage(613, new CompletePackageData2(f)).sendToTarget();
        }
        // One idle after all n are queued lets the handler take the frames in the order they were
        // sent.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the number after the last frame fed, so successive calls continue the sequence.
        return seq;
    }
}
