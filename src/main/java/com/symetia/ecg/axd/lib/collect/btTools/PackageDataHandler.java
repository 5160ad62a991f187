/*
 * Consumes simulation packets on the handler's thread: each DEAL_PACKAGE_DATA message carries one
 * EffectivePackageData, which is drawn, stored in the monitor's ring and counted. Two optional
 * capture modes also collect data for files. A full capture appends every packet until
 * mDigestTotalTime units have passed and saves them on a SaveSimulationThread. An exception
 * capture anchors at the current index, keeps history before it and saves the window on a
 * SaveSimulationBatchThread. Counters and flags all live in the shared InteractMonitorData, and
 * DEAL_CLEAR_DATA resets the chart.
 */
package com.symetia.ecg.axd.lib.collect.btTools;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.symetia.ecg.axd.lib.playback.bean.EffectivePackageData;
import com.symetia.ecg.axd.lib.utils.LogUtil;

/*负责处理设备数据包的各种消息*/
final class PackageDataHandler extends Handler {
    final InteractMonitorData monitor;

    PackageDataHandler(InteractMonitorData data) {
        super();
        this.monitor = data;
    }
    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (msg.what == InteractMonitorData.DEAL_PACKAGE_DATA) {

                // With mDigestFlagSimulation off, packets are dropped without drawing, storing or
                // counting.
                if (monitor.mDigestFlagSimulation) {
                    EffectivePackageData effectivePackageData = (EffectivePackageData) msg.obj;
                    short[][] msgobj = effectivePackageData.getDataFromPackage();
                /*刷新电池电量和导联脱落状态*/
                    monitor.refreshPower_LeadFall(InteractMonitorData.mPowerStatus, InteractMonitorData.mLeadFallStatus);
                    if (!monitor.isstopondraw) {
                        InteractMonitorData.mCardiograph12View.addData(msgobj, InteractMonitorData.mBluetoothTools.getMuscleFilterSwitch());
                    }
                /*添加一个包的数据包进入数组，并且刷新包计数*/
                    InteractMonitorData.putInRing(monitor.mSimulationHeartRatePackage, monitor.mReceiveTotalPackageIndexSimulation, effectivePackageData);
                    // The counter still holds this packet's index here; it only advances after
                    // both capture checks, which therefore also see the pre-increment value.
                    monitor.totalPackageIndex(monitor.mReceiveTotalPackageIndexSimulation);
                /*判断是否处于仿真状态下*/

                    if (monitor.mDigestCatchDataBehindSimulation) {
                        monitor.mListDataSetSimulation.add(effectivePackageData);
                        // One time unit is 2*mPackageCountPerSecond packets; e.g. mDigestTotalTime 30, mPackageCountPerSecond 125
                        // and 2500 collected packets leave 30 - 10 = 20.
                        monitor.refreshExtraLeftTime(monitor.mDigestTotalTime - monitor.mListDataSetSimulation.size()
                                / (monitor.mPackageCountPerSecond << 1));
                        // Integer division makes the remaining time fall in whole units. The flag
                        // is cleared before the save thread starts, so later packets stop being
                        // appended while that thread writes and then clears the list.
                        if (monitor.mDigestTotalTime - monitor.mListDataSetSimulation.size()
                                / (monitor.mPackageCountPerSecond << 1) <= 0) {
                            monitor.mDigestCatchDataBehindSimulation = false;
                            monitor.imgloading.setVisibility(View.VISIBLE);
                            new SaveSimulationThread(this).start();
                        }

                    }


                    if (monitor.mCatchExceptionFlagSimulation) {
                        // -1 means no anchor yet; the first packet seen in this mode becomes the
                        // anchor and fixes how much history and future the window covers.
                        if (monitor.mCurrentPointerSimulationIndex == -1) {
                            monitor.mCurrentPointerSimulationIndex = monitor.mReceiveTotalPackageIndexSimulation;// 开始保存index,持续保存
                            // Keeps mExceptionTimeHasCost only if that much history exists, else shrinks
                            // it; e.g. mPackageCountPerSecond 125, mExceptionTimeHasCost 5 needs 1250 packets, so at
                            // mReceiveTotalPackageIndexSimulation 500 it becomes 2.
                            if (monitor.mReceiveTotalPackageIndexSimulation >= monitor.mPackageCountPerSecond * 2 * monitor.mExceptionTimeHasCost) {
                                // E.g. mDigestTotalTime 30 and mExceptionTimeHasCost 5 leave 25
                                // units to collect after the anchor.
                                monitor.mExceptionTimeExtraNeeded = monitor.mDigestTotalTime - monitor.mExceptionTimeHasCost;
                            } else {
                                monitor.mExceptionTimeHasCost = monitor.mReceiveTotalPackageIndexSimulation / (monitor.mPackageCountPerSecond << 1);
                                monitor.mExceptionTimeExtraNeeded = monitor.mDigestTotalTime - monitor.mReceiveTotalPackageIndexSimulation
                                        / (monitor.mPackageCountPerSecond << 1);
                            }
                        }
                        // E.g. 25 units needed, mPackageCountPerSecond 125 and 500 packets counted
                        // shows 25 - 2 = 23.
                        monitor.refreshExtraLeftTime(monitor.mExceptionTimeExtraNeeded
                                - monitor.mCatchExceptionPackageSimulationCount / (monitor.mPackageCountPerSecond << 1));
                        // E.g. anchor 1000, 2 units needed, mPackageCountPerSecond 125: the save
                        // fires once the index reaches 1500. The flag is cleared first, and join
                        // makes the handler wait, so the thread has reset the anchor to -1 and the
                        // count to 0 before the next packet.
                        if (monitor.mReceiveTotalPackageIndexSimulation >= monitor.mCurrentPointerSimulationIndex + monitor.mExceptionTimeExtraNeeded
                                * (monitor.mPackageCountPerSecond << 1)) {
                            monitor.mCatchExceptionFlagSimulation = false;
                            try {
                                Thread t = new SaveSimulationBatchThread(this);
                                t.start();
                                t.join();
                            } catch (InterruptedException e) {
                                Log.i("blb", "----blb thread join exception");
                                e.printStackTrace();
                            }
                        }
                        if (monitor.mCatchExceptionFlagSimulation) {// 如果还保存12导联
                            monitor.mCatchExceptionPackageSimulationCount++;// 在这里面单独+1， 不放在外面+1
                        }
                    }


                    monitor.mReceiveTotalPackageIndexSimulation++;
                    // After 100 packets the loading image is hidden and connectedSuccess is
                    // called. Because the full-capture save shows the image again, the next packet
                    // after it repeats both steps.
                    if (monitor.mReceiveTotalPackageIndexSimulation >= 100 && monitor.imgloading != null
                            && monitor.imgloading.getVisibility() == View.VISIBLE) {

                        monitor.imgloading.setVisibility(View.GONE);
                        Log.v("connectedSuccess2", "connectedSuccess");
                        monitor.connectedSuccess();
                    }

                    return;
                }

        } else if (msg.what == InteractMonitorData.DEAL_CLEAR_DATA) {

            LogUtil.log("Cardiograph12View", "loading 。。。  mCardiograph12View.resetAllDataDouglas ："
                    + monitor.issave, 'i');
            // Reached whatever the state of mDigestFlagSimulation.
            InteractMonitorData.mCardiograph12View.resetData();
        }
    }
}
