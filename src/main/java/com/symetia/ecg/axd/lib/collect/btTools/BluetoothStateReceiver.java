/*
 * Receives Bluetooth broadcasts for the monitor and reacts to them only while the monitor's
 * receiver flag is set. When an ACL link drops for the address of the bridge device that the
 * monitor holds as connected, it builds a feedback report and posts it to the feedback URL with
 * FeedbackUploadCallback. It then cancels the current collection and marks the device
 * disconnected. Adapter state changes are forwarded as one of four on/off calls on the shared
 * InteractMonitorData.
 */
package com.symetia.ecg.axd.lib.collect.btTools;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.symetia.ecg.axd.lib.collect.btConnectBridge.BluetoothIBridgeDevice;
import com.symetia.ecg.axd.lib.collect.httputils.OkHttpUtil;
import com.symetia.ecg.axd.lib.settings.AppSettings;
import com.symetia.ecg.axd.lib.settings.ECGGlobalSettings;
import com.symetia.ecg.axd.lib.utils.LogUtils;
import com.symetia.ecg.axd.lib.utils.NetworkUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 蓝牙状态广播接收
 */
final class BluetoothStateReceiver extends BroadcastReceiver {

    /**
     * Shared monitor state; every reaction below either reads from it or calls it.
     */
    final InteractMonitorData monitorData;

    BluetoothStateReceiver(InteractMonitorData monitorData) {
        this.monitorData = monitorData;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.v("blb---->",action);
        // While the monitor's receiver flag is cleared, every broadcast is logged and then
        // ignored.
        if(InteractMonitorData.isReceiverEnabled(this.monitorData) == true) {
            // The discovery-finished and ACL-connected branches take no action.
            if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                // 当搜索结束调用
            }

            if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                // 当使用ACL连接上远程设备使用
            } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {

                Log.d("aaa1111"," ACTION_ACL_DISCONNECTED");

                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Log.v("DEVIDE", "device---1--->" + device);
                Log.d("aaa1111",device.getName()+" ACTION_ACL_DISCONNECTED");
                device.getName();
                // The address of the device whose link dropped is what gets matched against the
                // bridge device below.
                String address = device.getAddress();
                // 当ACL的连接断开时调用
                if (InteractMonitorData.getDeviceBridge(this.monitorData) != null) {
                    BluetoothIBridgeDevice bridgeDevice = InteractMonitorData.getDeviceBridge(this.monitorData).getBluetoothIBridgeDevice();
                    // Reports only a drop of the device the monitor tracks, and only while the
                    // bridge still shows it connected. A drop of another paired device sends
                    // nothing, and neither does a drop after the bridge no longer reports the
                    // device connected.
                    if (address != null && bridgeDevice != null && address.equals(bridgeDevice.getDeviceAddress()) && bridgeDevice.isConnected()) {
                        Log.v("DEVIDE", "device---2--->" + bridgeDevice.deviceName);
                        Log.d("aaa1111",device.getName()+" 1111111 --ACTION_ACL_DISCONNECTED");


                        // Each JSON field gets a default when its source is empty: empty strings
                        // for the app id, MAC and version, and "0" for a missing user id. This
                        // keeps every key present.
                        JSONObject jsonObject=new JSONObject();
                        Map<String, String> map=new HashMap<String, String>();
                        try {
                            if (!TextUtils.isEmpty(ECGGlobalSettings.getAppId())){
                                jsonObject.put("app_id",ECGGlobalSettings.getAppId());
                            }else {
                                jsonObject.put("app_id","");
                            }
                            if (!TextUtils.isEmpty(AppBluetoothMsg.mTargetMac)){
                                jsonObject.put("device_mac",AppBluetoothMsg.mTargetMac);
                            }else {
                                jsonObject.put("device_mac","");
                            }
                            if (!TextUtils.isEmpty(AppBluetoothMsg.mCurrentVersionDetails)){
                                jsonObject.put("device_version",AppBluetoothMsg.mCurrentVersionDetails);
                            }else {
                                jsonObject.put("device_version","");
                            }
                            jsonObject.put("GPS", "on");
                            if(AppBluetoothMsg.user_id!=null&&!"".equals(AppBluetoothMsg.user_id)){
                                jsonObject.put("user_id",AppBluetoothMsg.user_id);
                            }else{
                                jsonObject.put("user_id", "0");
                            }
                            jsonObject.put("body", BluetoothDevice.ACTION_ACL_DISCONNECTED);
                            LogUtils.e(" jsonObject.toString();-->"+ jsonObject.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        map.put("content", jsonObject.toString());
                        map.put("feedback_type", "4");
                        map.put("app_type", "7");
                        map.put("app_version","1.5.1");
                        map.put("terminal_brand", "" + Build.BRAND);
                        map.put("terminal_os",  "2");
                        map.put("terminal_model", Build.MODEL + "[" + Build.VERSION.RELEASE + "]");
                        // Network type maps to three labels. 2G and 3G both report "3g", 4G
                        // reports "4g", and any other type reports "wifi".
                        NetworkUtil.NetWorkType netWorkType = NetworkUtil.getNetworkType(context);
                        String Web = "";
                        if (netWorkType == NetworkUtil.NetWorkType.NET_2_G || netWorkType == NetworkUtil.NetWorkType.NET_3_G) {
                            Web = "3g";
                        } else if (netWorkType == NetworkUtil.NetWorkType.NET_4_G) {
                            Web = "4g";
                        } else {
                            Web = "wifi";
                        }
                        map.put("network_type", Web);
                        // The callback only logs the reply or the error, so the cleanup below does
                        // not depend on the upload's outcome.
                        OkHttpUtil.getInstance().post(AppSettings.getFeedbackUrl(), map, new FeedbackUploadCallback(this));

                        // Stops the running collection, then records the disconnect on the
                        // monitor.
                        this.monitorData.cancelCurrentCollectAction();
                        this.monitorData.disconnectedRemoteDevice();

                    }
                }

            }

            // 根据状态采取相应动作
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing state extra yields Integer.MIN_VALUE, which matches no case and falls
                // through to default, so it is ignored.
                int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", -2147483648);
                // Each of the four adapter states maps to exactly one monitor callback; the
                // trailing comments give the framework's constant values.
                switch (state) {
                    case BluetoothAdapter.STATE_OFF: //   10
                        this.monitorData.bluetoothOff();
                        break;
                    case BluetoothAdapter.STATE_ON: //   12
                        this.monitorData.bluetoothOn();
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF://   13
                        this.monitorData.bluetoothOffing();
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:// 11
                        this.monitorData.bluetoothOning();
                        break;
                    default:
                }
            }
        }

    }
}
