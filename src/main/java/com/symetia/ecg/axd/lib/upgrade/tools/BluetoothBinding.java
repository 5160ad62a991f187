/*
 * Runs classic Bluetooth discovery and passes each found device to the subclass when its name
 * contains the set model, ignoring case. startBTSearch registers the found-device receiver once
 * and then starts or restarts discovery. cancelBTSearch only stops discovery. destroy stops
 * discovery and unregisters the receiver, so it must be called before the Context goes away.
 * Devices with no name are skipped, and with a null model every named device is reported.
 */
package com.symetia.ecg.axd.lib.upgrade.tools;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

/**
 * 搜索附近的心电采集仪：BluetoothAdapter.startDiscovery 加 ACTION_FOUND 广播，
 * 名称含设定型号的设备交给 onDeviceFound(名称, mac)
 */
public abstract class BluetoothBinding {
    private final Context mContext;
    private final BluetoothAdapter mBTAdapter;
    private String mModel;
    private boolean mRegistered;

    private final BroadcastReceiver mFoundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) return;
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            String name = device == null ? null : device.getName();
            if (name == null) return;
            // Both sides are lower-cased, so model "ab12" matches a device named "XAB12-01".
            if (mModel != null && !name.toLowerCase().contains(mModel.toLowerCase())) return;
            onDeviceFound(name, device.getAddress());
        }
    };

    public BluetoothBinding(Context context) {
        mContext = context;
        mBTAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    protected abstract void onDeviceFound(String brand, String mac);

    public void setModel(String model) {
        mModel = model;
    }

    public void startBTSearch() {
        // With no Bluetooth adapter on the device, searching does nothing, and nothing is
        // registered.
        if (mBTAdapter == null) return;
        if (!mRegistered) {
            mContext.registerReceiver(mFoundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
            mRegistered = true;
        }
        // A discovery already running is cancelled so startDiscovery begins a new scan. res is
        // false when the system refuses to start one.
        if (mBTAdapter.isDiscovering()) mBTAdapter.cancelDiscovery();
        boolean res = mBTAdapter.startDiscovery();
        Log.i("BluetoothBinding", "discovery result:" + res);
    }

    public void cancelBTSearch() {
        if (mBTAdapter != null && mBTAdapter.isDiscovering()) mBTAdapter.cancelDiscovery();
    }

    public void destroy() {
        cancelBTSearch();
        if (mRegistered) {
            mContext.unregisterReceiver(mFoundReceiver);
            mRegistered = false;
        }
    }
}
