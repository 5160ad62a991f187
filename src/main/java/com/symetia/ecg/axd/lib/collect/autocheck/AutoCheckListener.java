/*
 * Passes connection callbacks from ReceiveDataFromDevice on to InteractMonitorData: discovery and
 * connect outcomes become discoveryFinish codes, a successful connect shows a toast and then
 * reports the device, and a version failure is passed straight on.
 */
package com.symetia.ecg.axd.lib.collect.autocheck;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.symetia.ecg.axd.lib.collect.btTools.InteractMonitorData;
import com.symetia.ecg.axd.lib.collect.btTools.ReceiveDataFromDevice;
import com.symetia.ecg.axd.lib.utils.LogUtil;

final class AutoCheckListener implements ReceiveDataFromDevice.ConnectedResultListener {
    final InteractMonitorData data;
    final Activity activity;

    AutoCheckListener(InteractMonitorData data,Activity activity) {
        this.data = data;
        this.activity = activity;
    }

    @Override
    public final void connectFail() {
        data.discoveryFinish(1);
    }

    @Override
    public final void conncetSuc() {
        LogUtil.log("autoCheck","连接成功",'i');
        Toast.makeText(activity.getApplication(), "连接成功", Toast.LENGTH_SHORT).show();
        data.getRemoteDeviceMac();
        data.connectedRemoteDevice();
    }

    @Override
    public final void discoverFinished(boolean isconnected) {
        Log.v("BLEBLE", "isconnected===" + isconnected);
        if (isconnected) {
            data.discoveryFinish(0);

        } else {
            data.discoveryFinish(1);
        }

    }

    @Override
    public final void getVersionFail() {
        Log.e("bt", "SEND_RESULT_VERSION_FAIL");
        data.getVersionFailed();
    }

}
