/*
 * Background thread that writes the monitor's complete behind-buffer to a bin file through
 * saveCompletePackageData. It reports the outcome with a last argument of 0.
 */
package com.symetia.ecg.axd.lib.collect.btTools;

import java.io.File;

/**
 * 把完整数据包保存到本地文件
 */
final class PackageSaveThread extends Thread {

    final InteractMonitorData monitorData;

    PackageSaveThread(InteractMonitorData monitorData) {
        this.monitorData = monitorData;
    }

    @Override
    public final void run() {
        super.run();

        //把数据最终保存到本地
        String savedPath = InteractMonitorData.mBluetoothTools.saveCompletePackageData(
                this.monitorData.mFactoryCatchDataModeBehind,//传递进来的 完整数据
                this.monitorData.mTargetBinFileNamePrefix);//保存路径

        File savedFile;
        // Unlike the other save threads, this one neither clears its source buffer nor resets the
        // start-index distance after reporting.
        if ((savedFile = new File(savedPath)).exists() && savedFile.length() != 0L) {
            this.monitorData.binFileIsAlreadySave(true, savedFile.getName(), savedFile.getAbsolutePath(),
                    0);
        } else {
            this.monitorData.binFileIsAlreadySave(false, null, null,
                    0);
        }

    }
}
