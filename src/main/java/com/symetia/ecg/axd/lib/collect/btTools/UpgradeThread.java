/*
 * Records the bin file path, asks the review activity's UI thread to show the write dialog, then
 * sends the upgrade start command from this thread.
 */
package com.symetia.ecg.axd.lib.collect.btTools;

/**
 * Shows the write dialog and sends the upgrade start command for the bin file (a name in the work
 * directory); the device's answers drive the rest in the read thread.
 */
final class UpgradeThread extends Thread {
    final ReceiveDataFromDevice device;
    final String filePath;

    UpgradeThread(ReceiveDataFromDevice device, String filePath) {
        this.device = device;
        this.filePath = filePath;
    }

    @Override
    public final void run() {
        // The path is stored before the command is sent, so it is already set when the device's
        // answers are handled.
        device.mBinFileAbsolutePath = filePath;
        if (AppBluetoothMsg.g_reviewActivity != null) {
            AppBluetoothMsg.g_reviewActivity.runOnUiThread(() -> {
                if (device.mWriteBinFileToDeviceDialog != null) {
                    device.mWriteBinFileToDeviceDialog.show();
                }
            });
        }
        // The command does not wait for the dialog, because runOnUiThread only queues the show
        // when it is called off the UI thread.
        device.sendUpgradeDeviceVersionCmdToDevice();
    }
}
