/*
 * Background save of an event window taken from the shared list mRealTimeHeartRatePackage. It
 * collects entries around mCurrentPointerIndex1 into mExceptionPackage1, writes them with
 * saveToFile12Leads and reports with type 1 through binFileIsAlreadySave, passing a name and path
 * only when the file exists and is non-empty. Afterwards it resets mCatchExceptionPackageCount1 to
 * 0, empties the list and sets mCurrentPointerIndex1 to -1.
 */
package com.symetia.ecg.axd.lib.collect.btTools;

import android.util.Log;

import java.io.File;

final class Save12LeadsThread extends Thread {
    final PackageReceiveHandler holder;

    Save12LeadsThread(PackageReceiveHandler holder) {
        this.holder = holder;
    }

    public final void run() {
        super.run();
        // Emptied first so the window starts from a fresh list.
        holder.monitor.mExceptionPackage1.clear();

        // Copies a window from mExceptionTimeHasCost × mPackageCountPerSecond entries before mCurrentPointerIndex1 up to
        // mExceptionTimeExtraNeeded × mPackageCountPerSecond after it. With 1000, 5, 5 and 50 this gives indices 750 to
        // 1249.
        for(int i = holder.monitor.mCurrentPointerIndex1 - holder.monitor.mExceptionTimeHasCost * holder.monitor.mPackageCountPerSecond; i < holder.monitor.mCurrentPointerIndex1 + holder.monitor.mExceptionTimeExtraNeeded * holder.monitor.mPackageCountPerSecond;
             ++i) {
            // get with an index reduced modulo REAL_TIME_HEART_RATE_PACKAGE_ARRAY_MAX_SIZE reads
            // the list as a ring.
            holder.monitor.mExceptionPackage1.add(InteractMonitorData.mRealTimeHeartRatePackage.get(i % InteractMonitorData.REAL_TIME_HEART_RATE_PACKAGE_ARRAY_MAX_SIZE));
        }

        String filePath = BluetoothTools.saveToFile12Leads(holder.monitor.mTargetBinFileNamePrefix, holder.monitor.mExceptionPackage1);
        Log.i("blb", "----blb save data");
        File file = new File(filePath);
        if (file.exists() && file.length() != 0) {
            // The file's name and absolute path are reported only when it exists with a nonzero
            // length.
            holder.monitor.binFileIsAlreadySave(true, file.getName(), file.getAbsolutePath(), 1);
        } else {
            holder.monitor.binFileIsAlreadySave(false, null, null, 1);
        }

        Log.i("blb", "-----blb save handler");
        holder.monitor.mCatchExceptionPackageCount1 = 0;
        holder.monitor.mExceptionPackage1.clear();
        holder.monitor.mCurrentPointerIndex1 = -1;
    }
}
