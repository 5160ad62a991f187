/*
 * Drives the forced-upgrade countdown. ForcedUpgradeRunnable sets countdown and sends message 1;
 * each message relabels the confirm button and reposts itself one second later until countdown
 * reaches 0.
 */
package com.symetia.ecg.axd.lib.collect.btTools;

import android.os.Handler;
import android.os.Message;
import android.widget.Button;

import com.symetia.ecg.axd.lib.R;

/**
 * Message 1 ticks the forced-upgrade countdown once a second on the dialog's confirm button; at 0
 * the button is pressed.
 */
final class CountdownHandler extends Handler {
    final ReceiveDataFromDevice device;

    CountdownHandler(ReceiveDataFromDevice device) {
        super();
        this.device = device;
    }

    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Once the dialog is gone or hidden, nothing is reposted, which ends the loop.
        if (msg.what == 1 && device.mForceUpgradeDialog != null && device.mForceUpgradeDialog.isShowing()) {
            Button yes = (Button) device.mForceUpgradeDialog.findViewById(R.id.wr_dialog_yes);
            // From 10 the button shows 10 down to 1, and the eleventh message clicks it, about ten
            // seconds in.
            if (device.countdown > 0) {
                yes.setText("立即升级(" + device.countdown + ")");
                device.countdown--;
                sendEmptyMessageDelayed(1, 1000);
            } else {
                yes.performClick();
            }
        }
    }
}
