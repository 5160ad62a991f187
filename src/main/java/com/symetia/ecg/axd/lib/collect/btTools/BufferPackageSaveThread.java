/*
 * Background thread that writes the shared behind-buffer of real-time heart-rate packages to a bin
 * file named from the monitor's prefix. It then empties that buffer and reports the result to the
 * monitor with a last argument of 0.
 */
package com.symetia.ecg.axd.lib.collect.btTools;

import java.io.File;

/**
 * 保存缓冲区中的数据包并清空缓冲区
 */
final class BufferPackageSaveThread extends Thread{

    final PackageHandler handler;

    BufferPackageSaveThread(PackageHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void run() {
        super.run();
        String savedPath = InteractMonitorData.mBluetoothTools.saveCompletePackageData(InteractMonitorData.mRealTimeHeartRatePackageBehind, this.handler.monitorData.mTargetBinFileNamePrefix);
        // The buffer is cleared whether or not the write produced a file, so a failed save loses
        // those packages.
        InteractMonitorData.mRealTimeHeartRatePackageBehind.clear();
        File savedFile;
        // A save counts only if the returned path exists and is non-empty; otherwise failure is
        // reported with a null name and path.
        if ((savedFile = new File(savedPath)).exists() && savedFile.length() != 0L) {
            this.handler.monitorData.binFileIsAlreadySave(true, savedFile.getName(), savedFile.getAbsolutePath(), 0);
        } else {
            this.handler.monitorData.binFileIsAlreadySave(false, null, null, 0);
        }
    }
}
