/*
 * ReceiveDataFromDevice subclass that passes the result of the 24-hour command to its
 * InteractMonitorData through sendHolterCmdResult; its startBTSearch only delegates to the parent.
 */
package com.symetia.ecg.axd.lib.collect.btTools;

import android.content.Context;
import android.util.Log;

final class HolterDataReceiver extends ReceiveDataFromDevice {
    final InteractMonitorData monitor;

    HolterDataReceiver(InteractMonitorData data, Context activity) {
        super(activity);
        monitor = data;
    }

    @Override
    public final boolean startBTSearch(int actionFlag) {
        return super.startBTSearch(actionFlag);
    }

    @Override
    public final void write24HoursCmdStatus(boolean isSucess) {
        Log.i("blb", "holter write 24 hours cmd's result's status:" + isSucess);
        monitor.sendHolterCmdResult(isSucess);

    }
}
