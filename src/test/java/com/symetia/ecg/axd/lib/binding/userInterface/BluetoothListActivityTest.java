/*
 * Drives BluetoothListActivity under Robolectric. found() fakes a discovery result by broadcasting
 * ACTION_FOUND for a shadow device and idling the main looper so the activity's receiver fills the
 * list, and pick() clicks a row and returns the SelfDialogs it opens. Confirming a pick stores the
 * recorder in the "ECGEquipmentHistory" preference as a JSON array and finishes the activity. The
 * tests cover duplicates, non-matching names, an already bound recorder, cancelling with a quick
 * repeat click, and restarting or stopping the search.
 */
package com.symetia.ecg.axd.lib.binding.userInterface;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.symetia.ecg.axd.lib.R;
import com.symetia.ecg.axd.lib.binding.utils.SharedPrefsUtil;
import com.symetia.ecg.axd.lib.collect.controls.SelfDialogs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BluetoothListActivityTest {
    Application app = RuntimeEnvironment.getApplication();
    ActivityController<BluetoothListActivity> c;
    BluetoothListActivity a;

    @Before
    public void setUp() {
        // Granted before setup so the activity can start discovery as it is created.
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
        c = Robolectric.buildActivity(BluetoothListActivity.class, new Intent(app, BluetoothListActivity.class)).setup();
        a = c.get();
    }

    @After
    public void tearDown() {
        c.pause().stop().destroy();
        // Clears the shadow devices' state so names set in one test do not carry into the next.
        ShadowBluetoothDevice.reset();
    }

    void found(String mac, String name) {
        BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(d).setName(name);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
        // The broadcast is delivered on the main looper, so the list changes only after idling.
        shadowOf(Looper.getMainLooper()).idle();
    }

    ListView list() {
        return a.findViewById(R.id.wr_searchList);
    }

    SelfDialogs pick(int position) {
        // Passes the row position as both position and id; no row view is needed.
        list().performItemClick(null, position, position);
        // Throws ClassCastException if the latest dialog is of another type, and
        // NullPointerException below if none was shown.
        SelfDialogs d = (SelfDialogs) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d;
    }

    static String text(SelfDialogs d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void searchAndBind() {
        found("00:15:83:3A:5C:01", "CC1612-01");
        assertEquals(1, list().getAdapter().getCount());
        // Each row is the device name and MAC joined by a comma.
        assertEquals("CC1612-01,00:15:83:3A:5C:01", list().getAdapter().getItem(0));
        SelfDialogs d = pick(0);
        assertEquals("是否绑定该设备？", text(d, R.id.wr_dialog_message));
        d.findViewById(R.id.wr_dialog_yes).performClick();
        String saved = SharedPrefsUtil.getString(a, "ECGEquipmentHistory", "");
        // Only the start is compared because the date is the time of binding.
        assertTrue(saved, saved.startsWith("[{\"brand\":\"CC1612-01\",\"mac\":\"00:15:83:3A:5C:01\",\"date\":\""));
        assertEquals(" 成功绑定设备！", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        assertFalse(d.isShowing());
    }

    @Test
    public void onlyMatchingRecordersListedOnce() {
        // Discovery is already running once the activity is set up.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        found("00:15:83:3A:5C:01", "CC1612-01");
        // The same MAC found twice still gives one row.
        found("00:15:83:3A:5C:01", "CC1612-01");
        found("00:15:83:3A:5C:02", "Phone");
        // A device with a non-matching name and one with no name are both left out.
        found("00:15:83:3A:5C:03", null);
        assertEquals(1, list().getAdapter().getCount());
        pick(0);
        // Picking a device stops discovery.
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }

    @Test
    public void boundRecorderRefusedOtherReplacesIt() {
        String stored = "[{\"brand\":\"CC1612-01\",\"mac\":\"00:15:83:3A:5C:01\",\"date\":\"x\"}]";
        SharedPrefsUtil.putString(a, "ECGEquipmentHistory", stored);
        found("00:15:83:3A:5C:01", "CC1612-01");
        found("00:15:83:3A:5C:02", "CC1612-02");
        // Row 0 is the recorder already stored in the preference.
        SelfDialogs bind = pick(0);
        bind.findViewById(R.id.wr_dialog_yes).performClick();
        SelfDialogs bound = (SelfDialogs) ShadowDialog.getLatestDialog();
        // Confirming opens a second dialog instead of saving.
        assertNotSame(bind, bound);
        assertEquals("设备已绑定过，请选择其他设备！", text(bound, R.id.wr_dialog_message));
        assertEquals("我知道了", text(bound, R.id.wr_dialog_yes));
        // The refusal has a single button; the cancel button is hidden.
        assertFalse(bound.findViewById(R.id.wr_dialog_no).isShown());
        assertEquals(stored, SharedPrefsUtil.getString(a, "ECGEquipmentHistory", ""));
        assertFalse(a.isFinishing());
        bound.findViewById(R.id.wr_dialog_yes).performClick();
        assertFalse(bound.isShowing());
        a.lastClickTime = 0; // stands for the 1.5 s a person waits before the next pick
        pick(1).findViewById(R.id.wr_dialog_yes).performClick();
        String saved = SharedPrefsUtil.getString(a, "ECGEquipmentHistory", "");
        // The new binding replaces the stored one rather than being appended, so the array holds
        // only CC1612-02.
        assertTrue(saved, saved.matches("\\[\\{\"brand\":\"CC1612-02\",\"mac\":\"00:15:83:3A:5C:02\",\"date\":\"[^\"]+\"}]"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void cancelAndQuickRepeatSaveNothing() {
        found("00:15:83:3A:5C:01", "CC1612-01");
        SelfDialogs d = pick(0);
        d.findViewById(R.id.wr_dialog_no).performClick();
        assertFalse(d.isShowing());
        // Clicked straight after the cancel, inside the repeat interval, so no new dialog opens.
        list().performItemClick(null, 0, 0);
        assertSame(d, ShadowDialog.getLatestDialog());
        assertEquals("", SharedPrefsUtil.getString(a, "ECGEquipmentHistory", ""));
        assertFalse(a.isFinishing());
    }

    @Test
    public void searchAgainStopAndReturn() {
        found("00:15:83:3A:5C:01", "CC1612-01");
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        // Searching again empties the list and restarts discovery.
        a.findViewById(R.id.wr_searchDeice).performClick();
        assertEquals(0, list().getAdapter().getCount());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        found("00:15:83:3A:5C:02", "CC1612-02");
        assertEquals("CC1612-02,00:15:83:3A:5C:02", list().getAdapter().getItem(0));
        // Stopping the activity clears the list and ends discovery, and a device found while
        // stopped is not listed.
        c.pause().stop();
        assertEquals(0, list().getAdapter().getCount());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        found("00:15:83:3A:5C:01", "CC1612-01");
        assertEquals(0, list().getAdapter().getCount());
        c.restart().resume();
        a.findViewById(R.id.wr_activity_return).performClick();
        assertTrue(a.isFinishing());
    }
}
