/*
 * Background save of mRealTimeHeartRatePackageBehind as it was filled elsewhere. It passes the
 * list and prefix to saveCompletePackageData and empties the list after the call whatever the
 * outcome. It reports type 0, with a name and path only for an existing non-empty file, and resets
 * no index.
 */
package com.symetia.ecg.axd.lib.collect.btTools;

import java.io.File;

final class SavePackageThread2 extends Thread {
    final PackageReceiveHandler holder;

    SavePackageThread2(PackageReceiveHandler holder) {
        this.holder = holder;
    }

    public final void run() {
        super.run();
        String filePath = InteractMonitorData.mBluetoothTools.saveCompletePackageData(InteractMonitorData.mRealTimeHeartRatePackageBehind, holder.monitor.mTargetBinFileNamePrefix);
        InteractMonitorData.mRealTimeHeartRatePackageBehind.clear();
        File file = new File(filePath);
        if (file.exists() && file.length() != 0L) {
            holder.monitor.binFileIsAlreadySave(true, file.getName(), file.getAbsolutePath(), 0);
        } else {
            holder.monitor.binFileIsAlreadySave(false, null, null, 0);
        }

    }
}
