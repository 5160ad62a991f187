/*
 * Timer task that replays recorded data by sending one segment from mSimulationDataSetSource to
 * mHandlerDigestSimulation per run, as a DEAL_PACKAGE_DATA message. The index restarts at 0 once
 * it passes the end, so playback loops.
 */
package com.symetia.ecg.axd.lib.collect.btTools;

import android.os.Message;

import java.util.TimerTask;

final class PlaybackTimerTask extends TimerTask{
    final InteractMonitorData monitorData;

    PlaybackTimerTask(InteractMonitorData monitorData) {
        this.monitorData = monitorData;
    }

    @Override
    public final void run() {
        Message message = this.monitorData.mHandlerDigestSimulation.obtainMessage();
        message.what = InteractMonitorData.DEAL_PACKAGE_DATA;

        // Wraps before reading. With 3 segments, index 3 resets to 0, so this run sends segment 0
        // and leaves the index at 1.
        if (this.monitorData.mSimulationDataIndex >= this.monitorData.mSimulationDataSetSource.size()) {
            this.monitorData.mSimulationDataIndex = 0;
        }
        message.obj = this.monitorData.mSimulationDataSetSource.get(this.monitorData.mSimulationDataIndex); //获取当前需要播放的一个时间片段的数据
        this.monitorData.mSimulationDataIndex++;
        this.monitorData.mHandlerDigestSimulation.sendMessage(message);
    }
}
