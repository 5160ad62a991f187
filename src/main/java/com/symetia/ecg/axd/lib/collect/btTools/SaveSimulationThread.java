/*
 * Writes every packet gathered by PackageDataHandler's full capture to one file, clears that list
 * and reports the result as type 0. It is started without join, so the handler keeps running
 * meanwhile.
 */
package com.symetia.ecg.axd.lib.collect.btTools;

import java.io.File;

/*单独一个线程保存仿真数据文件*/
final class SaveSimulationThread extends Thread {
    final PackageDataHandler handler;

    SaveSimulationThread(PackageDataHandler packageDataHandler) {
        super();
        handler=packageDataHandler;
    }

    @Override
    public final void run() {
        super.run();
        String path = BluetoothTools.saveToFile12LeadsSimulation(handler.monitor.mListDataSetSimulation, handler.monitor.mTargetBinFileNamePrefix);
        handler.monitor.mListDataSetSimulation.clear();
        File binFile = new File(path);
        // Success requires an existing, non-empty file; otherwise false is reported with null name
        // and path.
        if (binFile.exists() && (binFile.length() != 0)) {
            handler.monitor.binFileIsAlreadySave(true, binFile.getName(), binFile.getAbsolutePath(),
                    0);
        } else {
            handler.monitor.binFileIsAlreadySave(false, null, null,
                    0);
        }
    }
}
