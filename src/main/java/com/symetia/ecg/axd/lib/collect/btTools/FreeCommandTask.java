/*
 * Timer task that writes the command bytes in mFreeCmd2 to the device stream while mFreeSignal2 is
 * set and the stream exists, counting each successful write in mWriteFreeCmdCount. A failed write
 * increments mFreeErrorCount2, cancels mTimerFree2 and nulls the timer and task fields, so a fresh
 * pair is needed to try again.
 */
package com.symetia.ecg.axd.lib.collect.btTools;

import android.util.Log;

import java.io.IOException;
import java.util.TimerTask;

final class FreeCommandTask extends TimerTask {
    final ReceiveDataFromDevice device;

    FreeCommandTask(ReceiveDataFromDevice device) {
        this.device = device;
    }

    public final void run() {
        if (this.device.mFreeSignal2 && this.device.mBTOutputStream != null) {
            try {
                this.device.mBTOutputStream.write(this.device.mFreeCmd2, 0, this.device.mFreeCmd2.length);
                ++this.device.mWriteFreeCmdCount;
                Log.i("lyj", "-----------result write cmd blb receive" + this.device.mWriteFreeCmdCount);
            } catch (IOException e) {
                ++this.device.mFreeErrorCount2;
                Log.i("lyj", "-----------result free error blb receive");
                e.printStackTrace();
                // The error count keeps growing across timers; with a maximum of 3, the third
                // failure clears mFreeSignal2 and later runs skip the write entirely.
                if (this.device.mFreeErrorCount2 >= this.device.mFreeErrorMaxCount2) {
                    this.device.mFreeSignal2 = false;
                }

                try {
                    this.device.mTimerFree2.cancel();
                } catch (Exception e1) {
                    Log.i("blb", "cancel free timer 2 exception");
                } finally {
                    this.device.mTimerFree2 = null;
                    this.device.mTaskFree2 = null;
                }
            }

        }
    }
}
