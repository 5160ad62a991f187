/*
 * Lazily created singleton that hands out BluetoothIBridgeDevice objects, creating one only when
 * no stored device matches. Both methods synchronize on the instance, so concurrent lookups cannot
 * add duplicates.
 */
package com.symetia.ecg.axd.lib.collect.btConnectBridge;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide list of bridge devices, one per address and type, so a reconnect reuses the
 * device object that receivers already hold.
 */
public final class BluetoothIBridgeManager {
    private static BluetoothIBridgeManager instance;
    private final List<BluetoothIBridgeDevice> devices = new ArrayList<BluetoothIBridgeDevice>();

    private BluetoothIBridgeManager() {
    }

    public static synchronized BluetoothIBridgeManager getInstance() {
        if (instance == null) {
            instance = new BluetoothIBridgeManager();
        }
        return instance;
    }

    public synchronized BluetoothIBridgeDevice createDevice(BluetoothDevice bluetoothDevice, int deviceType) {
        for (BluetoothIBridgeDevice device : devices) {
            // The search is linear and matches both type and address, so the same address under
            // another type gets a separate object.
            if (device.getDeviceType() == deviceType && device.getDeviceAddress().equals(bluetoothDevice.getAddress())) {
                return device;
            }
        }
        BluetoothIBridgeDevice device = new BluetoothIBridgeDevice(bluetoothDevice, deviceType);
        devices.add(device);
        return device;
    }

    /** 清空设备列表，之后 createDevice 重新创建设备 */
    public synchronized void release() {
        // Objects already handed out keep their state, and a later createDevice for the same
        // address returns a new object that is distinct from them.
        devices.clear();
    }
}
