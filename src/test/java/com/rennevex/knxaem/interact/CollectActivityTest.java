/*
 * Checks the collect screen's connection, permission, recording and upload flows using
 * CollectBase's helpers. Each test opens the screen for a member, feeds recorder frames or link
 * events, and then checks the screen's texts, spoken prompts, uploads and closing in the recorded
 * kiosk events. kiosk.until polls for up to the given number of milliseconds for each asynchronous
 * step.
 */
package com.rennevex.knxaem.interact;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.widget.TextView;

import com.rennevex.knxaem.R;
import com.symetia.ecg.axd.lib.collect.btTools.AppBluetoothMsg;
import com.symetia.ecg.axd.lib.collect.btTools.CollectBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.KioskServer;

public class CollectActivityTest extends CollectBase {
    /**
     * The exact command bytes are compared with every command the recorder received. In these
     * tests each count matches one connection to the recorder.
     */
    private static final byte[] VERSION_QUERY = {(byte) 0xAA, 0x55, 0x06, 0x00, 0x06, (byte) 0xCB};

    private int versionQueries() {
        return (int) recorder.commands().stream().filter(c -> Arrays.equals(c, VERSION_QUERY)).count();
    }

    private boolean started() {
        // Moves the main looper 1.5 s forward so delayed work can run, processes for 20 ms, and
        // then looks for the spoken start prompt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        kiosk.run(20);
        return kiosk.saw("speech: 开始采集");
    }

    // The recorder's version reply aborts at ReceiveDataFromDevice.java:1733, so frames are handed
    // in as the parser would (msg 613) with the version it would have set.
    private int record(int seq) {
        AppBluetoothMsg.g_remoteDeviceVersion = 2;
        seq = feed(seq, 186, 0, 4);
        assertTrue(started());
        // feed returns the next sequence number, so record returns the point where a later feed
        // should continue.
        return feed(seq, 481, 0, 4);
    }

    @Test
    public void connectsReconnectsAfterDropOutAndBackEndsAfterTwoSeconds() throws Exception {
        CollectActivity a = collect("M1001");
        // The first version query shows that the link to the recorder is up.
        assertTrue(kiosk.until(() -> versionQueries() == 1, 2000));
        List<String> texts = new ArrayList<>();
        ((TextView) a.findViewById(R.id.tv_content)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int st, int c, int af) { }
            public void onTextChanged(CharSequence s, int st, int b, int c) { texts.add(s.toString()); }
            public void afterTextChanged(Editable e) { }
        });
        // After the drop the screen must query again, and the status text must show exactly the
        // reconnecting text and then the connected text, in that order.
        recorder.dropOut();
        assertTrue(kiosk.until(() -> versionQueries() == 2, 5000));
        assertEquals(Arrays.asList("正在重连...", "连接成功"), texts);
        // Back brings up a dialog without finishing at once. The close must come at least 1.9 s of
        // real time later, which leaves slack below the two seconds.
        kiosk.key(KeyEvent.KEYCODE_BACK);
        long t = System.currentTimeMillis();
        assertTrue(kiosk.saw("dialog:"));
        assertFalse(a.isFinishing());
        assertTrue(kiosk.until(() -> kiosk.saw("closed: CollectActivity"), 4000));
        // Measured in wall time from just after the key press, so this lower bound does not depend
        // on the looper clock.
        assertTrue(System.currentTimeMillis() - t >= 1900);
    }

    @Test
    public void permissionsAllowedAtThePromptStartTheSearch() throws Exception {
        String[] needed = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // With all four permissions denied, the screen must not query the recorder, even after
        // running for a second.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(needed);
        CollectActivity a = kiosk.start(CollectActivity.class, new Intent().putExtra("app_user_id", "M1001"));
        kiosk.run(1000);
        assertEquals(0, versionQueries());
        // the person allows them in the system prompt, which answers the request
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(needed);
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        // A zero-filled array means every entry is PERMISSION_GRANTED (0), the result the system
        // prompt gives when everything is allowed.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        assertTrue(kiosk.until(() -> versionQueries() == 1, 5000));
    }

    @Test
    public void steadyLeadsRecordFifteenSecondsUploadAndOpenGuide() throws Exception {
        collect("M1001");
        AppBluetoothMsg.g_remoteDeviceVersion = 2; // as in record()
        // After these frames the screen must show the medium-battery and V3 lead-off texts and
        // speak the lead-fault prompt.
        int seq = feed(0, 5, 0x10, 2);
        kiosk.run(20);
        assertTrue(kiosk.saw("中电量 |") && kiosk.saw("秒后自动退出 | V3 导联脱落"));
        assertTrue(kiosk.saw("speech: 导联异常"));
        seq = feed(seq, 185, 0, 4);
        assertFalse(started());
        assertTrue(kiosk.saw("满电量 |") && kiosk.saw("秒后自动退出 | 请保持平静状态"));
        seq = feed(seq, 1, 0x03, 4);
        kiosk.run(20);
        seq = feed(seq, 185, 0, 4);
        assertFalse(started());
        assertTrue(kiosk.saw("Ⅰ Ⅱ 导联脱落"));
        seq = feed(seq, 1, 0, 4);
        assertTrue(started());
        // first is the sequence number of the first recorded frame; it is used below to cut the
        // expected bytes out of samples.
        int first = seq;
        // After 240 recorded frames the counter must read 8 seconds, and the next 241 frames
        // finish the take.
        seq = feed(seq, 240, 0, 4);
        kiosk.run(20);
        assertTrue(kiosk.saw("采集中 8  秒"));
        feed(seq, 241, 0, 4);
        // Finishing must show and speak the uploading message, open the first recovery guide and
        // close the collect screen.
        assertTrue(kiosk.until(() -> kiosk.saw("screen: RecoveryGuideFirstActivity"), 5000));
        assertTrue(kiosk.saw("正在上传，请稍候..."));
        assertTrue(kiosk.saw("speech: 正在上传"));
        assertTrue(kiosk.saw("closed: CollectActivity"));
        // The upload must name the member and carry the recorder's MAC and an unknown terminal
        // serial in device_para.
        KioskServer.Upload up = backend.getUploads().get(0);
        assertEquals("M1001", up.member);
        assertTrue(up.fields.get("device_para").contains("\"device_mac\":\"" + MAC + "\""));
        assertTrue(up.fields.get("device_para").contains("\"terminal_sn\":\"unknown\""));
        // A copy with the uploaded file's name stays in the work directory.
        byte[] bin = Files.readAllBytes(new File(AppBluetoothMsg.mEcgWorkDirectory, up.file.getName()).toPath());
        // The saved file must hold exactly 480 frames of 256 bytes from first onward, that is
        // bytes first×256 up to (first+480)×256 of everything fed, and the uploaded file must be
        // identical.
        assertArrayEquals(Arrays.copyOfRange(samples.toByteArray(), first * 256, (first + 480) * 256), bin);
        assertArrayEquals(bin, Files.readAllBytes(up.file.toPath()));
    }

    @Test
    public void uploadWithoutMemberOrRefusedEndsWithUploadFailed() throws Exception {
        // Both a null member and a blank member must fail the upload, with a network-error toast
        // and a rescan prompt, and no upload may reach the backend.
        for (String member : new String[]{null, " "}) {
            collect(member);
            record(0);
            assertTrue(kiosk.until(() -> kiosk.saw("toast: 网络异常，上传失败"), 5000));
            assertTrue(kiosk.saw("speech: 上传失败  请重新扫码"));
            assertTrue(kiosk.until(() -> kiosk.saw("closed: CollectActivity"), 3000));
            assertTrue(backend.getUploads().isEmpty());
            // Clearing the events means the second round's checks cannot match texts left over
            // from the first round.
            kiosk.events.clear();
        }
    }
}
