/*
 * Builds and shows the forced-upgrade dialog on the review activity and starts its countdown. The
 * dialog is kept in mForceUpgradeDialog, where CountdownHandler finds it to relabel and finally
 * click its confirm button.
 */
package com.symetia.ecg.axd.lib.collect.btTools;

import com.symetia.ecg.axd.lib.upgrade.views.SelfDialogMix;

/**
 * Upgrade forced: the dialog has no way out and confirms itself when the countdown ends.
 */
final class ForcedUpgradeRunnable implements Runnable {
    final ReceiveDataFromDevice device;
    final String binUrl;
    final float currentVersionNum;
    final String currentDetails;

    ForcedUpgradeRunnable(ReceiveDataFromDevice device, String binUrl, float currentVersionNum, String currentDetails) {
        this.device = device;
        this.binUrl = binUrl;
        this.currentVersionNum = currentVersionNum;
        this.currentDetails = currentDetails;
    }

    @Override
    public final void run() {
        final SelfDialogMix dialog = new SelfDialogMix(AppBluetoothMsg.g_reviewActivity, false);
        // Stored before show, so the handler's isShowing check refers to this dialog.
        device.mForceUpgradeDialog = dialog;
        dialog.setCancelable(false);
        dialog.setMessage("心电记录仪版本" + currentVersionNum + "需要升级后使用\n" + currentDetails);
        dialog.setYesOnclickListener("立即升级", () -> {
            // Pending ticks are removed, so no countdown message runs once the download has
            // started.
            device.cutdownHandler.removeMessages(1);
            dialog.dismiss();
            BinFileDownloadThread.startDownload(device, binUrl);
        });
        dialog.show();
        // countdown is set after show, so the first message, sent right away, shows 10.
        device.countdown = 10;
        device.cutdownHandler.sendEmptyMessage(1);
    }
}
