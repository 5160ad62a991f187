/*
 * Turns connection events from ReceiveDataFromDevice into monitor calls. On success it shows a
 * toast, then reads the remote MAC, sends the start command and marks the device connected, in
 * that order. A connection failure and a discovery that ends unconnected both report
 * discoveryFinish(1), while a discovery that connects reports discoveryFinish(0). A version
 * failure hides the loading image before notifying the monitor.
 */
package com.symetia.ecg.axd.lib.collect.btTools;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.symetia.ecg.axd.lib.utils.LogUtil;

final class ConnectionResultListener2 implements ReceiveDataFromDevice.ConnectedResultListener {

    final Activity activity;
    final InteractMonitorData monitorData;

    ConnectionResultListener2(InteractMonitorData monitorData, Activity activity) {
        this.monitorData = monitorData;
        this.activity = activity;
    }

    @Override
    public final void conncetSuc() {
        LogUtil.log("BtTools","连接成功", 'i');
        Toast.makeText(this.activity.getApplication(),"连接成功", Toast.LENGTH_SHORT).show();
        this.monitorData.getRemoteDeviceMac();
        this.monitorData.sendStartCMDToDevice();
        this.monitorData.connectedRemoteDevice();
    }

    @Override
    public final void connectFail() {
        this.monitorData.discoveryFinish(1);
    }

    @Override
    public final void discoverFinished(boolean connected) {
        Log.v("BLEBLE","isconnected==="+connected);
        if (connected){
            this.monitorData.discoveryFinish(0);
        }else {
            this.monitorData.discoveryFinish(1);
        }

    }

    @Override
    public final void getVersionFail() {
        Log.e("bt", "SEND_RESULT_VERSION_FAIL");
        // The loading image is optional and is hidden only when it is present and visible.
        if (this.monitorData.imgloading != null && this.monitorData.imgloading.getVisibility() == View.VISIBLE) {
            this.monitorData.imgloading.setVisibility(View.GONE);
        }

        this.monitorData.getVersionFailed();
    }
}
