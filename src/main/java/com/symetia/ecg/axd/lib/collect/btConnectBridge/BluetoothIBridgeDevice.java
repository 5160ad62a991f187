/*
 * Wraps an Android BluetoothDevice with the name read at construction and a three-value connection
 * state. Only this package creates the wrapper or changes its state: BluetoothIBridgeManager
 * creates it and BluetoothConnectionManager moves it between states.
 */
package com.symetia.ecg.axd.lib.collect.btConnectBridge;

import android.bluetooth.BluetoothDevice;

/**
 * A remote Bluetooth device as the bridge sees it: the Android device, its name at creation and
 * the state of its SPP link, which BluetoothConnectionManager keeps up to date.
 */
public class BluetoothIBridgeDevice {
    public static final int DEVICE_TYPE_DEFAULT = 0;
    public static final int CONNECTION_TYPE_BONDED = 1;

    public enum ConnectionState {
        DISCONNECTED, CONNECTING, CONNECTED
    }

    public BluetoothDevice bluetoothDevice;
    public String deviceName;
    private final int deviceType;
    /**
     * Volatile because the connect thread writes the state while the handler and caller threads
     * read it.
     */
    private volatile ConnectionState state = ConnectionState.DISCONNECTED;

    BluetoothIBridgeDevice(BluetoothDevice bluetoothDevice, int deviceType) {
        this.bluetoothDevice = bluetoothDevice;
        // The name is read once here, so a later change of the remote name is not reflected.
        this.deviceName = bluetoothDevice.getName();
        this.deviceType = deviceType;
    }

    /** 默认类型的设备走经典蓝牙（配对后的 RFCOMM）连接 */
    public int getConnectionType() {
        // Any type other than DEVICE_TYPE_DEFAULT yields -1.
        return deviceType == DEVICE_TYPE_DEFAULT ? CONNECTION_TYPE_BONDED : -1;
    }

    int getDeviceType() {
        return deviceType;
    }

    public String getDeviceAddress() {
        return bluetoothDevice.getAddress();
    }

    public ConnectionState getState() {
        return state;
    }

    void setState(ConnectionState state) {
        this.state = state;
    }

    public boolean isConnected() {
        return state == ConnectionState.CONNECTED;
    }
}
