/*
 * Dismisses the download dialog if it exists and is still showing; running it again does nothing.
 */
package com.symetia.ecg.axd.lib.collect.btTools;

/**
 * The download is done: its dialog makes way for the upgrade dialog, which UpgradeThread shows.
 */
final class ShowUpgradeDialogRunnable implements Runnable {
    final ReceiveDataFromDevice device;

    ShowUpgradeDialogRunnable(ReceiveDataFromDevice device) {
        this.device = device;
    }

    @Override
    public final void run() {
        if (device.mDownLoadFile != null && device.mDownLoadFile.isShowing()) {
            device.mDownLoadFile.dismiss();
        }
    }
}
