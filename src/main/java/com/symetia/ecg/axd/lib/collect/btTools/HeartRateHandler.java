/*
 * Runs heart-rate detection on sample blocks sent as message 301 and forwards the rate to the
 * monitor and its countdown callback. For out-of-range rates it raises alarm type 2, at most once
 * per minute, using the monitor's lastAlarmTime.
 */
package com.symetia.ecg.axd.lib.collect.btTools;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

/*计算心率并判断心率是否异常的handler*/
final class HeartRateHandler extends Handler {
    final InteractMonitorData monitor;

    HeartRateHandler(InteractMonitorData data) {
        super();
        monitor = data;
    }

    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (msg.what == 301) {
            short[][] ecgSamples = (short[][]) msg.obj;
            int[] heartRates = monitor.mCalculateHeartRate4Leads.detectHeartRate(ecgSamples);
            // A null result skips every callback; element 0 is only logged, and element 1 is the
            // rate passed on.
            if (heartRates != null) {
                Log.v("heart:--", heartRates[0] + "");
                monitor.heartRateChangeCallBack(heartRates[1]);
                if (monitor.CDownTimeCallback != null) {
                    //心跳
                    monitor.CDownTimeCallback.onHeartRate(heartRates[1]);
                }
                // Both bounds are exclusive, so 45 and 100 never alarm. E.g. rate 120 with the
                // last alarm 30 s ago stays silent; 61 s ago it alarms and restarts the minute.
                if (monitor.CDownTimeCallback != null
                        && (heartRates[1] > 100 || heartRates[1] < 45)
                        && System.currentTimeMillis() - monitor.lastAlarmTime > 60 * 1000) {
                    monitor.lastAlarmTime = System.currentTimeMillis();
                    //心率异常
                    monitor.CDownTimeCallback.onAlarm(2);
                }
            }
        }
    }
}
