package com.symetia.ecg.axd.lib.collect.btTools;

import java.io.File;

/**
 * Saves array mCompletePackageDataBuffer2 entries from mDigestDataBehindStartIndex up to endIndex (exclusive) and reports the
 * result with type 0.
 */
final class SavePackageRangeThread extends Thread {
    final PackageReceiveHandler holder;
    final int endIndex;

    SavePackageRangeThread(PackageReceiveHandler holder, int endIndex) {
        this.holder = holder;
        this.endIndex = endIndex;
    }

    public final void run() {
        super.run();

        // If mDigestDataBehindStartIndex is not below endIndex, an empty list is saved. Indices wrap modulo 3000,
        // so 2990 to 3010 reads slots 2990 to 2999, then 0 to 9.
        for(int i = holder.monitor.mDigestDataBehindStartIndex; i < endIndex; ++i) {
            InteractMonitorData.mRealTimeHeartRatePackage2Behind.add(holder.monitor.mCompletePackageDataBuffer2[i % InteractMonitorData.REAL_TIME_HEART_RATE_PACKAGE_ARRAY_MAX_SIZE]);
        }

        String filePath = InteractMonitorData.mBluetoothTools.saveCompletePackageData2(InteractMonitorData.mRealTimeHeartRatePackage2Behind, holder.monitor.mTargetBinFileNamePrefix);
        InteractMonitorData.mRealTimeHeartRatePackage2Behind.clear();
        File file = new File(filePath);
        if (file.exists() && file.length() != 0) {
            holder.monitor.binFileIsAlreadySave(true, file.getName(), file.getAbsolutePath(), 0);
        } else {
            holder.monitor.binFileIsAlreadySave(false, null, null, 0);
        }

        // Reset to -1 after the result is reported.
        holder.monitor.mDigestDataBehindStartIndex = -1;
    }
}
