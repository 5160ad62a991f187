package com.symetia.ecg.axd.lib.collect.btTools;

import android.util.Log;

import java.io.File;

/**
 * Saves a window of lead data around the package position, then resets the selection.
 */
final class BufferSimulationSaveThread extends Thread {
    final PackageHandler handler;
    BufferSimulationSaveThread(PackageHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void run() {
        super.run();
        InteractMonitorData.getLeadsBuffer(this.handler.monitorData).clear();
        int index = InteractMonitorData.getPackagePosition(this.handler.monitorData);
        // Unlike the simulation save, the window is not doubled. With position 500, window size
        // 100 and pre = post = 2, it copies indices 300 to 699, wrapping modulo 3000 over the
        // shared package source.
        for(index -= InteractMonitorData.getPreWindow(this.handler.monitorData) * InteractMonitorData.getWindowSize(this.handler.monitorData); index < InteractMonitorData.getPackagePosition(this.handler.monitorData) + InteractMonitorData.getPostWindow(this.handler.monitorData) * InteractMonitorData.getWindowSize(this.handler.monitorData); ++index) {
            InteractMonitorData.getLeadsBuffer(this.handler.monitorData).add(InteractMonitorData.getPackageSource().get(index % 3000));
        }

        InteractMonitorData.getBluetoothTools();
        String savedPath = BluetoothTools.saveToFile12Leads(InteractMonitorData.getSavePath(this.handler.monitorData),
                InteractMonitorData.getLeadsBuffer(this.handler.monitorData));//缓冲区

        Log.i("blb", "----blb save data");
        File savedFile;
        if ((savedFile = new File(savedPath)).exists() && savedFile.length() != 0L) {
            this.handler.monitorData.binFileIsAlreadySave(true, savedFile.getName(), savedFile.getAbsolutePath(), 1);
        } else {
            this.handler.monitorData.binFileIsAlreadySave(false, (String)null, (String)null, 1);
        }

        Log.i("blb", "-----blb save handler");
        // Reset after reporting: state 0, empty buffer and position -1.
        InteractMonitorData.setLeadsState(this.handler.monitorData, 0);
        InteractMonitorData.getLeadsBuffer(this.handler.monitorData).clear();
        InteractMonitorData.setPackagePosition(this.handler.monitorData, -1);
    }
}
