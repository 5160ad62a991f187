package com.symetia.ecg.axd.lib.collect.btTools;

import android.util.Log;

import java.util.TimerTask;

/**
 * 250 Hz (version 4) counterpart of ReadBlockCheckTask: parses at most one 138-byte frame per run
 * and stops its timer after mBlockMaxCount2 runs without movement.
 */
class CheckResultTask250Hz extends TimerTask {
    final ReceiveDataFromDevice device;

    CheckResultTask250Hz(ReceiveDataFromDevice device) {
        this.device = device;
    }

    int frameLength() {
        return device.ATotalPackageLength2_250hz;
    }

    int parse(int from, int to) {
        return device.checkAndConstructObject2_250hz(device.mDataReceiveTotal, from, to);
    }

    @Override
    public final void run() {
        if (this.device.mReadFlag2) {
            if (this.device.mIndexTotalReadBytes < this.device.mIndexTotalWriteBytes - (frameLength() << 1)) {
                this.device.isSendstartcmdagain = false;
                int readIndex = this.device.mIndexTotalRead;
                readIndex = parse(readIndex, readIndex + (frameLength() << 1));
                this.device.mIndexTotalReadBytes = readIndex - this.device.mIndexTotalRead + this.device.mIndexTotalReadBytes;
                if (readIndex >= this.device.MAX_EFFECTIVE_LENGTH) {
                    this.device.mIndexTotalRead = readIndex % this.device.MAX_EFFECTIVE_LENGTH;
                } else {
                    this.device.mIndexTotalRead = readIndex;
                }
            }
            if (this.device.mLastRead2 == this.device.mIndexTotalRead && this.device.mLastTotal2 == this.device.mIndexTotal) {
                ++this.device.mBlockCount2;
            } else {
                this.device.mBlockCount2 = 0;
            }
            this.device.mLastRead2 = this.device.mIndexTotalRead;
            this.device.mLastTotal2 = this.device.mIndexTotal;
            if (this.device.mBlockCount2 >= this.device.mBlockMaxCount2) {
                Log.i(this.device.Tag, "arrange block max, stop check " + getClass().getSimpleName());
                this.device.mReadFlag2 = false;
                try {
                    this.device.mCheckResultTimer2.cancel();
                } catch (Exception e) {
                    Log.i("blb", "----cancel check timer 2 exception");
                } finally {
                    this.device.mCheckResultTimer2 = null;
                    this.device.mCheckResultTimerTask2 = null;
                }
            }
        }
    }
}
