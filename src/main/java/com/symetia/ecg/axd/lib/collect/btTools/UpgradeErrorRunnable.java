/*
 * Shows an error dialog with a single button on the review activity, showing the details text, and
 * keeps it in mUpgradeExceptionDialog.
 */
package com.symetia.ecg.axd.lib.collect.btTools;

import com.symetia.ecg.axd.lib.upgrade.views.SelfDialogMix;

/**
 * The version query failed: tells the user, with the cloud's message.
 */
final class UpgradeErrorRunnable implements Runnable {
    final ReceiveDataFromDevice device;
    final String currentDetails;

    UpgradeErrorRunnable(ReceiveDataFromDevice device, String binUrl, String currentDetails) {
        this.device = device;
        this.currentDetails = currentDetails;
    }

    @Override
    public final void run() {
        // Built with false like the forced dialog, but its one button only closes it.
        final SelfDialogMix dialog = new SelfDialogMix(AppBluetoothMsg.g_reviewActivity, false);
        device.mUpgradeExceptionDialog = dialog;
        dialog.setMessage("设备查询或升级异常：" + currentDetails);
        dialog.setYesOnclickListener("我知道了", () -> dialog.dismiss());
        dialog.show();
    }
}
