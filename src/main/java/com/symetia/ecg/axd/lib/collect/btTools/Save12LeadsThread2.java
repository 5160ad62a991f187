/*
 * Writes the collected window with saveToFile12Leads2 and passes a name and path to
 * binFileIsAlreadySave only when the file exists and is non-empty; otherwise it reports false with
 * nulls. mExceptionPackage2 is emptied before and after the save. mCurrentPointerIndex2 ends at
 * -1, and it is the same index field that Save12Leads250HzThread resets.
 */
package com.symetia.ecg.axd.lib.collect.btTools;

import android.util.Log;

import java.io.File;

/**
 * Saves a window around mCurrentPointerIndex2 from array mCompletePackageDataBuffer2 and reports the result with type 1.
 */
final class Save12LeadsThread2 extends Thread {
    final PackageReceiveHandler holder;

    Save12LeadsThread2(PackageReceiveHandler holder) {
        this.holder = holder;
    }

    public final void run() {
        super.run();
        holder.monitor.mExceptionPackage2.clear();

        // The window runs from mExceptionTimeHasCost × mPackageCountPerSecond entries before mCurrentPointerIndex2 to mExceptionTimeExtraNeeded
        // × mPackageCountPerSecond after. With 1000, 5, 5 and 50 this gives 750 to 1249.
        for(int i = holder.monitor.mCurrentPointerIndex2 - holder.monitor.mExceptionTimeHasCost * holder.monitor.mPackageCountPerSecond; i < holder.monitor.mCurrentPointerIndex2 + holder.monitor.mExceptionTimeExtraNeeded * holder.monitor.mPackageCountPerSecond; ++i) {
            // Slot indices wrap modulo REAL_TIME_HEART_RATE_PACKAGE_ARRAY_MAX_SIZE, so a window
            // crossing the end of the array continues at slot 0.
            holder.monitor.mExceptionPackage2.add(holder.monitor.mCompletePackageDataBuffer2[i % InteractMonitorData.REAL_TIME_HEART_RATE_PACKAGE_ARRAY_MAX_SIZE]);
        }

        String filePath = BluetoothTools.saveToFile12Leads2(holder.monitor.mTargetBinFileNamePrefix, holder.monitor.mExceptionPackage2);
        Log.i("blb", "----blb save data");
        File file = new File(filePath);
        // A missing or empty file is reported as a failure.
        if (file.exists() && file.length() != 0) {
            holder.monitor.binFileIsAlreadySave(true, file.getName(), file.getAbsolutePath(), 1);
        } else {
            holder.monitor.binFileIsAlreadySave(false, null, null, 1);
        }

        Log.i("blb", "-----blb save handler");
        holder.monitor.mExceptionPackage2.clear();
        holder.monitor.mCurrentPointerIndex2 = -1;
    }
}
