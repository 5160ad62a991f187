/*
 * Sets the write progress bar from the bin file size and the current block number.
 */
package com.symetia.ecg.axd.lib.collect.btTools;

/**
 * Shows on the write dialog's bar how many 128-byte blocks of the bin file have been sent.
 */
final class ProgressUpdateRunnable implements Runnable {
    final ReceiveDataFromDevice device;

    ProgressUpdateRunnable(ReceiveDataFromDevice device) {
        this.device = device;
    }

    @Override
    public final void run() {
        if (device.mProgressBarWrite != null && device.mTempAppUpgradeBytes != null) {
            // Max is the file length in 128-byte blocks, rounded up: 1000 bytes gives (1000 + 127)
            // >> 7 = 8.
            device.mProgressBarWrite.setMax((device.mTempAppUpgradeBytes.length + 127) >> 7);
            // Progress is mSequenceNum + 1, so sequence 7 of 8 blocks fills the bar.
            device.mProgressBarWrite.setProgress(device.mSequenceNum + 1);
        }
    }
}
