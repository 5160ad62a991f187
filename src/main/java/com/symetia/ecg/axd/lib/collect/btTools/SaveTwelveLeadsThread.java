/*
 * Writes the twelve-lead window around mCurrentPointerIndex2 from the mCompletePackageDataBuffer2
 * ring for a PackageHandler. The slots are gathered into mExceptionPackage2 and saved by
 * saveToFile12Leads2 with the file prefix, and the outcome goes to binFileIsAlreadySave as type 1.
 * Afterwards the list is emptied and the anchor set to -1, in that order and after the callback.
 */
package com.symetia.ecg.axd.lib.collect.btTools;

import android.util.Log;

import java.io.File;

final class SaveTwelveLeadsThread extends Thread {
    final PackageHandler callback;

    SaveTwelveLeadsThread(PackageHandler callback) {
        super();
        this.callback = callback;
    }

    @Override
    public final void run() {
        super.run();
        // Cleared first, so an earlier run's packets don't end up in this file.
        callback.monitorData.mExceptionPackage2.clear();
        // The window runs from mExceptionTimeHasCost*mPackageCountPerSecond samples before the start to
        // mExceptionTimeExtraNeeded*mPackageCountPerSecond after, wrapping at 3000; e.g. start 2900, mPackageCountPerSecond 100, before 1,
        // after 2 reads 2800 to 3099, i.e. slots 2800-2999 then 0-99.
        for (int j = callback.monitorData.mCurrentPointerIndex2 - callback.monitorData.mExceptionTimeHasCost * callback.monitorData.mPackageCountPerSecond; j < callback.monitorData.mCurrentPointerIndex2 + callback.monitorData.mExceptionTimeExtraNeeded * callback.monitorData.mPackageCountPerSecond; j++) {
            // A window whose start falls below 0 would give a negative slot, since Java's % keeps
            // the sign, so the anchor must be at least
            // mExceptionTimeHasCost*mPackageCountPerSecond.
            callback.monitorData.mExceptionPackage2
                    .add(callback.monitorData.mCompletePackageDataBuffer2[j % InteractMonitorData.REAL_TIME_HEART_RATE_PACKAGE_ARRAY_MAX_SIZE]);
        }
        String binFilePathName = BluetoothTools.saveToFile12Leads2(callback.monitorData.mTargetBinFileNamePrefix,
                callback.monitorData.mExceptionPackage2);
        Log.i("blb", "----blb save data");
        File binFile = new File(binFilePathName);
        if (binFile.exists() && (binFile.length() != 0)) {
            callback.monitorData.binFileIsAlreadySave(true, binFile.getName(), binFile.getAbsolutePath(),
                    1);
        } else {
            callback.monitorData.binFileIsAlreadySave(false, null, null,
                    1);
        }

        Log.i("blb", "-----blb save handler");
        /*清空临时数组*/
        callback.monitorData.mExceptionPackage2.clear();
        callback.monitorData.mCurrentPointerIndex2 = -1;
    }
}
