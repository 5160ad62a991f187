/*
 * Receives "brand,mac" strings on the main looper and adds each new one to BluetoothListActivity's
 * static list, then refreshes its adapter there. Being bound to the main looper keeps list changes
 * on the UI thread.
 */
package com.symetia.ecg.axd.lib.binding.userInterface;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Adds each found "brand,mac" entry once to the newest list screen.
 */
final class BluetoothListHandler extends Handler {
    static final int DEVICE_FOUND = 1;

    BluetoothListHandler() {
        super(Looper.getMainLooper());
    }

    @Override
    public final void handleMessage(Message msg) {
        // A null list drops the message. Duplicates are found by the exact string, so one MAC
        // reported with two brands appears twice.
        if (msg.what == DEVICE_FOUND && BluetoothListActivity.deviceNames != null
                && !BluetoothListActivity.deviceNames.contains(msg.obj)) {
            BluetoothListActivity.deviceNames.add((String) msg.obj);
            BluetoothListActivity.deviceAdapter.notifyDataSetChanged();
        }
    }
}
