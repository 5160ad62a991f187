/*
 * Background thread that writes the monitor's mFactoryCatchDataModeBehind2 data to a bin file
 * through saveCompletePackageData2. It reports success with the file name and path, or failure
 * with nulls, and then resets the start-index distance to -1.
 */
package com.symetia.ecg.axd.lib.collect.btTools;

import java.io.File;

/**
 * 数据整体保存到本地
 */
final class CompletePackageSaveThread extends Thread{
    final InteractMonitorData monitorData;

    CompletePackageSaveThread(InteractMonitorData monitorData) {
        this.monitorData = monitorData;
    }

    @Override
    public final void run() {
        super.run();
        String savedPath = InteractMonitorData.mBluetoothTools.saveCompletePackageData2(this.monitorData.mFactoryCatchDataModeBehind2,
                this.monitorData.mTargetBinFileNamePrefix);
        File savedFile;
        // Success needs a file that exists and has a length above zero; an empty file counts as
        // failure.
        if ((savedFile = new File(savedPath)).exists() && savedFile.length() != 0L) {
            this.monitorData.binFileIsAlreadySave(true, savedFile.getName(), savedFile.getAbsolutePath(),
                    0);
        } else {
            this.monitorData.binFileIsAlreadySave(false, null, null,
                    0);
        }

        // Runs after the report, so the -1 reset happens on both success and failure.
        this.monitorData.mFactoryCatchDataBehindStartIndexDistance = -1;
    }
}
