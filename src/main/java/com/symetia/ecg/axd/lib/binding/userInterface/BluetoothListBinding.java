/*
 * Forwards each recorder the scan reports to the list handler as one "brand,mac" string. Posting
 * through the handler moves the list update off the scanning thread.
 */
package com.symetia.ecg.axd.lib.binding.userInterface;

import android.content.Context;
import android.os.Handler;

import com.symetia.ecg.axd.lib.upgrade.tools.BluetoothBinding;

/**
 * Sends each found recorder to the list's handler as "brand,mac".
 */
final class BluetoothListBinding extends BluetoothBinding {
    final BluetoothListActivity activity;
    final Handler handler;

    BluetoothListBinding(BluetoothListActivity activity, Context context, Handler handler) {
        super(context);
        this.activity = activity;
        this.handler = handler;
    }

    @Override
    protected final void onDeviceFound(String brand, String mac) {
        // Stops posting once the screen is finishing, so late scan results do not update a closing
        // list.
        if (!activity.isFinishing()) {
            // The handler removes duplicates by comparing this whole string.
            handler.obtainMessage(BluetoothListHandler.DEVICE_FOUND, brand + "," + mac).sendToTarget();
        }
    }
}
