/*
 * Runs off the handler thread for a PackageHandler with an exclusive end index; it reads the
 * monitor's completePackageData250Hz2s ring and uses a static shared list as scratch space.
 */
package com.symetia.ecg.axd.lib.collect.btTools;

import java.io.File;

/**
 * Saves the user-selected span from the 250 Hz ring buffer, reports it as type 0, then resets
 * mDigestDataBehindStartIndex to -1.
 */
final class SavePackage250HzThread extends Thread {
    final PackageHandler callback;
    final int endIndex;
    SavePackage250HzThread(PackageHandler handler, int endIndex) {
        super();
        callback = handler;
        this.endIndex=endIndex;
    }

    @Override
    public final void run() {
        super.run();
        /*保存用户选定的片段*/
        for (int i = callback.monitorData.mDigestDataBehindStartIndex; i < endIndex; i++) {
            InteractMonitorData.mRealTimeHeartRatePackage250hzBehind.add(callback.monitorData.completePackageData250Hz2s[i
                    % InteractMonitorData.REAL_TIME_HEART_RATE_PACKAGE_ARRAY_MAX_SIZE]);
        }
        String path = InteractMonitorData.mBluetoothTools.saveCompletePackageData2_250hz(InteractMonitorData.mRealTimeHeartRatePackage250hzBehind, callback.monitorData.mTargetBinFileNamePrefix);
        // The static list is emptied right after the write, so the next save starts empty.
        InteractMonitorData.mRealTimeHeartRatePackage250hzBehind.clear();
        File binFile = new File(path);
        if (binFile.exists() && (binFile.length() != 0)) {
            callback.monitorData.binFileIsAlreadySave(true, binFile.getName(), binFile.getAbsolutePath(),
                    0);
        } else {
            callback.monitorData.binFileIsAlreadySave(false, null, null,
                    0);
        }
        callback.monitorData.mDigestDataBehindStartIndex = -1;
    }
}
