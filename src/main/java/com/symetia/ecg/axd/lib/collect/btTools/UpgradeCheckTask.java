/*
 * Timer job that passes the current version details and the target MAC to
 * requestServerToUpdateData.
 */
package com.symetia.ecg.axd.lib.collect.btTools;

import java.util.TimerTask;

/**
 * Asks the cloud, by the recorder's MAC, whether a firmware upgrade is due. ServerUpdateCallback
 * handles the answer.
 */
final class UpgradeCheckTask extends TimerTask {
    final ReceiveDataFromDevice device;

    UpgradeCheckTask(ReceiveDataFromDevice device) {
        this.device = device;
    }

    @Override
    public final void run() {
        // A null MAC is replaced by an empty string, so the request is still made.
        String mac = AppBluetoothMsg.mTargetMac == null ? "" : AppBluetoothMsg.mTargetMac;
        device.requestServerToUpdateData(device.mCurrentVersionDetails, mac);
    }
}
