/*
 * Runs the kiosk app's screens under Robolectric against a local KioskServer that serves release
 * data, scan pushes and a socket link. Each test starts from a new temporary copy of the server
 * data and points the app's HTTP base and socket address at that server. It also resets
 * CleckFastUtils' static lastClickTime to 0, so timing from an earlier test does not carry over.
 * tearDown finishes every screen, stops the server and deletes the copy. Tests drive the screens
 * with typed scanner text, key events, broadcasts and server scans, then wait for toasts, spoken
 * prompts, opened intents or the top screen.
 */
package com.rennevex.knxaem.interact;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.rennevex.knxaem.R;
import com.rennevex.knxaem.socket.utils.SocketUtil;
import com.rennevex.knxaem.tools.CleckFastUtils;
import com.rennevex.knxaem.tools.FileUtil;
import com.rennevex.knxaem.tools.Urls;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import standin.KioskRun;
import standin.KioskServer;

/** The kiosk app's own screens, run through KioskRun against the KioskServer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class KioskScreensTest {
    /**
     * The MyDevice.txt cache content of a bound kiosk: one serial and MAC pair. The bind tests
     * expect exactly this string after binding KNX2A0001.
     */
    private static final String BOUND = "[{\"sn\":\"KNX2A0001\",\"mac\":\"00:15:83:3A:5C:01\"}]";
    private File data;
    private KioskServer server;
    private KioskRun run;

    @Before
    public void setUp() throws Exception {
        data = Files.createTempDirectory("kiosk").toFile();
        // Copying the files means tests that edit app-release.properties never change the shared
        // ones. If the source directory is missing, listFiles returns null and setUp fails.
        for (File f : new File("stubs/servers/data").listFiles()) Files.copy(f.toPath(), new File(data, f.getName()).toPath());
        // The ports are read from the server after start, so the app uses whatever ports are
        // actually open.
        server = new KioskServer(0, 0, data);
        server.start();
        // Pointing Urls and SocketUtil at the server keeps every request and the socket link
        // inside the test.
        Urls.setBase(server.getBaseUrl());
        SocketUtil.ADDRESS = "127.0.0.1";
        SocketUtil.PORT = server.getSocketPort();
        // The listener given to KioskRun ignores every event it receives.
        run = new KioskRun(s -> { });
        // The field is not public, so reflection sets it. A null receiver in setLong works only
        // because the field is static.
        java.lang.reflect.Field click = CleckFastUtils.class.getDeclaredField("lastClickTime");
        click.setAccessible(true);
        click.setLong(null, 0);
    }

    @After
    public void tearDown() {
        run.finishAll();
        server.stop();
        // The files go first, then the directory, because delete removes only empty directories.
        for (File f : data.listFiles()) f.delete();
        data.delete();
    }

    private MainActivity home() {
        MainActivity a = run.start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        // home waits for the socket-connected toast, so each caller starts with the link up.
        toast("Socket连接成功");
        return a;
    }

    private void waitFor(String text) {
        // The failure message includes every recorded event, which shows what the screens did
        // instead.
        assertTrue(text + " in " + run.events, run.until(() -> run.saw(text), 20000));
    }

    // KioskRun's events keep only the latest toast of each settle; Robolectric keeps them all
    private void toast(String text) {
        // Waiting for the toast itself avoids missing it when a later toast replaces it in
        // run.events.
        assertTrue(text + " in " + run.events, run.until(() -> ShadowToast.showedToast(text), 20000));
    }

    private void scan(String member) {
        // Build.SERIAL names this kiosk to the server; it is the same value the home screen shows
        // as the machine number.
        assertTrue(server.scan(Build.SERIAL, member));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void release(String from, String to) throws Exception {
        File f = new File(data, "app-release.properties");
        // Edits the server's release file in place. If the from text is not found, the file stays
        // unchanged and the test would check the old release.
        Files.writeString(f.toPath(), Files.readString(f.toPath()).replace(from, to));
    }

    private void idle(long s) {
        // Moves the main looper's clock s seconds forward, then processes for 40 ms so screens
        // that timed out finish switching.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s));
        run.run(40);
    }

    private void menu() {
        // The menu combination is left, then right and down. dpadMenuOpensTheMaintenanceDialog
        // shows that right and down alone open nothing.
        run.key(KeyEvent.KEYCODE_DPAD_LEFT);
        run.run(20);
        run.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        run.key(KeyEvent.KEYCODE_DPAD_DOWN);
    }

    // K1, K2, K3 (not bound)
    @Test
    public void homeShowsKioskAndQrCodeOverTheServerLink() {
        MainActivity a = home();
        assertEquals("版本号：1.5.1", text(a, R.id.tv_version));
        assertEquals("机器号：" + Build.SERIAL, text(a, R.id.tv_machine));
        assertEquals("序列号：未绑定", text(a, R.id.tv_sn));
        assertTrue(run.saw("speech: 欢迎使用康乃心自助心电"));
        // The QR code counts as loaded once the ImageView holds a Glide drawable.
        assertTrue(run.until(() -> ((ImageView) a.findViewById(R.id.iv3)).getDrawable() instanceof GlideDrawable, 5000));
        assertEquals(View.GONE, a.findViewById(R.id.iv5).getVisibility());
        // The server has the same version, so the check at start must neither update nor toast
        // that the app is up to date.
        assertFalse(ShadowToast.showedToast("正在更新") || ShadowToast.showedToast("已是最新版"));
        scan("M1001");
        // Without the MyDevice.txt cache, a scan is refused with the not-bound toast and prompt.
        toast("未绑定设备");
        assertTrue(run.saw("speech: 未绑定设备"));
    }

    // K2 (pongs keep the link; 7 s ticks without a message drop it; reconnect)
    @Test
    public void silentServerDropsTheLinkThenItReconnects() {
        MainActivity a = home();
        // Fifteen seconds with the server answering must not drop the link.
        run.run(15000);
        assertFalse(ShadowToast.showedToast("Socket已断开，正在重连，请等待..."));
        long t0 = System.currentTimeMillis();
        server.setSilent(true);
        toast("Socket已断开，正在重连，请等待...");
        // The drop must take at least 7 s of real time after the server goes silent.
        assertTrue(System.currentTimeMillis() - t0 >= 7000);
        assertEquals(View.VISIBLE, a.findViewById(R.id.iv5).getVisibility());
        // iv5 shows while the link is down and must hide again once it reconnects.
        assertTrue(run.until(() -> a.findViewById(R.id.iv5).getVisibility() == View.GONE, 10000));
    }

    // K3 (bound, acquisition running, no member)
    @Test
    public void phoneScanStartsCollectOnceWhenBound() {
        // Writing the cache before home starts makes the kiosk bound.
        FileUtil.setCache(BOUND, RuntimeEnvironment.getApplication(), "MyDevice.txt", 0);
        assertEquals("序列号：KNX2A0001", text(home(), R.id.tv_sn));
        scan("M1001");
        assertTrue(run.until(() -> run.top() instanceof CollectActivity, 10000));
        // The scanned member id arrives as the app_user_id extra.
        assertEquals("M1001", run.top().getIntent().getStringExtra("app_user_id"));
        // the pushed messages stay in the app: sent to its own package, taken by a receiver not exported
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Every broadcast with action SocketUtil must target the app's own package, and every
        // receiver registered for it must carry RECEIVER_NOT_EXPORTED.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "SocketUtil".equals(i.getAction())));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().filter(i -> "SocketUtil".equals(i.getAction()))
                .allMatch(i -> app.getPackageName().equals(i.getPackage())));
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().filter(w -> w.intentFilter.hasAction("SocketUtil"))
                .allMatch(w -> (w.flags & android.content.Context.RECEIVER_NOT_EXPORTED) != 0));
        // While collecting, a second scan is refused, and an empty member asks for a rescan.
        scan("M1002");
        toast("正在采集中，不能重复启动采集");
        scan("");
        toast("请关注公众号后重新扫码");
    }

    // K7
    @Test
    public void powerBroadcastsToggleTheBannerAndKeepCanScan() {
        FileUtil.setCache(BOUND, RuntimeEnvironment.getApplication(), "MyDevice.txt", 0);
        MainActivity a = home();
        View banner = a.findViewById(R.id.rl_power_low);
        assertNotEquals(View.VISIBLE, banner.getVisibility());
        // power "0" shows the low-power banner and "1" hides it as INVISIBLE, not GONE.
        a.sendBroadcast(new Intent("powerStatus").putExtra("power", "0"));
        run.run(40);
        assertEquals(View.VISIBLE, banner.getVisibility());
        a.sendBroadcast(new Intent("powerStatus").putExtra("power", "1"));
        run.run(40);
        assertEquals(View.INVISIBLE, banner.getVisibility());
        // Low power does not block scanning.
        scan("M1001");
        assertTrue(run.until(() -> run.top() instanceof CollectActivity, 10000));
    }

    // K4, K6 (same version), K9 (fhsy)
    @Test
    public void scannerCommandsOnHome() throws Exception {
        MainActivity a = run.start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        run.type("abc");
        // bdsb and gjsj both open the device screen, and fhsy returns to the same home instance.
        run.type("bdsb");
        assertTrue(run.top() instanceof MyDeviceActivity);
        run.type("fhsy");
        assertSame(a, run.top());
        run.type("gjsj");
        assertTrue(run.top() instanceof MyDeviceActivity);
        run.type("fhsy");
        run.type("xtsz");
        // xtsz opens system settings. The check matches the start of the intent's string form.
        assertTrue(run.saw("opened: Intent { act=android.settings.SETTINGS"));
        run.type("bbgx");
        toast("已是最新版");
        assertTrue(run.saw("speech: 已是最新版"));
        // On home, fhsy is taken as a command and never looked up as a serial.
        assertFalse(ShadowToast.showedToast("序列号FHSY不存在"));
    }

    // K5
    @Test
    public void dpadMenuOpensTheMaintenanceDialog() {
        // Started without home(), so the socket toast is not awaited.
        run.start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        run.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        run.key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertFalse(run.saw("dialog:"));
        menu();
        assertTrue(run.saw("dialog: 系统设置 | 绑定设备 | 版本更新"));
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.btn_setting).performClick();
        // Choosing an item closes the dialog, and only then does the target screen open.
        assertFalse(d.isShowing());
        assertTrue(run.until(() -> run.saw("opened: Intent { act=android.settings.SETTINGS"), 1000));
        menu();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_bdsb).performClick();
        assertTrue(run.until(() -> run.top() instanceof MyDeviceActivity, 1000));
        run.type("fhsy");
        menu();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_bbgx).performClick();
        toast("已是最新版");
    }

    // K1 (update check at start), K6
    @Test
    public void newerReleaseIsDownloadedAndInstalledAndUpdateCanBeOff() throws Exception {
        // A higher version on the server makes the check at start download the update.
        release("version_name=1.5.1", "version_name=1.6.0");
        run.start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        toast("正在更新");
        assertTrue(run.saw("speech: 更新中 请等待"));
        waitFor("opened: Intent { act=android.intent.action.VIEW");
        // The APK is saved at a fixed path on external storage and opened with ACTION_VIEW on its
        // file Uri.
        File apk = new File(Environment.getExternalStorageDirectory() + "/AEMUpDate/KNXAEM.apk");
        assertEquals(Uri.fromFile(apk), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
        // The downloaded bytes must equal the server's APK file exactly.
        assertArrayEquals(Files.readAllBytes(new File(data, "KNXAEM-1.5.1.apk").toPath()), Files.readAllBytes(apk.toPath()));
        // With update=off, a manual bbgx check only reports that updating is turned off.
        release("update=on", "update=off");
        run.type("bbgx");
        toast("更新功能已关闭");
    }

    // K8
    @Test
    public void backTwiceClosesTheApp() throws Exception {
        MainActivity a = run.start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        Thread.sleep(1000); // the server's init message waits on the main looper
        run.key(KeyEvent.KEYCODE_BACK);
        // The first Back only warns, and the second closes the home screen.
        assertTrue(ShadowToast.showedToast("请再点击一次退出自助心电"));
        assertFalse(a.isFinishing());
        run.key(KeyEvent.KEYCODE_BACK);
        assertTrue(run.saw("closed: MainActivity"));
        run.run(1500); // the link setup under way ends after the close
    }

    // K9 (scanned, through the home screen)
    @Test
    public void scannedSerialBindsTheRecorder() throws Exception {
        MainActivity a = run.start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        run.type("bdsb");
        // The bind screen reports no device until a serial is scanned.
        assertEquals("未绑定设备", text(run.top(), R.id.tv_prompting));
        // Lower-case scanner input is accepted and stored in upper case; the cache must then equal
        // BOUND and home's serial line must update.
        run.type("knx2a0001");
        waitFor("closed: MyDeviceActivity");
        assertTrue(run.saw("speech: 绑定成功"));
        assertTrue(run.saw("您已绑定设备，序列号：KNX2A0001"));
        assertEquals(BOUND, FileUtil.getCache(a, "MyDevice.txt"));
        assertEquals("序列号：KNX2A0001", text(a, R.id.tv_sn));
    }

    // K9 (IME Done, empty, unknown serial)
    @Test
    public void typedSerialIsCheckedByTheServer() {
        MyDeviceActivity d = run.start(MyDeviceActivity.class, new Intent());
        assertTrue(run.saw("speech: 请输入心电采集仪飘带序列号绑定设备"));
        TextView in = d.findViewById(R.id.tv_check_number);
        // IME Done on an empty field must give the empty-serial toast.
        in.onEditorAction(EditorInfo.IME_ACTION_DONE);
        run.run(40);
        assertTrue(ShadowToast.showedToast("序列号不能为空"));
        // Spaces are removed and letters upper-cased before the lookup, as the ZZ01 toast shows.
        in.setText("zz 01");
        in.onEditorAction(EditorInfo.IME_ACTION_DONE);
        toast("序列号ZZ01不存在");
        in.setText("knx2a0002");
        in.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor("closed: MyDeviceActivity");
        // The stored MAC is the one the server returns for that serial.
        assertTrue(FileUtil.getCache(d, "MyDevice.txt").contains("\"sn\":\"KNX2A0002\",\"mac\":\"00:15:83:3A:5C:02\""));
    }

    // K9 (120 s)
    @Test
    public void bindScreenClosesAfter120s() {
        FileUtil.setCache(BOUND, RuntimeEnvironment.getApplication(), "MyDevice.txt", 0);
        MyDeviceActivity d = run.start(MyDeviceActivity.class, new Intent());
        assertEquals("您已绑定设备，序列号：KNX2A0001", text(d, R.id.tv_prompting));
        // After 119 s the screen is still open; 2 more seconds pass the 120 s limit and close it.
        idle(119);
        assertSame(d, run.top());
        idle(2);
        assertTrue(run.saw("closed: MyDeviceActivity"));
    }

    // K11
    @Test
    public void recoveryGuidesTimeOutInTurnAndBlockScansMeanwhile() {
        home();
        run.start(RecoveryGuideFirstActivity.class, new Intent());
        assertTrue(run.saw("speech: 请打开手机微信  按照页面提示  完成后续流程"));
        scan("M1");
        toast("正在采集中，不能重复启动采集");
        // The first guide is still showing at 28 s and has been replaced by the second guide by 31
        // s. The second guide is still showing 8 s later and has given way to home by 11 s.
        idle(28);
        assertTrue(run.top() instanceof RecoveryGuideFirstActivity);
        idle(3);
        assertTrue(run.top() instanceof RecoveryGuideActivity);
        assertTrue(run.saw("speech: 采集成功  请按指引拆下采集仪"));
        int n = ShadowToast.shownToastCount();
        scan("M2");
        // Waiting for the toast count to rise, rather than using showedToast, makes sure this
        // refusal comes from the second scan and not the first.
        assertTrue(run.until(() -> ShadowToast.shownToastCount() > n, 10000));
        assertEquals("正在采集中，不能重复启动采集", ShadowToast.getTextOfLatestToast());
        idle(8);
        assertTrue(run.top() instanceof RecoveryGuideActivity);
        idle(3);
        assertTrue(run.top() instanceof MainActivity);
        // Back on home, scans are handled again and reach the not-bound check.
        scan("M3");
        toast("未绑定设备");
    }

    // K12
    @Test
    public void firmwareScreenShowsTheKioskAndLeavesOnFhsy() {
        FileUtil.setCache(BOUND, RuntimeEnvironment.getApplication(), "MyDevice.txt", 0);
        FirmwareUpdateActivity f = run.start(FirmwareUpdateActivity.class, new Intent());
        // The firmware screen shows the same serial, machine and version lines as home.
        assertEquals("序列号：KNX2A0001", text(f, R.id.tv_sn));
        assertEquals("机器号：" + Build.SERIAL, text(f, R.id.tv_machine));
        assertEquals("版本号：1.5.1", text(f, R.id.tv_version));
        run.type("abc");
        // Unknown typed text keeps the screen open, and fhsy closes it.
        assertSame(f, run.top());
        run.type("fhsy");
        assertTrue(run.saw("closed: FirmwareUpdateActivity"));
    }
}
