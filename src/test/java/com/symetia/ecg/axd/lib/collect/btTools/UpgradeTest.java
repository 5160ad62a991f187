/*
 * Runs the acquisition screen against a recorder and the cloud server to cover firmware checks,
 * upgrades and drop-out feedback. open serves a data directory, attaches the recorder, caches a
 * one-device list and starts CollectActivity, then keeps the global receiver for direct calls.
 * Where the receiver drops replies, the tests set its fields and post its handler messages
 * themselves. They also play the recorder's side of the transfer through the socket's input feeder
 * and check each 133-byte block written. Server replies are checked separately through
 * ServerUpdateCallback.compare.
 */
package com.symetia.ecg.axd.lib.collect.btTools;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.rennevex.knxaem.interact.CollectActivity;
import com.rennevex.knxaem.tools.FileUtil;
import com.symetia.ecg.axd.lib.R;
import com.symetia.ecg.axd.lib.settings.AppSettings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import standin.CloudServer;
import standin.EcgRecorder;
import standin.KioskRun;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    /**
     * In these tests, M1 gets no upgrade dialog and M2 is offered 2.6.
     */
    static final String DATA = "stubs/servers/data", M1 = "00:15:83:3A:5C:01", M2 = "00:15:83:3A:5C:02";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    CloudServer cloud;
    EcgRecorder rec = new EcgRecorder();
    KioskRun run = new KioskRun(s -> { });
    ReceiveDataFromDevice rdd;

    // the kiosk with ribbon `mac` bound opens the acquisition screen
    void open(File data, String mac) throws Exception {
        cloud = new CloudServer(0, data);
        cloud.start();
        AppSettings.setCloudBase(cloud.getBaseUrl());
        rec.attach(mac);
        // The cached list holds the one device with this mac.
        FileUtil.setCache("[{\"sn\":\"X\",\"mac\":\"" + mac + "\",\"size\":\"1\"}]",
                RuntimeEnvironment.getApplication(), "MyDevice.txt", Context.MODE_PRIVATE);
        run.start(CollectActivity.class, new Intent().putExtra("app_user_id", "M1"));
        // Kept so tests can read and set the receiver's fields directly.
        rdd = AppBluetoothMsg.g_receiveDataFromDevice;
    }

    @After
    public void tearDown() throws Exception {
        run.finishAll();
        rec.detach();
        cloud.stop();
        // The download lands in the shared work directory; deleting it makes the next test
        // download afresh.
        new File(AppBluetoothMsg.mEcgWorkDirectory, "ECG-2.6.bin").delete();
        AppBluetoothMsg.g_receiveDataFromDevice = null;
    }

    /**
     * CRC-16 with polynomial 0x1021, start value 0, most significant bit first, over n bytes from
     * from.
     */
    static int crc(byte[] b, int from, int n) {
        int c = 0;
        for (int i = from; i < from + n; i++) {
            c ^= (b[i] & 0xFF) << 8;
            for (int k = 0; k < 8; k++) c = (c & 0x8000) != 0 ? c << 1 ^ 0x1021 : c << 1;
        }
        return c & 0xFFFF;
    }

    long versionQueries() {
        // Type byte 6 marks a version query.
        return rec.commands().stream().filter(c -> c[2] == 6).count();
    }

    @Test
    public void offeredUpgradeDownloadsWritesBlocksAndReconnects() throws Exception {
        open(new File(DATA), M2);
        assertTrue(run.until(() -> run.saw("dialog: 心电记录仪有新版本2.6（当前版本0.0），是否升级？\nSteadier lead-off detection | 暂不升级 | 升级"), 8000));
        // answer as a user would, after the recorder's version reply was read (and dropped at RDD:1733):
        // read in upgrade mode it would end the link at RDD:1310
        assertTrue(run.until(() -> rdd.mBTOutputStream == null, 3000));
        ShadowDialog.getLatestDialog().findViewById(R.id.wr_dialog_yes).performClick();
        assertTrue(run.until(() -> run.saw("dialog: 升级文件准备完毕，升级中"), 8000));
        assertTrue(run.saw("dialog: 正在下载升级文件"));
        byte[] fw = Files.readAllBytes(Path.of(DATA, "ECG-2.6.bin"));
        assertArrayEquals(fw, Files.readAllBytes(Path.of(AppBluetoothMsg.mEcgWorkDirectory, "ECG-2.6.bin")));

        // The real flow stops here: RDD:1733 aborts the version reply (mDeviceVersionFlag stays 0, the output is closed),
        // so UpgradeThread wrote no start command. Set what the version parse would have set, and play the boot
        // loader's one-byte 'C' and ACKs ourselves, as its 8-byte replies are dropped at RDD:1310.
        rdd.mDeviceVersionFlag = 2;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        rdd.mBTOutputStream = out;
        // a bin file that is gone sends no start command
        rdd.mBinFileAbsolutePath = "gone.bin";
        rdd.sendUpgradeDeviceVersionCmdToDevice();
        assertEquals(0, out.size());
        rdd.mBinFileAbsolutePath = "ECG-2.6.bin";
        rdd.sendUpgradeDeviceVersionCmdToDevice();
        int c = crc(fw, 0, fw.length);
        // The start command puts the whole file's CRC in bytes 5 and 6 and its length in bytes 9
        // and 10, high byte first.
        byte[] start = {(byte) 0xAA, 0x55, 11, 8, 3, (byte) (c >> 8), (byte) c, 0, 0, (byte) (fw.length >> 8), (byte) fw.length, 2, 12, 0, (byte) 0xCB};
        // Byte 13 is the XOR of bytes 5 to 12.
        for (int i = 5; i < 13; i++) start[13] ^= start[i];
        assertArrayEquals(start, out.toByteArray());
        OutputStream dev = shadowOf(rdd.bluetoothSocket).getInputStreamFeeder();
        // 128-byte blocks, rounded up: a 300-byte file gives 3, the last holding 44 bytes and 84
        // bytes of padding.
        int blocks = (fw.length + 127) / 128;
        for (int n = 1; n <= blocks; n++) {
            // 'C' asks for block 1, and each 0x06 ACK asks for the next block.
            dev.write(n == 1 ? 'C' : 0x06);
            // 15 bytes of start command plus 133 per block.
            final int size = 15 + 133 * n;
            assertTrue(run.until(() -> out.size() >= size, 3000));
            byte[] e = new byte[133];
            // Each block is 1, the block number, its complement, 128 data bytes padded with 0x1A,
            // then the data's CRC, high byte first.
            e[0] = 1;
            e[1] = (byte) n;
            e[2] = (byte) ~n;
            Arrays.fill(e, 3, 131, (byte) 0x1A);
            System.arraycopy(fw, 128 * (n - 1), e, 3, Math.min(128, fw.length - 128 * (n - 1)));
            c = crc(e, 3, 128);
            e[131] = (byte) (c >> 8);
            e[132] = (byte) c;
            assertArrayEquals(e, Arrays.copyOfRange(out.toByteArray(), size - 133, size));
        }
        // The final ACK must add no bytes, checked after 400 ms.
        dev.write(0x06);
        run.run(400);
        assertEquals(15 + 133 * blocks, out.size());
        // the recorder's 8 x 'S' success reply is dropped at RDD:1310: post what it would have posted
        rdd.mHandlerEvent.sendEmptyMessage(168);
        assertTrue(run.until(() -> run.saw("dialog: 升级完毕，需要重新连接设备，正在断开!"), 3000));
        // After the success message, the receiver writes this AT command to the recorder.
        assertTrue(out.toString("ISO-8859-1").contains("AT+RANDOMADDR=1\r"));
        // Reconnection shows up as a second version query.
        assertTrue(run.until(() -> versionQueries() == 2, 8000));
    }

    @Test
    public void forcedUpgradeCountsDownThenDownloads() throws Exception {
        File d = tmp.newFolder();
        for (File f : new File(DATA).listFiles()) Files.copy(f.toPath(), new File(d, f.getName()).toPath());
        Path p = d.toPath().resolve("firmware.properties");
        // force=1 turns the offer into a forced upgrade.
        Files.writeString(p, Files.readString(p).replace("force=0", "force=1"));
        open(d, M2);
        assertTrue(run.until(() -> run.saw("dialog: 心电记录仪版本0.0需要升级后使用"), 8000));
        assertTrue(run.until(() -> rdd.mBTOutputStream == null, 3000));
        // The forced dialog cannot be cancelled and hides its decline button.
        assertFalse(shadowOf(rdd.mForceUpgradeDialog).isCancelable());
        assertEquals(View.GONE, rdd.mForceUpgradeDialog.findViewById(R.id.wr_dialog_no).getVisibility());
        TextView yes = rdd.mForceUpgradeDialog.findViewById(R.id.wr_dialog_yes);
        // The countdown starts at 10; it may already show 9 if a second has passed.
        assertTrue(yes.getText().toString().matches("立即升级\\((10|9)\\)"));
        // 11 s runs the countdown out, which starts the download without a click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(run.until(() -> run.saw("dialog: 升级文件准备完毕"), 8000));
        assertTrue(run.saw("dialog: 正在下载升级文件"));
    }

    @Test
    public void sameVersionGoesOnAndVersionComparison() throws Exception {
        open(new File(DATA), M1);
        assertTrue(run.until(() -> ShadowLog.getLogsForTag("ReceiveDataFromDevice").stream()
                .anyMatch(l -> l.msg.equals("device version check by " + M1 + ":0")), 5000));
        run.run(300);
        // No dialog appears within 300 ms of the check.
        assertFalse(run.saw("dialog:"));
        assertEquals(1, versionQueries());
        // compare returns 1 for an optional newer version, 2 for a forced one, 0 when there is
        // nothing newer, and 4 for an error or unreadable reply.
        ServerUpdateCallback cb = new ServerUpdateCallback(rdd, M1, 2.14f);
        String up = "{\"code\":0,\"data\":{\"version\":\"2.6\",\"url\":\"u\",\"force\":%d,\"details\":\"d\"}}";
        // As floats, 2.6 is above 2.14, so it is offered.
        assertEquals(1, cb.compare(String.format(up, 0)));
        assertEquals(2, cb.compare(String.format(up, 1)));
        assertEquals(0, new ServerUpdateCallback(rdd, M1, 2.6f).compare(String.format(up, 0)));
        assertEquals(1, new ServerUpdateCallback(rdd, M1, 0f).compare(String.format(up, 0)));
        assertEquals(0, cb.compare("{\"code\":0,\"msg\":\"已是最新版本\"}"));
        assertEquals(4, cb.compare("{\"code\":1,\"msg\":\"缺少mac_addr\"}"));
        // An error reply's msg is stored in details.
        assertEquals("缺少mac_addr", cb.details);
        assertEquals(4, cb.compare("<html>"));
    }

    @Test
    public void dropOutPostsFeedback() throws Exception {
        open(new File(DATA), M1);
        assertTrue(run.until(() -> run.saw("toast: 连接成功"), 5000));
        // another device dropping out posts nothing
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(M2)));
        rec.dropOut();
        assertTrue(run.until(() -> !cloud.getFeedback().isEmpty(), 5000));
        // Waits a little longer to be sure no second feedback follows.
        run.run(300);
        assertEquals(1, cloud.getFeedback().size());
        Map<String, String> f = cloud.getFeedback().get(0);
        assertEquals("4", f.get("feedback_type"));
        assertEquals("7", f.get("app_type"));
        assertEquals("1.5.1", f.get("app_version"));
        assertEquals("2", f.get("terminal_os"));
        assertEquals("3g", f.get("network_type")); // Robolectric's default network is a mobile 2G/3G link
        // content is a JSON string of its own.
        JSONObject c = new JSONObject(f.get("content"));
        assertEquals(M1, c.getString("device_mac"));
        assertEquals("0", c.getString("user_id"));
        assertEquals(BluetoothDevice.ACTION_ACL_DISCONNECTED, c.getString("body"));
    }
}
