/*
 * Handles the bind dialog's "No" button by dismissing the dialog; it reaches the dialog through
 * the item listener's activity.
 */
package com.symetia.ecg.axd.lib.binding.userInterface;

import com.symetia.ecg.axd.lib.collect.controls.SelfDialogs;

final class BindCancelListener implements SelfDialogs.onNoOnclickListener {
    final BluetoothItemClickListener clickListener;

    BindCancelListener(BluetoothItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public final void onNoClick() {
        clickListener.activity.bindDialog.dismiss();
    }
}
