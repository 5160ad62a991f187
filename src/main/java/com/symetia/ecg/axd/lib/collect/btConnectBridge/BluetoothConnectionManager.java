/*
 * Keeps one RFCOMM socket per bridge device and drives each device's ConnectionState. connect
 * marks the device CONNECTING under the sockets lock, then blocks in socket.connect() on its own
 * thread and posts the connected or failed message to the handler. disconnect, cancelBond and
 * destroy close sockets from other threads. Closing a socket that is still connecting makes that
 * thread's connect() throw, so the attempt ends as a failure. Every access to the map is
 * synchronized on the map itself.
 */
package com.symetia.ecg.axd.lib.collect.btConnectBridge;

import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Opens one SPP (RFCOMM) socket per device on a worker thread and reports the outcome to the
 * adapter's handler: what=6 with the device on success, what=8 with a Bundle "exception" on failure.
 */
public final class BluetoothConnectionManager {
    /**
     * The well-known Serial Port Profile service UUID, also used by BluetoothConnector.
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final Handler handler;
    /**
     * Keys compare by object identity, since BluetoothIBridgeDevice does not override equals.
     * Because BluetoothIBridgeManager returns one object per address and type, a reconnect finds
     * the same key.
     */
    private final Map<BluetoothIBridgeDevice, BluetoothSocket> sockets = new HashMap<BluetoothIBridgeDevice, BluetoothSocket>();

    BluetoothConnectionManager(Handler handler) {
        this.handler = handler;
    }

    void connect(final BluetoothIBridgeDevice device) {
        // The state check and the switch to CONNECTING happen under one lock, so two concurrent
        // calls for the same device start only one connect thread.
        synchronized (sockets) {
            // 正在连接则等待连接线程的结果；已连接则再次通知已连接
            if (device.getState() == BluetoothIBridgeDevice.ConnectionState.CONNECTING) {
                return;
            }
            // An already connected device gets the connected message again, so the caller still
            // receives its callback.
            if (device.isConnected() && sockets.containsKey(device)) {
                handler.sendMessage(handler.obtainMessage(BluetoothIBridgeAdapter.MESSAGE_DEVICE_CONNECTED, device));
                return;
            }
            device.setState(BluetoothIBridgeDevice.ConnectionState.CONNECTING);
        }
        new Thread("BluetoothConnect-" + device.getDeviceAddress()) {
            @Override
            public void run() {
                BluetoothSocket socket = null;
                try {
                    socket = device.bluetoothDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                    // The socket goes into the map before connect() blocks, so cancelBond or
                    // disconnect can find it and close it mid-connect.
                    synchronized (sockets) {
                        sockets.put(device, socket);
                    }
                    socket.connect();
                    // The state is set before the message is posted, so the handler already sees
                    // CONNECTED.
                    device.setState(BluetoothIBridgeDevice.ConnectionState.CONNECTED);
                    handler.sendMessage(handler.obtainMessage(BluetoothIBridgeAdapter.MESSAGE_DEVICE_CONNECTED, device));
                } catch (IOException e) {
                    Log.i("BluetoothConnectionManager", "connect failed:" + e);
                    synchronized (sockets) {
                        // The socket is removed so getSocket stops returning it. If
                        // createRfcommSocketToServiceRecord threw, socket is still null and
                        // closeSocket skips it.
                        sockets.remove(device);
                    }
                    closeSocket(socket);
                    device.setState(BluetoothIBridgeDevice.ConnectionState.DISCONNECTED);
                    Message message = handler.obtainMessage(BluetoothIBridgeAdapter.MESSAGE_DEVICE_CONNECT_FAILED, device);
                    Bundle bundle = new Bundle();
                    bundle.putString("exception", e.getMessage());
                    message.setData(bundle);
                    handler.sendMessage(message);
                }
            }
        }.start();
    }

    BluetoothSocket getSocket(BluetoothIBridgeDevice device) {
        synchronized (sockets) {
            return sockets.get(device);
        }
    }

    void disconnect(BluetoothIBridgeDevice device) {
        BluetoothSocket socket;
        synchronized (sockets) {
            // The socket is removed under the lock and closed outside it, so a slow close does not
            // block other callers. For an unknown device, socket is null and only the state is
            // reset.
            socket = sockets.remove(device);
        }
        closeSocket(socket);
        device.setState(BluetoothIBridgeDevice.ConnectionState.DISCONNECTED);
    }

    /** 中止尚未完成的连接：关闭其 socket，使阻塞的 connect() 抛出异常 */
    void cancelBond() {
        synchronized (sockets) {
            for (Map.Entry<BluetoothIBridgeDevice, BluetoothSocket> entry : sockets.entrySet()) {
                // Only CONNECTING devices are touched, and their entries stay in the map. The
                // connect thread's catch block removes them once connect() throws.
                if (entry.getKey().getState() == BluetoothIBridgeDevice.ConnectionState.CONNECTING) {
                    closeSocket(entry.getValue());
                }
            }
        }
    }

    void destroy() {
        ArrayList<BluetoothIBridgeDevice> devices;
        synchronized (sockets) {
            // Copies the keys first, because disconnect removes entries from the same map while
            // the loop runs.
            devices = new ArrayList<BluetoothIBridgeDevice>(sockets.keySet());
        }
        for (BluetoothIBridgeDevice device : devices) {
            disconnect(device);
        }
    }

    private static void closeSocket(BluetoothSocket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.i("BluetoothConnectionManager", "close socket exception");
            }
        }
    }
}
