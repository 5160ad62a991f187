package com.symetia.ecg.axd.lib.collect.btTools;

import android.util.Log;

import java.io.File;

/**
 * Saves a window around access$4900 from array access$5900, passing g_remoteDeviceVersionrate, and
 * reports the result with type 1.
 */
final class Save12LeadsOffsetThread extends Thread {
    final PackageReceiveHandler holder;

    Save12LeadsOffsetThread(PackageReceiveHandler holder) {
        this.holder = holder;
    }

    public final void run() {
        super.run();
        InteractMonitorData.access$6100(holder.monitor).clear();

        // From access$2500 × access$2100 entries before access$4900 to access$2600 × access$2100
        // after. With 1000, 5, 5 and 50 this gives 750 to 1249.
        for(int i = InteractMonitorData.access$4900(holder.monitor) - InteractMonitorData.access$2500(holder.monitor) * InteractMonitorData.access$2100(holder.monitor); i < InteractMonitorData.access$4900(holder.monitor) + InteractMonitorData.access$2600(holder.monitor) * InteractMonitorData.access$2100(holder.monitor); ++i) {
            // Indices wrap modulo 3000.
            InteractMonitorData.access$6100(holder.monitor).add(InteractMonitorData.access$5900(holder.monitor)[i % 3000]);
        }

        InteractMonitorData.access$1000();
        String filePath = BluetoothTools.saveToFile12Leads3(InteractMonitorData.access$2200(holder.monitor), InteractMonitorData.access$6100(holder.monitor), AppBluetoothMsg.g_remoteDeviceVersionrate);
        Log.i("blb", "----blb save data");
        File file = new File(filePath);
        if (file.exists() && file.length() != 0) {
            holder.monitor.binFileIsAlreadySave(true, file.getName(), file.getAbsolutePath(), 1);
        } else {
            holder.monitor.binFileIsAlreadySave(false, null, null, 1);
        }

        Log.i("blb", "-----blb save handler");
        // Cleared and reset to -1 only after the result is reported.
        InteractMonitorData.access$6100(holder.monitor).clear();
        InteractMonitorData.access$4902(holder.monitor, -1);
    }
}
