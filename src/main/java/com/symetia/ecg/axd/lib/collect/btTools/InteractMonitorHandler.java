/*
 * Processes simulated ECG packages posted as DEAL_PACKAGE_DATA, and resets the chart on
 * DEAL_CLEAR_DATA. Each package refreshes power and lead-off status and goes to mCardiograph12View
 * unless drawing is stopped. It is then stored in the simulation ring at the running index and may
 * feed two captures: a fixed-length recording in mListDataSetSimulation, saved in the background
 * by SimulationSaveThread, and an event window saved by Save12LeadsSamplingThread while this
 * thread waits. mReceiveTotalPackageIndexSimulation is incremented last, so every step within one
 * message sees the index of the current package.
 */
package com.symetia.ecg.axd.lib.collect.btTools;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.symetia.ecg.axd.lib.playback.bean.EffectivePackageData;
import com.symetia.ecg.axd.lib.utils.LogUtil;

final class InteractMonitorHandler extends Handler {
    final InteractMonitorData monitor;
    /**
     * Refers to the same object as monitor; both come from the constructor argument.
     */
    final InteractMonitorData monitorData;

    InteractMonitorHandler(InteractMonitorData monitor) {
        this.monitor = monitor;
        this.monitorData = monitor;
    }

    public final void handleMessage(Message message) {
        super.handleMessage(message);
        if (message.what == InteractMonitorData.DEAL_PACKAGE_DATA) {
            // While mDigestFlagSimulation is false the package is dropped and no counter advances.
            if (!this.monitor.mDigestFlagSimulation) {
                return;
            }

            EffectivePackageData packageData = (EffectivePackageData)message.obj;
            short[][] dataFromPackage = packageData.getDataFromPackage();
            this.monitor.refreshPower_LeadFall(InteractMonitorData.mPowerStatus, InteractMonitorData.mLeadFallStatus);
            // When isstopondraw is set, the package is still stored, counted and captured; only
            // the display is skipped.
            if (!this.monitor.isstopondraw) {
                InteractMonitorData.mCardiograph12View.addData(dataFromPackage, InteractMonitorData.mBluetoothTools.getMuscleFilterSwitch());
            }

            // The position wraps modulo 3000: past 3000 packages the one in that slot is replaced.
            InteractMonitorData.putInRing(this.monitor.mSimulationHeartRatePackage, this.monitor.mReceiveTotalPackageIndexSimulation, packageData);
            this.monitor.totalPackageIndex(this.monitor.mReceiveTotalPackageIndexSimulation);
            if (this.monitor.mDigestCatchDataBehindSimulation) {
                // The list gains one package per message while the flag is set and is not trimmed
                // here, so its size is the count collected since the capture began.
                this.monitor.mListDataSetSimulation.add(packageData);
                // Remaining time is mDigestTotalTime minus collected packages over twice mPackageCountPerSecond,
                // using integer division. With 30 and 50, 500 packages leaves 30 − 5 = 25.
                this.monitor.refreshExtraLeftTime(this.monitor.mDigestTotalTime - this.monitor.mListDataSetSimulation.size() / (this.monitor.mPackageCountPerSecond << 1));
                if (this.monitor.mDigestTotalTime - this.monitor.mListDataSetSimulation.size() / (this.monitor.mPackageCountPerSecond << 1) <= 0) {
                    // The flag is cleared before the save starts, so no package is added to the
                    // list while SimulationSaveThread reads it; setVisibility(0) shows imgloading
                    // (View.VISIBLE) during the save.
                    this.monitor.mDigestCatchDataBehindSimulation = false;
                    this.monitor.imgloading.setVisibility(0);
                    (new SimulationSaveThread(this)).start();
                }
            }

            Thread saveThread;
            if (this.monitor.mCatchExceptionFlagSimulation) {
                // On the first package after mCatchExceptionFlagSimulation is set, records the start index and sizes
                // the window. If fewer earlier packages exist than mExceptionTimeHasCost needs, mExceptionTimeHasCost
                // shrinks to what exists and mExceptionTimeExtraNeeded takes the rest of mDigestTotalTime. With 50,
                // 5, 10 and index 300, mExceptionTimeHasCost becomes 3 and mExceptionTimeExtraNeeded becomes 7.
                if (this.monitor.mCurrentPointerSimulationIndex == -1) {
                    this.monitor.mCurrentPointerSimulationIndex = this.monitor.mReceiveTotalPackageIndexSimulation;
                    if (this.monitor.mReceiveTotalPackageIndexSimulation >= (this.monitor.mPackageCountPerSecond << 1) * this.monitor.mExceptionTimeHasCost) {
                        this.monitor.mExceptionTimeExtraNeeded = this.monitor.mDigestTotalTime - this.monitor.mExceptionTimeHasCost;
                    } else {
                        this.monitor.mExceptionTimeHasCost = this.monitor.mReceiveTotalPackageIndexSimulation / (this.monitor.mPackageCountPerSecond << 1);
                        this.monitor.mExceptionTimeExtraNeeded = this.monitor.mDigestTotalTime - this.monitor.mReceiveTotalPackageIndexSimulation / (this.monitor.mPackageCountPerSecond << 1);
                    }
                }

                // The remaining time drops by one for every (mPackageCountPerSecond << 1) packages
                // since the start; with 7 and 50, after 200 packages it shows 7 − 2 = 5.
                this.monitor.refreshExtraLeftTime(this.monitor.mExceptionTimeExtraNeeded - this.monitor.mCatchExceptionPackageSimulationCount / (this.monitor.mPackageCountPerSecond << 1));
                // Fires once (mExceptionTimeExtraNeeded × mPackageCountPerSecond) << 1 packages have arrived since the
                // start. With 7 and 50 that is 700, so it fires at index 1000.
                if (this.monitor.mReceiveTotalPackageIndexSimulation >= this.monitor.mCurrentPointerSimulationIndex + (this.monitor.mExceptionTimeExtraNeeded * this.monitor.mPackageCountPerSecond << 1)) {
                    this.monitor.mCatchExceptionFlagSimulation = false;

                    try {
                        saveThread = new Save12LeadsSamplingThread(this);
                        saveThread.start();
                        // join blocks this handler's thread until the event window is written, so
                        // no further package is processed or indexed during that save.
                        saveThread.join();
                    } catch (InterruptedException e) {
                        Log.i("blb", "----blb thread join exception");
                        e.printStackTrace();
                    }
                }

                // Rechecked because the block above may have just cleared the flag; the package
                // that completes the window is not counted.
                if (this.monitor.mCatchExceptionFlagSimulation) {
                    this.monitor.mCatchExceptionPackageSimulationCount++;
                }
            }

            this.monitor.mReceiveTotalPackageIndexSimulation++;
            // After 100 packages, a visible imgloading is hidden (8 is View.GONE) and
            // connectedSuccess is reported; if the digest save shows it again later, the next
            // package repeats this.
            if (this.monitor.mReceiveTotalPackageIndexSimulation >= 100 && this.monitor.imgloading != null && this.monitor.imgloading.getVisibility() == 0) {
                this.monitor.imgloading.setVisibility(8);
                Log.v("connectedSuccess2", "connectedSuccess");
                this.monitor.connectedSuccess();
            }
        } else if (message.what == InteractMonitorData.DEAL_CLEAR_DATA) {
            LogUtil.log("Cardiograph12View", "loading 。。。  mCardiograph12View.resetAllDataDouglas ：" + this.monitor.issave, 'i');
            // Only the chart is reset; counters, the ring and capture lists are left unchanged
            // here.
            InteractMonitorData.mCardiograph12View.resetData();
        }

    }
}
