/*
 * Writes the exception window for PackageDataHandler while that handler waits on join. It fills a
 * scratch list from the simulation ring around mCurrentPointerSimulationIndex, saves it with
 * saveToFile12LeadsSimulation and reports type 1, then resets the capture state.
 */
package com.symetia.ecg.axd.lib.collect.btTools;

import android.util.Log;

import java.io.File;

final class SaveSimulationBatchThread extends Thread {
    final PackageDataHandler handler;

    SaveSimulationBatchThread(PackageDataHandler packageDataHandler) {
        super();
        handler =packageDataHandler;
    }

    @Override
    public final void run() {
        super.run();
            // Cleared first, so nothing left from an earlier run is written.
            handler.monitor.mExceptionPackageSimulation.clear();
            // The window uses the handler's time unit of 2*mPackageCountPerSecond packets; e.g. start 1000,
            // mPackageCountPerSecond 125, before 2, after 3 reads 500 to 1749, modulo 3000.
            for (int j = handler.monitor.mCurrentPointerSimulationIndex - ((handler.monitor.mExceptionTimeHasCost << 1)
                    * handler.monitor.mPackageCountPerSecond); j < handler.monitor.mCurrentPointerSimulationIndex
                    + ((handler.monitor.mExceptionTimeExtraNeeded << 1) * handler.monitor.mPackageCountPerSecond); j++) {
                // PackageDataHandler keeps mExceptionTimeHasCost*2*mPackageCountPerSecond no
                // larger than the anchor, so j starts at 0 or above and every modulo gives a valid
                // slot.
                handler.monitor.mExceptionPackageSimulation.add(handler.monitor.mSimulationHeartRatePackage.get(j
                        % InteractMonitorData.REAL_TIME_HEART_RATE_PACKAGE_ARRAY_MAX_SIZE));
            }
            String binFilePathName = BluetoothTools.saveToFile12LeadsSimulation(handler.monitor.mExceptionPackageSimulation,
                    handler.monitor.mTargetBinFileNamePrefix);
            Log.i("blb", "----blb save data");
            File binFile = new File(binFilePathName);
            if (binFile.exists() && (binFile.length() != 0)) {
                handler.monitor.binFileIsAlreadySave(true, binFile.getName(), binFile.getAbsolutePath(),
                        1);
            } else {
                handler.monitor.binFileIsAlreadySave(false, null, null,
                        1);
            }

            Log.i("blb", "-----blb save handler");
            // These resets finish before the handler's join returns, so the next packet finds the
            // anchor at -1 and can start a fresh capture with a zero count.
            handler.monitor.mCatchExceptionPackageSimulationCount = 0;
            handler.monitor.mExceptionPackageSimulation.clear();
            handler.monitor.mCurrentPointerSimulationIndex = -1;
    }
}
