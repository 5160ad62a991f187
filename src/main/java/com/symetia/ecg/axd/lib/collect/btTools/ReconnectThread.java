/*
 * Worker thread that posts a teardown to mHandlerEvent, waits three seconds on its own thread,
 * then posts a reconnect to the saved target MAC.
 */
package com.symetia.ecg.axd.lib.collect.btTools;

/**
 * Drops the link to the recorder, waits for it to restart and connects to it again. The link is
 * changed on the main thread, where connect events are delivered.
 */
final class ReconnectThread extends Thread {
    final ReceiveDataFromDevice device;

    ReconnectThread(ReceiveDataFromDevice device) {
        this.device = device;
    }

    @Override
    public final void run() {
        device.mHandlerEvent.post(() -> {
            // Read and write state is released before the link is closed.
            device.releaseReadWriteRelevantProperty();
            device.disconnectDevice();
        });
        try {
            // Sleeping here, rather than in a posted task, keeps the handler's thread free during
            // the wait.
            sleep(3000);
        } catch (InterruptedException e) {
            // An interrupt abandons the reconnect; the teardown has already been posted by then.
            return;
        }
        device.mHandlerEvent.post(() -> {
            // The finish notice shown by DisconnectRunnable is closed only if it is still visible.
            if (device.mNoticeUpgradeFinishDialog != null && device.mNoticeUpgradeFinishDialog.isShowing()) {
                device.mNoticeUpgradeFinishDialog.dismiss();
            }
            device.connectTargetDevice(device.mBTAdapter.getRemoteDevice(AppBluetoothMsg.mTargetMac), "reconnect---");
        });
    }
}
