/*
 * Copies simulated heart-rate packages around mCurrentPointerSimulationIndex into
 * mExceptionPackageSimulation and saves them with saveToFile12LeadsSimulation under
 * mTargetBinFileNamePrefix. It reports the outcome through binFileIsAlreadySave. All of this state
 * lives on the shared monitorData, so the index must be set before the thread starts, and the
 * capture count, list and index are reset when it ends.
 */
package com.symetia.ecg.axd.lib.collect.btTools;

import android.util.Log;

import java.io.File;

/**
 * 保存选中的那部分数据
 */
final class Save12LeadsSamplingThread extends Thread{
    /**
     * Gives access to monitorData, whose fields this thread both reads and resets.
     */
    final InteractMonitorHandler handler;

    Save12LeadsSamplingThread(InteractMonitorHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void run() {
        super.run();
        // Clear first so entries from an earlier selection never end up in this file.
        this.handler.monitorData.mExceptionPackageSimulation.clear();
        // index starts at the pointer and is moved back by the pre-window in the loop's setup; the
        // end bound is recomputed from the unchanged pointer on each pass.
        int index = this.handler.monitorData.mCurrentPointerSimulationIndex;
        // The window is pre/post window count times window size, doubled by the shift. For
        // example, with position 500, window size 100 and pre = post = 2, it copies indices 100 to
        // 899.
        for(index -= this.handler.monitorData.mExceptionTimeHasCost * this.handler.monitorData.mPackageCountPerSecond << 1; index < this.handler.monitorData.mCurrentPointerSimulationIndex + (this.handler.monitorData.mExceptionTimeExtraNeeded * this.handler.monitorData.mPackageCountPerSecond << 1); ++index) {
            // Index is taken modulo 3000, so a window that runs past the end wraps to the start of
            // the source.
            this.handler.monitorData.mExceptionPackageSimulation.add(this.handler.monitorData.mSimulationHeartRatePackage.get(index % InteractMonitorData.REAL_TIME_HEART_RATE_PACKAGE_ARRAY_MAX_SIZE));
        }

        // Passes the selected packages and the file name prefix; the returned path is checked on
        // disk below.
        String savedPath = BluetoothTools.saveToFile12LeadsSimulation(this.handler.monitorData.mExceptionPackageSimulation, //选中数据
                this.handler.monitorData.mTargetBinFileNamePrefix);//保存路径
        Log.i("blb", "----blb save data");
        File savedFile;
        // The save counts as a success only if the file exists and is non-empty. Simulation saves
        // report with 1, whole-package saves with 0.
        if ((savedFile = new File(savedPath)).exists() && savedFile.length() != 0L) {
            this.handler.monitorData.binFileIsAlreadySave(true, savedFile.getName(), savedFile.getAbsolutePath(), 1);
        } else {
            this.handler.monitorData.binFileIsAlreadySave(false, null, null, 1);
        }

        Log.i("blb", "-----blb save handler");
        // Reset after reporting: state 0, empty buffer and position -1.
        this.handler.monitorData.mCatchExceptionPackageSimulationCount = 0;
        this.handler.monitorData.mExceptionPackageSimulation.clear();
        this.handler.monitorData.mCurrentPointerSimulationIndex = -1;
    }
}
