/*
 * Turns connection callbacks from a ReceiveDataFromDevice into toasts and calls on the
 * InteractMonitorData it wraps. On success it fetches the remote address, sends the start command
 * and then signals the connection. Failures and finished discoveries are reported through
 * discoveryFinish, with 0 for connected and 1 otherwise.
 */
package com.symetia.ecg.axd.lib.collect.btTools;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.symetia.ecg.axd.lib.utils.LogUtil;

final class ConnectionResultListener implements ReceiveDataFromDevice.ConnectedResultListener {
    final InteractMonitorData monitor;
    final Activity activity;

    ConnectionResultListener(InteractMonitorData data, Activity activity) {
        super();
        this.monitor = data;
        this.activity = activity;
    }

    @Override
    public final void conncetSuc() {
        LogUtil.log("BtTools", "连接成功", 'i');
        Toast.makeText(activity.getApplication(), "连接成功", Toast.LENGTH_SHORT).show();
        monitor.getRemoteDeviceMac();
        monitor.sendStartCMDToDevice();

        monitor.connectedRemoteDevice();
    }

    @Override
    public final void connectFail() {
        Toast.makeText(activity.getApplication(), "连接失败", Toast.LENGTH_SHORT).show();
        // A failed connection reports the same code 1 as a discovery that ended unconnected.
        monitor.discoveryFinish(1);
    }

    @Override
    public final void discoverFinished(boolean isconnected) {
        Log.v("BLEBLE", "isconnected===" + isconnected);
        if (isconnected) {
            monitor.discoveryFinish(0);
        } else {
            monitor.discoveryFinish(1);
        }
    }

    @Override
    public final void getVersionFail() {
        Log.e("bt", "SEND_RESULT_VERSION_FAIL");
        // The loading image is hidden only if it exists and is visible, so a missing view does not
        // stop getVersionFailed from running.
        if (monitor.imgloading != null
                && monitor.imgloading
                .getVisibility() == View.VISIBLE) {
            monitor.imgloading.setVisibility(View.GONE);
        }
        monitor.getVersionFailed();

    }
}
