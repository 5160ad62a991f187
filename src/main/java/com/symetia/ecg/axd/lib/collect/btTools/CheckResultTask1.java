/*
 * Parses buffered version 1 bytes from the shared receive ring and stops itself once reading
 * stalls. While mReadFlag1 is set, each run parses one window of two frames when enough unread
 * bytes are ahead, then advances the read counters. It counts consecutive runs in which neither
 * the read index nor mIndexTotal moved. At mBlockMaxCount1 it clears the flag, cancels its timer
 * and drops both references.
 */
package com.symetia.ecg.axd.lib.collect.btTools;

import android.util.Log;

import java.util.TimerTask;

/**
 * Version 1 counterpart of ReadBlockCheckTask, on the version 1 flags, counters and timer.
 */
final class CheckResultTask1 extends TimerTask {
    final ReceiveDataFromDevice device;

    CheckResultTask1(ReceiveDataFromDevice device) {
        this.device = device;
    }

    @Override
    public final void run() {
        if (this.device.mReadFlag1) {
            // Parses only when more than two frame lengths are written but unread, so a window
            // never reaches bytes still arriving; e.g. frame 100, written 500, read 250 parses
            // because 250 < 300.
            if (this.device.mIndexTotalReadBytes < this.device.mIndexTotalWriteBytes - (this.device.ATotalPackageLength << 1)) {
                int readIndex = this.device.mIndexTotalRead;
                readIndex = this.device.checkAndConstructObject1(this.device.mDataReceiveTotal, readIndex, readIndex + (this.device.ATotalPackageLength << 1));
                // Bytes consumed are the returned index minus the start, added to the running
                // total; this is done before the index wraps, so the difference cannot go
                // negative.
                this.device.mIndexTotalReadBytes = readIndex - this.device.mIndexTotalRead + this.device.mIndexTotalReadBytes;
                // Wraps the index back into the buffer: e.g. max 4000 and returned 4100 gives 100.
                if (readIndex >= this.device.MAX_EFFECTIVE_LENGTH) {
                    this.device.mIndexTotalRead = readIndex % this.device.MAX_EFFECTIVE_LENGTH;
                } else {
                    this.device.mIndexTotalRead = readIndex;
                }
            }
            // A run counts as blocked only if both the read index and mIndexTotal are unchanged
            // since the previous run; any movement resets the count.
            if (this.device.mLastRead1 == this.device.mIndexTotalRead && this.device.mLastTotal1 == this.device.mIndexTotal) {
                ++this.device.mBlockCount1;
            } else {
                this.device.mBlockCount1 = 0;
            }
            this.device.mLastRead1 = this.device.mIndexTotalRead;
            this.device.mLastTotal1 = this.device.mIndexTotal;
            if (this.device.mBlockCount1 >= this.device.mBlockMaxCount1) {
                Log.i(this.device.Tag, "arrange block max, stop check version 1 data from bluetooth device");
                this.device.mReadFlag1 = false;
                try {
                    this.device.mCheckResultTimer1.cancel();
                } catch (Exception e) {
                    Log.i("blb", "----cancel check timer 1 exception");
                } finally {
                    this.device.mCheckResultTimer1 = null;
                    this.device.mCheckResultTimerTask1 = null;
                }
            }
        }
    }
}
