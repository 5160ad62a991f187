/*
 * Copies the span from mDigestDataBehindStartIndex up to the exclusive endIndex out of the
 * mCompletePackageDataBuffer2 ring into a static list and writes it with saveCompletePackageData2.
 * It then reports type 0 to the monitor, with the file's name and path, or false with nulls.
 */
package com.symetia.ecg.axd.lib.collect.btTools;

import java.io.File;

final class SavePackageThread extends Thread {
    final PackageHandler callback;
    final int endIndex;

    SavePackageThread(PackageHandler handler, int endIndex) {
        super();
        callback = handler;
        this.endIndex = endIndex;
    }

    @Override
    public final void run() {
        super.run();
        for (int i = callback.monitorData.mDigestDataBehindStartIndex; i < endIndex; i++) {
            InteractMonitorData.mRealTimeHeartRatePackage2Behind.add(callback.monitorData.mCompletePackageDataBuffer2[i % InteractMonitorData.REAL_TIME_HEART_RATE_PACKAGE_ARRAY_MAX_SIZE]);
        }
        String path = InteractMonitorData.mBluetoothTools.saveCompletePackageData2(InteractMonitorData.mRealTimeHeartRatePackage2Behind, callback.monitorData.mTargetBinFileNamePrefix);
        InteractMonitorData.mRealTimeHeartRatePackage2Behind.clear();
        File binFile = new File(path);
        // Success needs the file to exist and be non-empty; the start index is reset to -1 only
        // after this callback.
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
