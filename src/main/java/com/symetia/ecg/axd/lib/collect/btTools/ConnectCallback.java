/*
 * Turns bridge-adapter connect events into the receiver's link state and listener calls. A connect
 * looks up the device's socket, stores it with its input and output streams on
 * ReceiveDataFromDevice, then calls conncetSuc. Any gap along the way (no adapter, no socket, or a
 * stream error) goes through onDeviceConnectFailed, so the listener gets a single connectFail
 * instead.
 */
package com.symetia.ecg.axd.lib.collect.btTools;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.symetia.ecg.axd.lib.collect.btConnectBridge.BluetoothIBridgeAdapter;
import com.symetia.ecg.axd.lib.collect.btConnectBridge.BluetoothIBridgeDevice;

import java.io.IOException;

/**
 * Connect events of the bridge adapter, delivered on the main thread. On success the socket's
 * streams are handed to the receiver before the listener is told, so the read thread that
 * conncetSuc starts finds them.
 */
final class ConnectCallback implements BluetoothIBridgeAdapter.EventReceiver {
    final ReceiveDataFromDevice device;
    final String tag;

    ConnectCallback(ReceiveDataFromDevice device, String tag) {
        this.device = device;
        this.tag = tag;
    }

    @Override
    public final void onDeviceConnected(BluetoothIBridgeDevice bridgeDevice) {
        Log.i("ReceiveDataFromDevice", tag + bridgeDevice.deviceName + ", " + bridgeDevice.getDeviceAddress());
        // A missing adapter is treated like a missing socket, so both end in the failure path.
        BluetoothSocket socket = device.bluetoothIBridgeAdapter == null ? null : device.bluetoothIBridgeAdapter.getSocket(bridgeDevice);
        if (socket == null) {
            onDeviceConnectFailed(bridgeDevice, "no socket");
            return;
        }
        try {
            device.bluetoothSocket = socket;
            device.mBTInputStream = socket.getInputStream();
            device.mBTOutputStream = socket.getOutputStream();
        } catch (IOException e) {
            onDeviceConnectFailed(bridgeDevice, e.getMessage());
            return;
        }
        // The listener is optional; with none set, the connection is still stored but nobody is
        // told.
        if (device.connectedResultListener != null) {
            device.connectedResultListener.conncetSuc();
        }
    }

    @Override
    public final void onDeviceConnectFailed(BluetoothIBridgeDevice bridgeDevice, String errorString) {
        // tag, given by whoever creates this callback, prefixes each log line so that attempts can
        // be told apart.
        Log.i("ReceiveDataFromDevice", tag + "connect failed:" + errorString);
        if (device.connectedResultListener != null) {
            device.connectedResultListener.connectFail();
        }
    }
}
