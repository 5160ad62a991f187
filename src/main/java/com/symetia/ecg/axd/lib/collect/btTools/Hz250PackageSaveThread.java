/*
 * Background thread that saves the monitor's 250 Hz data buffer with
 * saveCompletePackageData2_250hz under the file-name prefix. It reports success or failure with a
 * last argument of 0, then sets the start-index distance to -1.
 */
package com.symetia.ecg.axd.lib.collect.btTools;

import java.io.File;

/**
 * 存储 250 HZ
 */
final class Hz250PackageSaveThread extends Thread{

    final InteractMonitorData monitorData;

    Hz250PackageSaveThread(InteractMonitorData monitorData) {
        this.monitorData = monitorData;
    }

    @Override
    public final void run() {
        super.run();
        String savedPath = InteractMonitorData.mBluetoothTools.saveCompletePackageData2_250hz(this.monitorData.mFactoryCatchDataModeBehind250HZ, this.monitorData.mTargetBinFileNamePrefix);
        File savedFile;
        // Failure covers both a missing file and a zero-length one; both report a null name and
        // path.
        if ((savedFile = new File(savedPath)).exists() && savedFile.length() != 0L) {
            this.monitorData.binFileIsAlreadySave(true, savedFile.getName(), savedFile.getAbsolutePath(), 0);
        } else {
            this.monitorData.binFileIsAlreadySave(false, null, null, 0);
        }
        this.monitorData.mFactoryCatchDataBehindStartIndexDistance = -1;
    }
}
