/*
 * Checks ECGEquipmentListActivity, which lists the recorders stored in the "ECGEquipmentHistory"
 * preference and removes one once its unbind dialog is confirmed. open() writes the preference
 * before building the activity, so the list reflects it from creation. list() idles the main
 * looper so rows are laid out before they are read, and unbind() clicks a row's unbind button and
 * returns the confirm dialog.
 */
package com.symetia.ecg.axd.lib.binding.userInterface;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.symetia.ecg.axd.lib.R;
import com.symetia.ecg.axd.lib.binding.utils.SharedPrefsUtil;
import com.symetia.ecg.axd.lib.collect.controls.SelfDialogs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ECGEquipmentListActivityTest {
    /**
     * Stored entries in the preference's JSON format; saved strings are compared with them
     * exactly, so field order and spacing matter.
     */
    static final String A = "{\"brand\":\"CC1612-01\",\"mac\":\"00:15:83:3A:5C:01\",\"date\":\"2024年01月02日 03:04:05\"}";
    static final String B = "{\"brand\":\"CC1612-02\",\"mac\":\"00:15:83:3A:5C:02\",\"date\":\"2024年01月03日 03:04:05\"}";
    Application app = RuntimeEnvironment.getApplication();
    ActivityController<ECGEquipmentListActivity> c;
    ECGEquipmentListActivity a;

    ECGEquipmentListActivity open(String stored) {
        // null leaves the preference unset, meaning nothing is bound.
        if (stored != null) SharedPrefsUtil.putString(app, "ECGEquipmentHistory", stored);
        c = Robolectric.buildActivity(ECGEquipmentListActivity.class, new Intent(app, ECGEquipmentListActivity.class)).setup();
        return a = c.get();
    }

    @After
    public void tearDown() {
        c.pause().stop().destroy();
    }

    ListView list() {
        ListView l = a.findViewById(R.id.wr_equipment_list);
        // Idling after the lookup lets pending layout add or remove rows before getChildCount or
        // getChildAt is read.
        shadowOf(Looper.getMainLooper()).idle();
        return l;
    }

    String row(int i, int id) {
        return ((TextView) list().getChildAt(i).findViewById(id)).getText().toString();
    }

    SelfDialogs unbind(int i) {
        list().getChildAt(i).findViewById(R.id.wr_item_unbind).performClick();
        SelfDialogs d = (SelfDialogs) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals("确定解除与12导联心电采集仪的绑定？", ((TextView) d.findViewById(R.id.wr_dialog_message)).getText().toString());
        return d;
    }

    @Test
    public void listAndUnbind() {
        open("[" + A + "," + B + "]");
        assertEquals(2, list().getChildCount());
        assertEquals("CC1612-01", row(0, R.id.wr_item_brand));
        assertEquals("00:15:83:3A:5C:01", row(0, R.id.wr_item_mac));
        assertEquals("2024年01月02日 03:04:05", row(0, R.id.wr_item_date));
        assertEquals("00:15:83:3A:5C:02", row(1, R.id.wr_item_mac));
        SelfDialogs d = unbind(0);
        d.findViewById(R.id.wr_dialog_yes).performClick();
        assertFalse(d.isShowing());
        // Removing the first entry saves the remaining one in the same format.
        assertEquals("[" + B + "]", SharedPrefsUtil.getString(app, "ECGEquipmentHistory", ""));
        assertEquals(1, list().getChildCount());
        assertEquals("00:15:83:3A:5C:02", row(0, R.id.wr_item_mac));
    }

    @Test
    public void cancelAndRepeatedConfirmKeepTheRest() {
        open("[" + A + "," + B + "]");
        SelfDialogs d = unbind(1);
        // Cancel leaves both entries in place.
        d.findViewById(R.id.wr_dialog_no).performClick();
        assertFalse(d.isShowing());
        assertEquals(2, list().getChildCount());
        d = unbind(1);
        View yes = d.findViewById(R.id.wr_dialog_yes);
        yes.performClick();
        // The second click on the same dialog removes nothing more, so A stays.
        yes.performClick();
        assertEquals("[" + A + "]", SharedPrefsUtil.getString(app, "ECGEquipmentHistory", ""));
        assertEquals(1, list().getChildCount());
    }

    @Test
    public void nothingBoundShowsEmptyListAndReturnCloses() {
        open(null);
        // Without a stored preference the list has no rows.
        assertEquals(0, list().getChildCount());
        a.findViewById(R.id.wr_activity_return).performClick();
        assertTrue(a.isFinishing());
    }
}
