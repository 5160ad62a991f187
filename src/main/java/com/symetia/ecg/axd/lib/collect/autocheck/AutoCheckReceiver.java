/*
 * Turns system Bluetooth broadcasts into calls on InteractMonitorData, but only while
 * InteractMonitorData.isReceiverEnabled reports true for the shared data object. A finished
 * discovery with no live connection on the device bridge tears the bridge down and starts a new
 * search. An ACL disconnect is reported as a remote-device disconnect, and adapter power changes
 * map to the four bluetooth state callbacks. The three action checks are separate ifs, so each
 * broadcast is compared against all of them.
 */
package com.symetia.ecg.axd.lib.collect.autocheck;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.symetia.ecg.axd.lib.collect.btConnectBridge.BluetoothIBridgeDevice;
import com.symetia.ecg.axd.lib.collect.btTools.InteractMonitorData;

final class AutoCheckReceiver extends BroadcastReceiver {
    final InteractMonitorData data;
    final Activity activity;

    AutoCheckReceiver(InteractMonitorData data, Activity activity) {
        this.data                       = data;
        this.activity                   = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.v("blb---->",action);
        // Every action is logged before this gate, so broadcasts that arrive while it is disabled
        // still appear in the log.
        if(InteractMonitorData.isReceiverEnabled(data)) {
            if (action.equals("android.bluetooth.adapter.action.DISCOVERY_FINISHED") && InteractMonitorData.getDeviceBridge(data) != null) {
                BluetoothIBridgeDevice ibridgeDevice = InteractMonitorData.getDeviceBridge(data).getBluetoothIBridgeDevice();
                // By operator precedence this reads null || (not CONNECTED && not isConnected), so
                // a reconnect happens only when the device is missing or both checks say it is
                // down.
                if (ibridgeDevice == null
                        || ibridgeDevice.getState() != BluetoothIBridgeDevice.ConnectionState.CONNECTED && !ibridgeDevice.isConnected()) {
                    Toast.makeText(activity, "心电设备断开，正在重新连接...", Toast.LENGTH_SHORT).show();
                    // The bridge is fetched again for each call rather than cached, so every step
                    // acts on whatever bridge the data object holds at that moment.
                    InteractMonitorData.getDeviceBridge(data).destroy();
                    InteractMonitorData.getDeviceBridge(data).sendEndCmdToDevice();
                    InteractMonitorData.getDeviceBridge(data).disconnectDevice();
                    data.startSearch();     //重新搜索
                }
            }
            if (action.equals("android.bluetooth.device.action.ACL_DISCONNECTED"))    {
                Log.d("aaa1111", " ACTION_ACL_DISCONNECTED");
                // The device extra is only logged; the disconnect is reported without checking
                // which device it was.
                BluetoothDevice device = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                Log.v("DEVIDE", "device---1--->" + device);
                Log.d("aaa1111", device.getName() + " ACTION_ACL_DISCONNECTED");
                data.disconnectedRemoteDevice();
            }
            if (action.equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
                // Integer.MIN_VALUE is the default when the extra is absent. It matches no case
                // and falls to default, which does nothing.
                switch (intent.getIntExtra("android.bluetooth.adapter.extra.STATE", Integer.MIN_VALUE)) {
                    default:
                        return;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        data.bluetoothOning();
                        return;
                    case BluetoothAdapter.STATE_ON:
                        data.bluetoothOn();
                        return;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        data.bluetoothOffing();
                        return;
                    case BluetoothAdapter.STATE_OFF:
                        data.bluetoothOff();
                        return;
                }
            }
        }
    }
}
