/*
 * Device receiver for Holter mode that keeps the base search behaviour. It passes the result of
 * writing the 24-hour command to the monitor's sendHolterCmdResult.
 */
package com.symetia.ecg.axd.lib.collect.btTools;

import android.content.Context;
import android.util.Log;

final class HolterDataReceiver2 extends ReceiveDataFromDevice  {

    final InteractMonitorData monitorData;

    HolterDataReceiver2(InteractMonitorData monitorData, Context context) {
        super(context);
        this.monitorData = monitorData;
    }

    @Override
    public final boolean startBTSearch(int type) {
        // Delegates to the base search unchanged.
        return super.startBTSearch(type);
    }

    @Override
    public final void write24HoursCmdStatus(boolean status) {
        Log.i("blb", "holter write 24 hours cmd's result's status:" + status);
        this.monitorData.sendHolterCmdResult(status);
    }
}
