package com.symetia.ecg.axd.lib.collect.btTools;

import android.util.Log;

import java.io.File;

final class Save12LeadsThread extends Thread {
    final PackageReceiveHandler holder;

    Save12LeadsThread(PackageReceiveHandler holder) {
        this.holder = holder;
    }

    public final void run() {
        super.run();
        InteractMonitorData.access$2800(holder.monitor).clear();

        // Copies a window from access$2500 × access$2100 entries before access$2400 up to
        // access$2600 × access$2100 after it. With 1000, 5, 5 and 50 this gives indices 750 to
        // 1249.
        for(int i = InteractMonitorData.access$2400(holder.monitor) - InteractMonitorData.access$2500(holder.monitor) * InteractMonitorData.access$2100(holder.monitor); i < InteractMonitorData.access$2400(holder.monitor) + InteractMonitorData.access$2600(holder.monitor) * InteractMonitorData.access$2100(holder.monitor);
             ++i) {
            // Indices wrap modulo 3000, so a window past 2999 continues from 0.
            InteractMonitorData.access$2800(holder.monitor).add(InteractMonitorData.access$1700().get(i % 3000));
        }

        InteractMonitorData.access$1000();
        String filePath = BluetoothTools.saveToFile12Leads(InteractMonitorData.access$2200(holder.monitor), InteractMonitorData.access$2800(holder.monitor));
        Log.i("blb", "----blb save data");
        File file = new File(filePath);
        if (file.exists() && file.length() != 0) {
            holder.monitor.binFileIsAlreadySave(true, file.getName(), file.getAbsolutePath(), 1);
        } else {
            holder.monitor.binFileIsAlreadySave(false, null, null, 1);
        }

        Log.i("blb", "-----blb save handler");
        // Runs after the result is reported. The list is emptied and the index is set back to -1.
        InteractMonitorData.access$2702(holder.monitor, 0);
        InteractMonitorData.access$2800(holder.monitor).clear();
        InteractMonitorData.access$2402(holder.monitor, -1);
    }
}
