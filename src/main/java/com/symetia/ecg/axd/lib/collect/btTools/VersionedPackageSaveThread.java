/*
 * Background thread that saves the monitor's third behind-buffer through saveCompletePackageData3,
 * passing the prefix and the remote device's version rate from AppBluetoothMsg. It reports the
 * saved file or a failure with a last argument of 0, then resets the start-index distance to -1.
 */
package com.symetia.ecg.axd.lib.collect.btTools;

import java.io.File;

/**
 * 根据版本号  存储 数据到本地
 */
final class VersionedPackageSaveThread extends Thread {
    final InteractMonitorData monitorData;

    VersionedPackageSaveThread(InteractMonitorData monitorData) {
        this.monitorData = monitorData;
    }

    @Override
    public final void run() {
        super.run();
        String savedPath = InteractMonitorData.mBluetoothTools.saveCompletePackageData3(this.monitorData.mFactoryCatchDataModeBehind3//数据
                , this.monitorData.mTargetBinFileNamePrefix//路径
                , AppBluetoothMsg.g_remoteDeviceVersionrate);

        File savedFile;
        // A zero-length or missing file is reported as failure with a null name and path; the -1
        // reset below runs in both cases.
        if ((savedFile = new File(savedPath)).exists() && savedFile.length() != 0L) {
            this.monitorData.binFileIsAlreadySave(true, savedFile.getName(), savedFile.getAbsolutePath(), 0);
        } else {
            this.monitorData.binFileIsAlreadySave(false, null, null, 0);
        }
        this.monitorData.mFactoryCatchDataBehindStartIndexDistance = -1;
    }
}
