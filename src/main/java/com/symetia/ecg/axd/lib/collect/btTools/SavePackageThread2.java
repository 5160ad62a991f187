package com.symetia.ecg.axd.lib.collect.btTools;

import java.io.File;

/**
 * Saves the collected package list to a file and reports the result to the monitor with type 0.
 */
final class SavePackageThread2 extends Thread {
    final PackageReceiveHandler holder;

    SavePackageThread2(PackageReceiveHandler holder) {
        this.holder = holder;
    }

    public final void run() {
        super.run();
        String filePath = InteractMonitorData.access$1000().saveCompletePackageData(InteractMonitorData.access$1900(), InteractMonitorData.access$2200(holder.monitor));
        // Cleared right after the save, whether or not a file was written.
        InteractMonitorData.access$1900().clear();
        File file = new File(filePath);
        // A missing or empty file is reported as a failure with null name and path.
        if (file.exists() && file.length() != 0L) {
            holder.monitor.binFileIsAlreadySave(true, file.getName(), file.getAbsolutePath(), 0);
        } else {
            holder.monitor.binFileIsAlreadySave(false, null, null, 0);
        }

    }
}
