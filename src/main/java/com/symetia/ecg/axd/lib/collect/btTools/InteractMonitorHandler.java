package com.symetia.ecg.axd.lib.collect.btTools;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.symetia.ecg.axd.lib.playback.bean.EffectivePackageData;
import com.symetia.ecg.axd.lib.utils.LogUtil;

/**
 * Message 611 carries one EffectivePackageData, and DEAL_CLEAR_DATA resets the view data.
 */
final class InteractMonitorHandler extends Handler {
    final InteractMonitorData monitor;
    final InteractMonitorData monitorData;

    InteractMonitorHandler(InteractMonitorData monitor) {
        this.monitor = monitor;
        this.monitorData = monitor;
    }

    public final void handleMessage(Message message) {
        super.handleMessage(message);
        if (message.what == 611) {
            // While access$6300 is false the package is dropped and no counter advances.
            if (!InteractMonitorData.access$6300(this.monitor)) {
                return;
            }

            EffectivePackageData packageData = (EffectivePackageData)message.obj;
            short[][] dataFromPackage = packageData.getDataFromPackage();
            this.monitor.refreshPower_LeadFall(InteractMonitorData.access$1200(), InteractMonitorData.access$1100());
            if (!InteractMonitorData.access$1400(this.monitor)) {
                InteractMonitorData.access$1500().addData(dataFromPackage, InteractMonitorData.access$1000().getMuscleFilterSwitch());
            }

            // The position wraps modulo 3000: past 3000 packages the one in that slot is replaced.
            InteractMonitorData.putInRing(InteractMonitorData.access$6500(this.monitor), InteractMonitorData.access$6400(this.monitor), packageData);
            this.monitor.totalPackageIndex(InteractMonitorData.access$6400(this.monitor));
            if (InteractMonitorData.access$6600(this.monitor)) {
                InteractMonitorData.access$6700(this.monitor).add(packageData);
                // Remaining time is access$2000 minus collected packages over twice access$2100,
                // using integer division. With 30 and 50, 500 packages leaves 30 − 5 = 25.
                this.monitor.refreshExtraLeftTime(InteractMonitorData.access$2000(this.monitor) - InteractMonitorData.access$6700(this.monitor).size() / (InteractMonitorData.access$2100(this.monitor) << 1));
                if (InteractMonitorData.access$2000(this.monitor) - InteractMonitorData.access$6700(this.monitor).size() / (InteractMonitorData.access$2100(this.monitor) << 1) <= 0) {
                    // Cleared before the save thread starts, so no more packages are added to the
                    // list being saved.
                    InteractMonitorData.access$6602(this.monitor, false);
                    InteractMonitorData.access$700(this.monitor).setVisibility(0);
                    (new SimulationSaveThread(this)).start();
                }
            }

            Thread saveThread;
            if (InteractMonitorData.access$6800(this.monitor)) {
                // On the first package after access$6800 is set, records the start index and sizes
                // the window. If fewer earlier packages exist than access$2500 needs, access$2500
                // shrinks to what exists and access$2600 takes the rest of access$2000. With 50,
                // 5, 10 and index 300, access$2500 becomes 3 and access$2600 becomes 7.
                if (InteractMonitorData.access$6900(this.monitor) == -1) {
                    InteractMonitorData.access$6902(this.monitor, InteractMonitorData.access$6400(this.monitor));
                    if (InteractMonitorData.access$6400(this.monitor) >= (InteractMonitorData.access$2100(this.monitor) << 1) * InteractMonitorData.access$2500(this.monitor)) {
                        InteractMonitorData.access$2602(this.monitor, InteractMonitorData.access$2000(this.monitor) - InteractMonitorData.access$2500(this.monitor));
                    } else {
                        InteractMonitorData.access$2502(this.monitor, InteractMonitorData.access$6400(this.monitor) / (InteractMonitorData.access$2100(this.monitor) << 1));
                        InteractMonitorData.access$2602(this.monitor, InteractMonitorData.access$2000(this.monitor) - InteractMonitorData.access$6400(this.monitor) / (InteractMonitorData.access$2100(this.monitor) << 1));
                    }
                }

                this.monitor.refreshExtraLeftTime(InteractMonitorData.access$2600(this.monitor) - InteractMonitorData.access$7000(this.monitor) / (InteractMonitorData.access$2100(this.monitor) << 1));
                // Fires once (access$2600 × access$2100) << 1 packages have arrived since the
                // start. With 7 and 50 that is 700, so it fires at index 1000.
                if (InteractMonitorData.access$6400(this.monitor) >= InteractMonitorData.access$6900(this.monitor) + (InteractMonitorData.access$2600(this.monitor) * InteractMonitorData.access$2100(this.monitor) << 1)) {
                    InteractMonitorData.access$6802(this.monitor, false);

                    try {
                        saveThread = new Save12LeadsSamplingThread(this);
                        saveThread.start();
                        // join holds this handler's thread until the save finishes, so no further
                        // messages are handled meanwhile.
                        saveThread.join();
                    } catch (InterruptedException e) {
                        Log.i("blb", "----blb thread join exception");
                        e.printStackTrace();
                    }
                }

                // Counts only while the window is still collecting.
                if (InteractMonitorData.access$6800(this.monitor)) {
                    InteractMonitorData.access$7008(this.monitor);
                }
            }

            // Incremented after every use above, so they all see this package's own index.
            InteractMonitorData.access$6408(this.monitor);
            // After 100 packages, a VISIBLE (0) view is set to GONE (8) and connectedSuccess is
            // called. It repeats only if the view is made visible again.
            if (InteractMonitorData.access$6400(this.monitor) >= 100 && InteractMonitorData.access$700(this.monitor) != null && InteractMonitorData.access$700(this.monitor).getVisibility() == 0) {
                InteractMonitorData.access$700(this.monitor).setVisibility(8);
                Log.v("connectedSuccess2", "connectedSuccess");
                this.monitor.connectedSuccess();
            }
        } else if (message.what == InteractMonitorData.DEAL_CLEAR_DATA) {
            LogUtil.log("Cardiograph12View", "loading 。。。  mCardiograph12View.resetAllDataDouglas ：" + InteractMonitorData.access$7200(this.monitor), 'i');
            InteractMonitorData.access$1500().resetAllData();
        }

    }
}
