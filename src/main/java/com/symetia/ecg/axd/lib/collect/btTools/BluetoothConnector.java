package com.symetia.ecg.axd.lib.collect.btTools;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Connects an RFCOMM socket to the device, trying each candidate UUID in turn (the SPP UUID when
 * none are given).
 */
final class BluetoothConnector {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final BluetoothDevice device;
    private final boolean secure;
    private final BluetoothAdapter adapter;
    private final List<UUID> uuidCandidates;

    BluetoothConnector(Context context, BluetoothDevice device, boolean secure, BluetoothAdapter adapter, List<UUID> uuidCandidates) {
        this.device = device;
        this.secure = secure;
        this.adapter = adapter;
        this.uuidCandidates = uuidCandidates == null || uuidCandidates.isEmpty() ? Collections.singletonList(SPP_UUID) : uuidCandidates;
    }

    BluetoothSocketWrapper connect() throws IOException {
        adapter.cancelDiscovery();
        IOException failure = null;
        for (UUID uuid : uuidCandidates) {
            BluetoothSocket socket = secure ? device.createRfcommSocketToServiceRecord(uuid) : device.createInsecureRfcommSocketToServiceRecord(uuid);
            try {
                socket.connect();
                return new BluetoothSocketWrapper(socket);
            } catch (IOException e) {
                failure = e;
                socket.close();
            }
        }
        throw failure;
    }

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
