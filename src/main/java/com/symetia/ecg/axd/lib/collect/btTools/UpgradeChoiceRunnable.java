/*
 * Builds and shows an upgrade dialog with two buttons on the review activity and keeps it in
 * mSelectUpgradeDialog. Confirming dismisses it and starts the bin file download; declining only
 * dismisses it.
 */
package com.symetia.ecg.axd.lib.collect.btTools;

import com.symetia.ecg.axd.lib.upgrade.views.SelfDialogMix;

/**
 * Upgrade offered: asks whether to download and write the new firmware at binUrl.
 */
final class UpgradeChoiceRunnable implements Runnable {
    final ReceiveDataFromDevice device;
    final String binUrl;
    final float currentVersionNum;
    final float newVersionNum;
    final String currentDetails;

    UpgradeChoiceRunnable(ReceiveDataFromDevice device, String binUrl, float currentVersionNum, float newVersionNum, String currentDetails) {
        this.device = device;
        this.binUrl = binUrl;
        this.currentVersionNum = currentVersionNum;
        this.newVersionNum = newVersionNum;
        this.currentDetails = currentDetails;
    }

    @Override
    public final void run() {
        // Built with true, whereas the forced and error dialogs pass false.
        final SelfDialogMix dialog = new SelfDialogMix(AppBluetoothMsg.g_reviewActivity, true);
        device.mSelectUpgradeDialog = dialog;
        dialog.setMessage("心电记录仪有新版本" + newVersionNum + "（当前版本" + currentVersionNum + "），是否升级？\n" + currentDetails);
        // Confirming leads to the same download start as the forced dialog's button.
        dialog.setYesOnclickListener("升级", () -> {
            dialog.dismiss();
            BinFileDownloadThread.startDownload(device, binUrl);
        });
        dialog.setNoOnclickListener("暂不升级", () -> dialog.dismiss());
        dialog.show();
    }
}
