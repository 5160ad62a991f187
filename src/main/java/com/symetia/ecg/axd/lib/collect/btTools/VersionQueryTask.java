/*
 * Timer job that writes the version query once and returns on success. A missing stream and a
 * failed write both fall through to message 666.
 */
package com.symetia.ecg.axd.lib.collect.btTools;

import android.util.Log;

import java.io.IOException;
import java.util.TimerTask;

/**
 * Writes the version query once. The read thread is already in version mode (flag 6) and parses
 * the AA 55 86 reply; without a link the version-failed message (666) is sent instead.
 */
final class VersionQueryTask extends TimerTask {
    final ReceiveDataFromDevice device;

    VersionQueryTask(ReceiveDataFromDevice device) {
        this.device = device;
    }

    @Override
    public final void run() {
        // AA 55, command 0x06, payload length 0, check 0x06 ^ 0x00, tail CB; the reply carries 0x86
        byte[] cmd = new byte[]{(byte) 0xaa, 0x55, 0x06, 0x00, 0x06, (byte) 0xcb};
        try {
            if (device.mBTOutputStream != null) {
                device.mBTOutputStream.write(cmd);
                Log.i("ReceiveDataFromDevice", "write version query");
                // Returning here is what skips the failure message; every other path reaches it.
                return;
            }
        } catch (IOException e) {
            Log.i("ReceiveDataFromDevice", "write version query error:" + e);
        }
        // Reached when there is no output stream or after an IOException.
        device.mHandlerEvent.sendEmptyMessage(666);
    }
}
