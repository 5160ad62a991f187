/*
 * Timer job that keeps writing the version 1 free command while mFreeSignal1 stays set and an
 * output stream exists. A write failure raises mFreeErrorCount1 and clears the signal once the
 * count reaches mFreeErrorMaxCount1. Every failure cancels mTimerFree1 and drops the timer and
 * task references.
 */
package com.symetia.ecg.axd.lib.collect.btTools;

import android.util.Log;

import java.io.IOException;
import java.util.TimerTask;

/**
 * Version 1 counterpart of FreeCommandTask: writes mFreeCmd1 while mFreeSignal1 is set.
 */
final class FreeTimerTask1 extends TimerTask {
    final ReceiveDataFromDevice device;

    FreeTimerTask1(ReceiveDataFromDevice device) {
        this.device = device;
    }

    @Override
    public final void run() {
        if (this.device.mFreeSignal1 && this.device.mBTOutputStream != null) {
            try {
                this.device.mBTOutputStream.write(this.device.mFreeCmd1, 0, this.device.mFreeCmd1.length);
                // Only successful writes are counted.
                ++this.device.mWriteFreeCmdCount;
            } catch (IOException e) {
                ++this.device.mFreeErrorCount1;
                Log.i("lyj", "-----------result free error 1 receive");
                if (this.device.mFreeErrorCount1 >= this.device.mFreeErrorMaxCount1) {
                    this.device.mFreeSignal1 = false;
                }
                // The timer is cancelled on any failed write, even below the error limit; in that
                // case only the signal stays set.
                try {
                    this.device.mTimerFree1.cancel();
                } catch (Exception e1) {
                    Log.i("blb", "cancel free timer 1 exception");
                } finally {
                    this.device.mTimerFree1 = null;
                    this.device.mTaskFree1 = null;
                }
            }
        }
    }
}
