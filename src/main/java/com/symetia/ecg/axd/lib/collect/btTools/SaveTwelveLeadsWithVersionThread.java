/*
 * Run for a PackageHandler, it copies the slots around mCurrentPointerIndex2 into
 * mExceptionPackage3 and writes them with the file prefix. It reports type 1 with the file's name
 * and path, or false with nulls, then clears the list and resets the anchor to -1.
 */
package com.symetia.ecg.axd.lib.collect.btTools;

import android.util.Log;

import java.io.File;

/**
 * Twelve-lead save that reads mCompletePackageDataBuffer3 and passes the device version rate to
 * the file writer.
 */
final class SaveTwelveLeadsWithVersionThread extends Thread {
    final PackageHandler callback;

    SaveTwelveLeadsWithVersionThread(PackageHandler handler) {
        super();
        callback = handler;
    }

    @Override
    public final void run() {
        super.run();
        /*保存12导联数据，带设备版本频率*/
        callback.monitorData.mExceptionPackage3.clear();
        // The window covers mExceptionTimeHasCost*mPackageCountPerSecond slots before the anchor
        // and mExceptionTimeExtraNeeded*mPackageCountPerSecond from it; e.g. anchor 400, 200 per
        // unit, 1 before and 2 after copies 200 to 799. The start must be non-negative, because
        // Java's % keeps the sign.
        for (int j = callback.monitorData.mCurrentPointerIndex2 - callback.monitorData.mExceptionTimeHasCost * callback.monitorData.mPackageCountPerSecond; j < callback.monitorData.mCurrentPointerIndex2 + callback.monitorData.mExceptionTimeExtraNeeded * callback.monitorData.mPackageCountPerSecond; j++) {
            callback.monitorData.mExceptionPackage3
                    .add(callback.monitorData.mCompletePackageDataBuffer3[j % InteractMonitorData.REAL_TIME_HEART_RATE_PACKAGE_ARRAY_MAX_SIZE]);
        }
        String binFilePathName = BluetoothTools.saveToFile12Leads3(callback.monitorData.mTargetBinFileNamePrefix,
                callback.monitorData.mExceptionPackage3, AppBluetoothMsg.g_remoteDeviceVersionrate);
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
        callback.monitorData.mExceptionPackage3.clear();
        callback.monitorData.mCurrentPointerIndex2 = -1;
    }
}
