/*
 * Collects complete packets around the current pointer into mExceptionPackage3 and writes them as
 * a 12-lead file through BluetoothTools. It then reports the saved file's name and path, or
 * failure, to the monitor. The list and mCurrentPointerIndex2 are shared with the monitor: the
 * pointer must be set before the thread starts, and it is set to -1 when the thread ends.
 */
package com.symetia.ecg.axd.lib.collect.btTools;

import android.util.Log;

import java.io.File;

/**
 * Saves a window around mCurrentPointerIndex2 from array mCompletePackageDataBuffer3, passing g_remoteDeviceVersionrate, and
 * reports the result with type 1.
 */
final class Save12LeadsOffsetThread extends Thread {
    final PackageReceiveHandler holder;

    Save12LeadsOffsetThread(PackageReceiveHandler holder) {
        this.holder = holder;
    }

    public final void run() {
        super.run();
        // Cleared first, so packets left from an earlier save are not written again.
        holder.monitor.mExceptionPackage3.clear();

        // From mExceptionTimeHasCost × mPackageCountPerSecond entries before mCurrentPointerIndex2 to mExceptionTimeExtraNeeded × mPackageCountPerSecond
        // after. With 1000, 5, 5 and 50 this gives 750 to 1249.
        for(int i = holder.monitor.mCurrentPointerIndex2 - holder.monitor.mExceptionTimeHasCost * holder.monitor.mPackageCountPerSecond; i < holder.monitor.mCurrentPointerIndex2 + holder.monitor.mExceptionTimeExtraNeeded * holder.monitor.mPackageCountPerSecond; ++i) {
            // Indices wrap modulo 3000.
            holder.monitor.mExceptionPackage3.add(holder.monitor.mCompletePackageDataBuffer3[i % InteractMonitorData.REAL_TIME_HEART_RATE_PACKAGE_ARRAY_MAX_SIZE]);
        }

        // Returns a path; success is judged from the file on disk, not from this call.
        String filePath = BluetoothTools.saveToFile12Leads3(holder.monitor.mTargetBinFileNamePrefix, holder.monitor.mExceptionPackage3, AppBluetoothMsg.g_remoteDeviceVersionrate);
        Log.i("blb", "----blb save data");
        File file = new File(filePath);
        // A missing or zero-length file counts as a failed save and is reported with a null name
        // and path.
        if (file.exists() && file.length() != 0) {
            holder.monitor.binFileIsAlreadySave(true, file.getName(), file.getAbsolutePath(), 1);
        } else {
            holder.monitor.binFileIsAlreadySave(false, null, null, 1);
        }

        Log.i("blb", "-----blb save handler");
        // Cleared and reset to -1 only after the result is reported.
        holder.monitor.mExceptionPackage3.clear();
        holder.monitor.mCurrentPointerIndex2 = -1;
    }
}
