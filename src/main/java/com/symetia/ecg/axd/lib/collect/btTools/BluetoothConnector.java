/*
 * Opens a secure RFCOMM socket to one device on the SPP UUID after stopping discovery, and returns
 * it wrapped so callers see only its streams and close.
 */
package com.symetia.ecg.axd.lib.collect.btTools;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.symetia.ecg.axd.lib.collect.btConnectBridge.BluetoothConnectionManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;

/**
 * Connects a secure RFCOMM socket to the device on the SPP UUID.
 */
final class BluetoothConnector {
    private final BluetoothDevice device;
    private final BluetoothAdapter adapter;

    BluetoothConnector(Context context, BluetoothDevice device, boolean secure, BluetoothAdapter adapter, List<UUID> uuidCandidates) {
        this.device = device;
        this.adapter = adapter;
    }

    BluetoothSocketWrapper connect() throws IOException {
        // Discovery is cancelled first because an ongoing scan slows or breaks RFCOMM connects on
        // Android.
        adapter.cancelDiscovery();
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(BluetoothConnectionManager.SPP_UUID);
        try {
            socket.connect();
        } catch (IOException e) {
            // The socket is closed before rethrowing the same exception, so a failed attempt
            // leaves no open socket.
            socket.close();
            throw e;
        }
        return new BluetoothSocketWrapper(socket);
    }

    /**
     * Passes stream access and close straight through to the wrapped socket.
     */
    static final class BluetoothSocketWrapper {
        private final BluetoothSocket socket;

        BluetoothSocketWrapper(BluetoothSocket socket) {
            this.socket = socket;
        }

        InputStream getInputStream() throws IOException {
            return socket.getInputStream();
        }

        OutputStream getOutputStream() throws IOException {
            return socket.getOutputStream();
        }

        void close() throws IOException {
            socket.close();
        }
    }
}
