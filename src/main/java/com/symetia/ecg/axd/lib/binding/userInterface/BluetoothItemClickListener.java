/*
 * Handles a tap on a found device. Taps less than 1500 ms after the previous tap are ignored.
 * Otherwise the search is stopped, the tapped list entry is split into brand and mac, and a
 * confirm dialog opens with BindConfirmListener for yes and BindCancelListener for no.
 */
package com.symetia.ecg.axd.lib.binding.userInterface;

import android.view.View;
import android.widget.AdapterView;

import com.symetia.ecg.axd.lib.collect.controls.SelfDialogs;

final class BluetoothItemClickListener implements AdapterView.OnItemClickListener {
    final BluetoothListActivity activity;

    BluetoothItemClickListener(BluetoothListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View
            view, int position, long id) {
        long nowClickTime = System.currentTimeMillis();
        String[] str;
        // lastClickTime starts at 0, so the first tap always passes.
        if ((nowClickTime - activity.lastClickTime) > 1500) {
            activity.bluetoothBinding.cancelBTSearch();
            // Entries are expected as "brand,mac"; an entry without a comma makes str[1] throw.
            str = BluetoothListActivity.deviceNames.get(position).split(",");
            final String bluetoothMac = str[1];
            final String bluetoothBrand = str[0];

            activity.bindDialog = new SelfDialogs(activity, true, "#6ece74");
            activity.bindDialog.setMessage("是否绑定该设备？");
            activity.bindDialog.setYesOnclickListener("确认", new BindConfirmListener(this, bluetoothBrand, bluetoothMac));
            activity.bindDialog.setNoOnclickListener("取消", new BindCancelListener(this));
            activity.bindDialog.show();
        }

        // Updated even for ignored taps, so taps at 0, 1000 and 2000 ms open just one dialog: each
        // later gap is only 1000 ms.
        activity.lastClickTime = nowClickTime;
    }
}
