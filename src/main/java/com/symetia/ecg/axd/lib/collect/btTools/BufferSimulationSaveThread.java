/*
 * Background thread that copies a window of packages around the current pointer out of the
 * circular real-time heart-rate array and writes it as a 12-lead file. It reports the outcome with
 * a last argument of 1, then resets the capture count, the list and the pointer.
 */
package com.symetia.ecg.axd.lib.collect.btTools;

import android.util.Log;

import java.io.File;

final class BufferSimulationSaveThread extends Thread {
    final PackageHandler handler;
    BufferSimulationSaveThread(PackageHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void run() {
        super.run();
        // Cleared first so that a list left over from an earlier save does not prefix the new
        // window.
        this.handler.monitorData.mExceptionPackage1.clear();
        int index = this.handler.monitorData.mCurrentPointerIndex1;
        // The window runs, in packages, from mExceptionTimeHasCost seconds before the pointer to
        // mExceptionTimeExtraNeeded seconds after it. For example, pointer 500, 2 s cost, 3 s
        // extra and 250 packages/s copy indices 0 through 1249. Each index is taken modulo the
        // array size, so indices past the end wrap to the front.
        for(index -= this.handler.monitorData.mExceptionTimeHasCost * this.handler.monitorData.mPackageCountPerSecond; index < this.handler.monitorData.mCurrentPointerIndex1 + this.handler.monitorData.mExceptionTimeExtraNeeded * this.handler.monitorData.mPackageCountPerSecond; ++index) {
            this.handler.monitorData.mExceptionPackage1.add(InteractMonitorData.mRealTimeHeartRatePackage.get(index % InteractMonitorData.REAL_TIME_HEART_RATE_PACKAGE_ARRAY_MAX_SIZE));
        }

        String savedPath = BluetoothTools.saveToFile12Leads(this.handler.monitorData.mTargetBinFileNamePrefix,
                this.handler.monitorData.mExceptionPackage1);//缓冲区

        Log.i("blb", "----blb save data");
        File savedFile;
        // An empty or missing file is reported as failure with a null name and path.
        if ((savedFile = new File(savedPath)).exists() && savedFile.length() != 0L) {
            this.handler.monitorData.binFileIsAlreadySave(true, savedFile.getName(), savedFile.getAbsolutePath(), 1);
        } else {
            this.handler.monitorData.binFileIsAlreadySave(false, null, null, 1);
        }

        Log.i("blb", "-----blb save handler");
        // These resets run after the report, so the next capture starts from a zero count, an
        // empty list and pointer -1.
        this.handler.monitorData.mCatchExceptionPackageCount1 = 0;
        this.handler.monitorData.mExceptionPackage1.clear();
        this.handler.monitorData.mCurrentPointerIndex1 = -1;
    }
}
