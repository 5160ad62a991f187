/*
 * Timer job that writes mUpgradeStartCmdBytes again when an output stream exists. A failed write
 * is only logged, and the task never cancels itself, so a repeating schedule simply tries again.
 */
package com.symetia.ecg.axd.lib.collect.btTools;

import android.util.Log;

import java.io.IOException;
import java.util.TimerTask;

/**
 * Sends the upgrade start command again, once the device has left the app for its boot loader.
 */
final class SendUpgradeCmdTask extends TimerTask {
    final ReceiveDataFromDevice device;

    SendUpgradeCmdTask(ReceiveDataFromDevice device) {
        this.device = device;
    }

    @Override
    public final void run() {
        try {
            if (device.mBTOutputStream != null) {
                device.mBTOutputStream.write(device.mUpgradeStartCmdBytes);
            }
        } catch (IOException e) {
            Log.i("ReceiveDataFromDevice", "write upgrade start cmd again error:" + e);
        }
    }
}
