package com.symetia.ecg.axd.lib.collect.btTools;

import java.io.File;

/**
 * Saves the packages collected in access$6700 and reports the result with type 0.
 */
final class SimulationSaveThread extends Thread {
    final InteractMonitorHandler handler;

    SimulationSaveThread(InteractMonitorHandler handler) {
        this.handler = handler;
    }

    public final void run() {
        super.run();
        InteractMonitorData.access$1000();
        String filePath = BluetoothTools.saveToFile12LeadsSimulation(InteractMonitorData.access$6700(handler.monitor), InteractMonitorData.access$2200(handler.monitor));
        // Cleared after the save whether or not a file was written. access$6600 is already false,
        // so nothing is added while saving.
        InteractMonitorData.access$6700(handler.monitor).clear();
        File file = new File(filePath);
        if (file.exists() && file.length() != 0) {
            handler.monitor.binFileIsAlreadySave(true, file.getName(), file.getAbsolutePath(), 0);
        } else {
            handler.monitor.binFileIsAlreadySave(false, null, null, 0);
        }

    }
}
