/*
 * Runs off the handler thread for a PackageHandler: it copies the mCompletePackageDataBuffer3
 * slots from mDigestDataBehindStartIndex up to the exclusive endIndex into a static list, writes
 * them and checks the file, then resets the start index to -1 last.
 */
package com.symetia.ecg.axd.lib.collect.btTools;

import java.io.File;

/**
 * Saves the user-selected span from mCompletePackageDataBuffer3 together with the version rate and
 * reports it as type 0.
 */
final class SavePackageWithVersionThread extends Thread {
    final PackageHandler callback;
    final int endIndex;

    SavePackageWithVersionThread(PackageHandler handler, int endIndex) {
        super();
        callback = handler;
        this.endIndex = endIndex;
    }

    @Override
    public final void run() {
        super.run();
        /*保存用户选定的片段*/
        for (int i = callback.monitorData.mDigestDataBehindStartIndex; i < endIndex; i++) {
            // Indices wrap with the modulo. The start must be non-negative because Java's % keeps
            // the sign, and a start at or past endIndex copies nothing.
            InteractMonitorData.mRealTimeHeartRatePackage3Behind.add(callback.monitorData.mCompletePackageDataBuffer3[i
                    % InteractMonitorData.REAL_TIME_HEART_RATE_PACKAGE_ARRAY_MAX_SIZE]);
        }
        String path = InteractMonitorData.mBluetoothTools.saveCompletePackageData3(InteractMonitorData.mRealTimeHeartRatePackage3Behind, callback.monitorData.mTargetBinFileNamePrefix,AppBluetoothMsg.g_remoteDeviceVersionrate);
        // Clearing the static list after the write keeps the next save from reusing these packets.
        InteractMonitorData.mRealTimeHeartRatePackage3Behind.clear();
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
