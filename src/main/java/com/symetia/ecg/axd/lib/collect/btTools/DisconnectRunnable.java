/*
 * Shows the upgrade-finished notice, then starts a ReconnectThread, which closes that notice
 * itself before it reconnects.
 */
package com.symetia.ecg.axd.lib.collect.btTools;

/**
 * After the upgrade: tells the user and drops the link, which ReconnectThread builds again.
 */
final class DisconnectRunnable implements Runnable {
    final ReceiveDataFromDevice device;

    DisconnectRunnable(ReceiveDataFromDevice device) {
        this.device = device;
    }

    @Override
    public final void run() {
        device.mNoticeUpgradeFinishDialog.show();
        new ReconnectThread(device).start();
    }
}
