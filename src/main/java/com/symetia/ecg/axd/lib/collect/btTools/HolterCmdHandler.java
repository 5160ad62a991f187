/*
 * Handler that drives a two-step command sequence on the monitor. Message 104 sends the end
 * command and schedules message 105 after 400 ms through mHandlerDrawView. Message 105 sends the
 * Holter command with the stored person info.
 */
package com.symetia.ecg.axd.lib.collect.btTools;

import android.os.Handler;
import android.os.Message;

final class HolterCmdHandler extends Handler {

    final InteractMonitorData monitorData;

    HolterCmdHandler(InteractMonitorData monitorData) {
        this.monitorData = monitorData;
    }

    @Override
    public final void handleMessage(Message message) {
        super.handleMessage(message);
        // Messages 101, 102 and 103, and any code other than 104 or 105, do nothing.
        if (message.what != 101 && message.what != 102 && message.what != 103) {
            if (message.what == 104) {
                monitorData.sendEndCMDToDevice();
                // Posts 105 on mHandlerDrawView rather than on this handler, delayed 400 ms after
                // the end command.
                monitorData.mHandlerDrawView.sendEmptyMessageDelayed(105, 400L);
            } else {
                if (message.what == 105) {
                    monitorData.sendHolterCmdToDevice(monitorData.mPersonInfoHolter);
                }

            }
        }
    }
}
