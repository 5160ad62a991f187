/*
 * Timer task that asks the device to resend packages listed in mLostPackageArrays while
 * mWriteLostCmdFlag is set. Holding the list's monitor, it walks the entries in order and skips
 * those already received. It writes a resend request for the first entry that either has never had
 * one sent or whose last request is at least 200 ms old. After one write attempt the run returns
 * whether or not the write succeeded, so each tick issues at most one request. A successful write
 * marks the entry and stores the time as its timestamp and in its timestamp history.
 */
package com.symetia.ecg.axd.lib.collect.btTools;

import android.util.Log;

import java.io.IOException;
import java.util.TimerTask;

final class LostPackageResendTask extends TimerTask {
    final ReceiveDataFromDevice device;

    LostPackageResendTask(ReceiveDataFromDevice device) {
        this.device = device;
    }

    public final void run() {
        // Code synchronized on the same list object cannot add or remove entries while this walk
        // runs.
        synchronized(this.device.mLostPackageArrays) {
            Log.v("ReceiveDataFromDevice", "mLostPackageArrays.size()" + this.device.mLostPackageArrays.size());
            if (this.device.mLostPackageArrays.size() != 0 && this.device.mWriteLostCmdFlag) {
                for(int i = 0; i < this.device.mLostPackageArrays.size(); ++i) {
                    ReceiveDataFromDevice.LostPackage lostPackage = (ReceiveDataFromDevice.LostPackage)this.device.mLostPackageArrays.get(i);
                    // Received entries are only logged here, not removed.
                    if (lostPackage.getReceiveStatus()) {
                        Log.i("blb", "lost information: have receive lost package in timer task, info:" + lostPackage);
                    } else if (!lostPackage.isWriteCmdFlag()) {
                        byte sequence = lostPackage.getSequence();
                        byte[] cmd;
                        // resend request: header, sequence, count, checksum (sequence ^ count), tail
                        cmd = new byte[]{-86, 88, sequence, 1, 0, -53};
                        // For sequence 5 and count 1, the checksum byte is 4.
                        cmd[4] = (byte)(cmd[2] ^ cmd[3]);

                        try {
                            this.device.mBTOutputStream.write(cmd);
                            // The entry is marked only after write returns, so a failed write
                            // leaves it eligible again on the next tick.
                            lostPackage.markWriteCmdSent();
                            Long now = System.currentTimeMillis();
                            lostPackage.setTimeStamp(now);
                            lostPackage.addTimeStamp(now);
                            Log.i("blb", "lost information: write lost cmd to device, info:" + lostPackage);
                        } catch (IOException e) {
                            Log.i("blb", "lost information: write lost package exception");
                            e.printStackTrace();
                        } finally {
                            Log.i("blb", "lost information: have written lost cmd to device, info:" + lostPackage);
                            // only one command is written per run
                            return;
                        }
                    } else if (System.currentTimeMillis() - lostPackage.getTimeStamp() < 200L) {
                        Log.i("blb", "lost information: time is not delayed:" + lostPackage + ", size:" + this.device.mLostPackageArrays.size());
                    } else {
                        // This is the same request as above; marking the entry and refreshing its
                        // timestamp restarts the 200 ms wait.
                        byte sequence = lostPackage.getSequence();
                        byte[] cmd;
                        cmd = new byte[]{-86, 88, sequence, 1, 0, -53};
                        cmd[4] = (byte)(cmd[2] ^ cmd[3]);

                        try {
                            this.device.mBTOutputStream.write(cmd);
                            lostPackage.markWriteCmdSent();
                            Long now = System.currentTimeMillis();
                            lostPackage.setTimeStamp(now);
                            lostPackage.addTimeStamp(now);
                            Log.i("blb", "lost information: write lost cmd to device, info:" + lostPackage);
                        } catch (IOException e) {
                            Log.i("blb", "lost information: write lost package exception");
                            e.printStackTrace();
                        } finally {
                            Log.i("blb", "lost information: have written lost cmd to device, info:" + lostPackage);
                            return;
                        }
                    }
                }
            }

        }
    }
}
