/*
 * Timer task that, while mReadFlag2 is set, parses bytes from the ring buffer mDataReceiveTotal
 * and detects a stalled stream. A run parses one two-frame chunk only when more than that lies
 * between the read and write byte counters. It then advances the absolute read count by what the
 * parser consumed, wraps the read index, and compares the read index and mIndexTotal with the
 * previous run. After mBlockMaxCount2 consecutive unchanged runs it clears mReadFlag2, cancels
 * mCheckResultTimer2 and nulls the timer and task fields. frameLength and parse are the hooks that
 * subclasses override.
 */
package com.symetia.ecg.axd.lib.collect.btTools;

import android.util.Log;

import java.util.TimerTask;

class ReadBlockCheckTask extends TimerTask {
    final ReceiveDataFromDevice device;

    ReadBlockCheckTask(ReceiveDataFromDevice device) {
        this.device = device;
    }

    /** The frame length of the device version this task parses; subclasses parse other versions. */
    int frameLength() {
        return device.ATotalPackageLength2;
    }

    /**
     * Returns the index where parsing stopped; run treats its distance from the starting index as
     * the bytes consumed.
     */
    int parse(int from, int to) {
        return device.checkAndConstructObject2(device.mDataReceiveTotal, from, to);
    }

    public final void run() {
        if (this.device.mReadFlag2) {
            // The comparison is strict, so with a frame length of 100 parsing starts only when the
            // write count exceeds the read count by more than 200.
            if (this.device.mIndexTotalReadBytes < this.device.mIndexTotalWriteBytes - (frameLength() << 1)) {
                this.device.isSendstartcmdagain = false;
                int readIndex = this.device.mIndexTotalRead;
                readIndex = parse(readIndex, readIndex + (frameLength() << 1));
                // The consumed amount is added before wrapping: from read index 9900 with a return
                // of 10100, the count grows by 200.
                this.device.mIndexTotalReadBytes = readIndex - this.device.mIndexTotalRead + this.device.mIndexTotalReadBytes;
                // The index wraps modulo MAX_EFFECTIVE_LENGTH; if that were 10000, a return of
                // 10100 would become 100.
                if (readIndex >= this.device.MAX_EFFECTIVE_LENGTH) {
                    this.device.mIndexTotalRead = readIndex % this.device.MAX_EFFECTIVE_LENGTH;
                } else {
                    this.device.mIndexTotalRead = readIndex;
                }

                Log.i("lyj", "------------mIndexTotalRead1:" + this.device.mIndexTotalRead + ", indextotal:" + this.device.mIndexTotal);
            }

            // A run counts as blocked only when neither the read index nor mIndexTotal has moved
            // since the previous run.
            if (this.device.mLastRead2 == this.device.mIndexTotalRead && this.device.mLastTotal2 == this.device.mIndexTotal) {
                ++this.device.mBlockCount2;
            } else {
                this.device.mBlockCount2 = 0;
            }

            this.device.mLastRead2 = this.device.mIndexTotalRead;
            this.device.mLastTotal2 = this.device.mIndexTotal;
            Log.i("blb", "blockCount2:" + this.device.mBlockCount2);
            if (this.device.mBlockCount2 >= this.device.mBlockMaxCount2) {
                String tag = this.device.Tag;
                Log.i(tag, "arrange block max, stop check data from bluetooth device");
                this.device.mReadFlag2 = false;

                try {
                    this.device.mCheckResultTimer2.cancel();
                } catch (Exception e) {
                    Log.i("blb", "----cancel check timer 2 exception");
                } finally {
                    this.device.mCheckResultTimer2 = null;
                    this.device.mCheckResultTimerTask2 = null;
                }

            } else {
                Log.i("blb", "------------------read and total's index:" + this.device.mIndexTotalRead + ", " + this.device.mIndexTotal + ", blockCount:" + this.device.mBlockCount2);
            }
        }
    }
}
