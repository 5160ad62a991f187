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
        if (msg.what == 611) {

                // Packets that arrive while no device is connected are dropped without touching
                // counters.
                if (monitor.device_is_connected) {
                    EffectivePackageData effectivePackageData = (EffectivePackageData) msg.obj;
                    short[][] msgobj = effectivePackageData.getDataFromPackage();
                /*刷新电池电量和导联脱落状态*/
                    monitor.refreshPower_LeadFall(InteractMonitorData.techFlag, InteractMonitorData.battery);
                    if (!monitor.getmIsLeadPitPowerJudge()) {
                        InteractMonitorData.cardiographView.addEcgData(msgobj, InteractMonitorData.bluetoothTools.getMuscleFilterSwitch());
                    }
                /*添加一个包的数据包进入数组，并且刷新包计数*/
                    monitor.ecgPackageDataList.add(monitor.totalIndex % 3000, effectivePackageData);
                    monitor.totalPackageIndex(monitor.totalIndex);
                /*判断是否处于仿真状态下*/

                    if (monitor.is_simulation) {
                        monitor.simulationPackageList.add(effectivePackageData);
                        // One time unit is 2*CutLength packets; e.g. timingCount 30, CutLength 125
                        // and 2500 collected packets leave 30 - 10 = 20.
                        monitor.refreshExtraLeftTime(monitor.timingCount - monitor.simulationPackageList.size()
                                / (monitor.CutLength << 1));
                        if (monitor.timingCount - monitor.simulationPackageList.size()
                                / (monitor.CutLength << 1) <= 0) {
                            monitor.is_simulation = false;
                            monitor.simulationLayout.setVisibility(View.VISIBLE);
                            // Saving runs on its own thread so this handler keeps taking packets.
                            new SaveSimulationThread(this).start();
                        }

                    }


                    if (monitor.is_save_twelve_lead) {
                        if (monitor.simulation_12leadStartIndex == -1) {
                            monitor.simulation_12leadStartIndex = monitor.totalIndex;// 开始保存index,持续保存
                            // Keeps beforeLength only if that much history exists, else shrinks
                            // it; e.g. CutLength 125, beforeLength 5 needs 1250 packets, so at
                            // totalIndex 500 it becomes 2.
                            if (monitor.totalIndex >= monitor.CutLength * 2 * monitor.beforeLength) {
                                monitor.afterLength = monitor.timingCount - monitor.beforeLength;
                            } else {
                                monitor.beforeLength = monitor.totalIndex / (monitor.CutLength << 1);
                                monitor.afterLength = monitor.timingCount - monitor.totalIndex
                                        / (monitor.CutLength << 1);
                            }
                        }
                        monitor.refreshExtraLeftTime(monitor.afterLength
                                - monitor.sampleIndex12Leads / (monitor.CutLength << 1));
                        if (monitor.totalIndex >= monitor.simulation_12leadStartIndex + monitor.afterLength
                                * (monitor.CutLength << 1)) {
                            monitor.is_save_twelve_lead = false;
                            try {
                                Thread t = new SaveSimulationBatchThread(this);
                                t.start();
                                // join holds this handler until the file is written, so no ring
                                // slot is overwritten meanwhile and the next packet sees the start
                                // index back at -1.
                                t.join();
                            } catch (InterruptedException e) {
                                Log.i("blb", "----blb thread join exception");
                                e.printStackTrace();
                            }
                        }
                        if (monitor.is_save_twelve_lead) {// 如果还保存12导联
                            monitor.sampleIndex12Leads++;// 在这里面单独+1， 不放在外面+1
                        }
                    }


                    monitor.totalIndex++;
                    // Fires once per showing of the layout, because hiding it makes the condition
                    // false afterwards.
                    if (monitor.totalIndex >= 100 && monitor.simulationLayout != null
                            && monitor.simulationLayout.getVisibility() == View.VISIBLE) {

                        monitor.simulationLayout.setVisibility(View.GONE);
                        Log.v("connectedSuccess2", "connectedSuccess");
                        monitor.connectedSuccess();
                    }

                    return;
                }

        } else if (msg.what == InteractMonitorData.DEAL_CLEAR_DATA) {

            LogUtil.log("Cardiograph12View", "loading 。。。  mCardiograph12View.resetAllDataDouglas ："
                    + monitor.resetAllDataDouglas, 'i');
            InteractMonitorData.cardiographView.resetData();
        }
    }
}
