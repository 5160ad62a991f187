/*
 * Saves a window of the 250 Hz ring around mCurrentPointerIndex2 for a PackageHandler. It copies
 * the slots into mExceptionPackage2_250hz, writes them with saveToFile12Leads2_250hz and reports
 * type 1, then clears the list and the anchor.
 */
package com.symetia.ecg.axd.lib.collect.btTools;

import android.util.Log;

import java.io.File;

final class SaveTwelveLeads250HzThread extends Thread {
    final PackageHandler callback;

    SaveTwelveLeads250HzThread(PackageHandler handler) {
        super();
        callback = handler;
    }

    @Override
    public final void run() {
        super.run();
        /*保存12导联数据，250hz的*/
        callback.monitorData.mExceptionPackage2_250hz.clear();
        // Unlike the simulation window, the units here are single mPackageCountPerSecond blocks;
        // e.g. anchor 500, mPackageCountPerSecond 250, 2 before and 3 after copies 0 to 1249. The
        // start must stay non-negative, since Java's % keeps the sign.
        for (int j = callback.monitorData.mCurrentPointerIndex2 - callback.monitorData.mExceptionTimeHasCost * callback.monitorData.mPackageCountPerSecond; j < callback.monitorData.mCurrentPointerIndex2 + callback.monitorData.mExceptionTimeExtraNeeded * callback.monitorData.mPackageCountPerSecond; j++) {
            callback.monitorData.mExceptionPackage2_250hz
                    .add(callback.monitorData.completePackageData250Hz2s[j % InteractMonitorData.REAL_TIME_HEART_RATE_PACKAGE_ARRAY_MAX_SIZE]);
        }
        String binFilePathName = BluetoothTools.saveToFile12Leads2_250hz(callback.monitorData.mTargetBinFileNamePrefix,
                callback.monitorData.mExceptionPackage2_250hz);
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
        callback.monitorData.mExceptionPackage2_250hz.clear();
        // The anchor goes back to -1 only after the callback and the list clearing.
        callback.monitorData.mCurrentPointerIndex2 = -1;
    }
}
