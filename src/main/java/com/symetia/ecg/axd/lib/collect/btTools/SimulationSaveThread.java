package com.symetia.ecg.axd.lib.collect.btTools;

import java.io.File;

/**
 * Saves the packages collected in mListDataSetSimulation and reports the result with type 0.
 */
final class SimulationSaveThread extends Thread {
    final InteractMonitorHandler handler;

    SimulationSaveThread(InteractMonitorHandler handler) {
        this.handler = handler;
    }

    public final void run() {
        super.run();
        String filePath = BluetoothTools.saveToFile12LeadsSimulation(handler.monitor.mListDataSetSimulation, handler.monitor.mTargetBinFileNamePrefix);
        // Cleared after the save whether or not a file was written. mDigestCatchDataBehindSimulation is already false,
        // so nothing is added while saving.
        handler.monitor.mListDataSetSimulation.clear();
        File file = new File(filePath);
        if (file.exists() && file.length() != 0) {
            handler.monitor.binFileIsAlreadySave(true, file.getName(), file.getAbsolutePath(), 0);
        } else {
            handler.monitor.binFileIsAlreadySave(false, null, null, 0);
        }

    }
}
