/*
 * Handles confirmation in the bind dialog. It builds an equipment record from the chosen brand and
 * mac plus the current time. If no history is stored under "ECGEquipmentHistory", or the mac is
 * not in it, the stored history is replaced by this single record as Gson JSON, a toast appears
 * and the activity finishes. If the mac is already stored, a notice dialog appears instead. Either
 * way, the bind dialog is then dismissed.
 */
package com.symetia.ecg.axd.lib.binding.userInterface;

import android.widget.Toast;

import com.symetia.ecg.axd.lib.binding.utils.SharedPrefsUtil;
import com.symetia.ecg.axd.lib.binding.bean.ECGEquipmentBean;
import com.symetia.ecg.axd.lib.collect.controls.SelfDialogs;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;

final class BindConfirmListener implements SelfDialogs.onYesOnclickListener {
    final BluetoothItemClickListener clickListener;
    final String brand;
    final String mac;

    BindConfirmListener(BluetoothItemClickListener clickListener, String brand, String mac) {
        this.clickListener = clickListener;
        this.brand = brand;
        this.mac = mac;
    }


    @Override
    public final void onYesClick() {
        // The timestamp uses the default locale time zone and a pattern with Chinese year, month
        // and day markers.
        String date = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss").format(new Date());
        ECGEquipmentBean ecgEquipment = new ECGEquipmentBean();
        ecgEquipment.setBrand(brand);
        ecgEquipment.setMac(mac);
        ecgEquipment.setDate(date);


        // An empty stored string means nothing has been bound yet.
        if ("".equals(SharedPrefsUtil.getString
                (clickListener.activity, "ECGEquipmentHistory", ""))) {
            // Cleared before adding, so the saved history always holds exactly one device.
            clickListener.activity.deviceHistory.clear();
            clickListener.activity.deviceHistory.add(ecgEquipment);
            SharedPrefsUtil.putString(clickListener.activity, "ECGEquipmentHistory",
                    new Gson().toJson(clickListener.activity.deviceHistory));

            Toast.makeText(clickListener.activity, " 成功绑定设备！", Toast.LENGTH_SHORT).show();
            // Closes the list screen; the bind dialog is still dismissed at the end of this
            // method.
            clickListener.activity.finish();

        } else {
            String deviceJSON = SharedPrefsUtil.getString
                    (clickListener.activity, "ECGEquipmentHistory", "");

            // Replaces the activity's list with the stored one. EquipmentHistoryType supplies the
            // generic list type Gson needs.
            clickListener.activity.deviceHistory = new Gson().fromJson
                    (deviceJSON, new EquipmentHistoryType().getType());

            // otherMacs counts stored entries whose mac differs. It equals the size only when the
            // mac is absent. Stored [A], pick B: otherMacs 1 == size 1, so B replaces A. Pick A:
            // otherMacs 0, so the dialog shows.
            int otherMacs = 0;
            for (int i = 0; i < clickListener.activity.deviceHistory.size(); i++) {
                if (!clickListener.activity.deviceHistory.get(i).getMac().equals(mac)) {
                    otherMacs++;
                }
            }

            if (otherMacs == clickListener.activity.deviceHistory.size()) {
                clickListener.activity.deviceHistory.clear();
                // This also leaves one entry, so binding a new mac drops the previous device.
                clickListener.activity.deviceHistory.add(ecgEquipment);
                SharedPrefsUtil.putString(clickListener.activity, "ECGEquipmentHistory", new
                        Gson().toJson(clickListener.activity.deviceHistory));
                Toast.makeText(clickListener.activity, " 成功绑定设备！", Toast.LENGTH_SHORT)
                        .show();

                clickListener.activity.finish();

            } else {
                clickListener.activity.boundDialog = new SelfDialogs(clickListener.activity, false,
                        "#6ece74");
                clickListener.activity.boundDialog.setMessage("设备已绑定过，请选择其他设备！");
                // BoundNoticeListener receives this listener so it can reach the activity and the
                // notice dialog.
                clickListener.activity.boundDialog.setYesOnclickListener("我知道了", new BoundNoticeListener(this));
                if (clickListener.activity.boundDialog != null) {
                    clickListener.activity.boundDialog.show();
                }

            }
        }

        // Runs in every branch, after finish or after the notice dialog has been shown.
        clickListener.activity.bindDialog.dismiss();
    }
}
