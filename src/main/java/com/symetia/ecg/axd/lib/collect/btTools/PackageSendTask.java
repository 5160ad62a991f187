/*
 * Timer task that feeds the simulation source to mHandlerDigestSimulation one packet per run, so
 * the work moves from the timer thread to the handler's thread.
 */
package com.symetia.ecg.axd.lib.collect.btTools;

import android.os.Message;

import java.util.TimerTask;

final class PackageSendTask extends TimerTask {
    final InteractMonitorData monitor;

    PackageSendTask(InteractMonitorData data) {
        super();
        this.monitor = data;
    }

    @Override
    public final void run() {
        Message msg = monitor.mHandlerDigestSimulation.obtainMessage();
        msg.what = InteractMonitorData.DEAL_PACKAGE_DATA;
        /*取完仿真数据后从头开始循环*/
        if (monitor.mSimulationDataIndex >= monitor.mSimulationDataSetSource.size()) {
            monitor.mSimulationDataIndex = 0;

        }
        msg.obj = monitor.mSimulationDataSetSource.get(monitor.mSimulationDataIndex);
        monitor.mSimulationDataIndex++;
        monitor.mHandlerDigestSimulation.sendMessage(msg);

    }
}
