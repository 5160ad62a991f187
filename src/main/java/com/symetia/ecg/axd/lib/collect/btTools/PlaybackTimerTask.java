package com.symetia.ecg.axd.lib.collect.btTools;

import android.os.Message;

import java.util.TimerTask;

/**
 * Sends one slice of the playback list per tick as message 611, looping over the list.
 */
final class PlaybackTimerTask extends TimerTask{
    final InteractMonitorData monitorData;

    PlaybackTimerTask(InteractMonitorData monitorData) {
        this.monitorData = monitorData;
    }

    @Override
    public final void run() {
        Message message;
        (message = InteractMonitorData.getPlaybackHandler(this.monitorData).obtainMessage()).what = 611;

        // Past the end, the index wraps to 0, so playback repeats from the first slice.
        if (InteractMonitorData.getPlaybackIndex(this.monitorData) >= InteractMonitorData.getPlaybackList(this.monitorData).size()) {
            InteractMonitorData.setPlaybackIndex(this.monitorData, 0);
        }
        message.obj = InteractMonitorData.getPlaybackList(this.monitorData).get(InteractMonitorData.getPlaybackIndex(this.monitorData)); //获取当前需要播放的一个时间片段的数据
        // The index advances before the send, so the next tick reads the following slice.
        InteractMonitorData.incrementPlaybackIndex(this.monitorData);
        InteractMonitorData.getPlaybackHandler(this.monitorData).sendMessage(message);
    }
}
