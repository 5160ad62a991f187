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
        // Sends one stored simulation packet per timer tick as message 611, starting again at
        // index 0 after the last.
        Message msg = monitor.handlerDealPackage.obtainMessage();
        msg.what = 611;
        /*取完仿真数据后从头开始循环*/
        if (monitor.simulationDataIndex >= monitor.is_simulation_Data.size()) {
            monitor.simulationDataIndex = 0;

        }
        msg.obj = monitor.is_simulation_Data.get(monitor.simulationDataIndex);
        monitor.simulationDataIndex++;
        monitor.handlerDealPackage.sendMessage(msg);

    }
}
