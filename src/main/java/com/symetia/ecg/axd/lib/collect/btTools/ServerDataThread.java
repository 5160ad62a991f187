/*
 * Background thread that posts the device version to the given URL and turns the reply into an
 * upgrade decision. A successful reply is parsed by ServerUpdateCallback.compare and passed to
 * getUpgradeCompareResult whatever the result. A non-2xx status or an unreadable body is handled
 * like a network failure, which posts message 456.
 */
package com.symetia.ecg.axd.lib.collect.btTools;

import android.util.Log;

import com.symetia.ecg.axd.lib.collect.httputils.OkHttpUtil;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Posts the device version to the cloud and hands the compared result on; when the cloud cannot
 * be reached the start command is sent, as for a bad address.
 */
final class ServerDataThread extends Thread {
    final ReceiveDataFromDevice device;
    final URL url;
    final float currentVersion;

    ServerDataThread(ReceiveDataFromDevice device, URL url, float currentVersion) {
        this.device = device;
        this.url = url;
        this.currentVersion = currentVersion;
    }

    @Override
    public final void run() {
        OkHttpUtil.getInstance().post(url.toString(), Collections.singletonMap("device_version", String.valueOf(currentVersion)), new OkHttpUtil.NetCall() {
            @Override
            public void success(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        // The response is closed before throwing, so a rejected reply does not
                        // keep its connection open.
                        response.close();
                        throw new IOException("HTTP " + response.code());
                    }
                    // Used only for compare and the fields it fills; its own success and failed
                    // callbacks are not involved here.
                    ServerUpdateCallback answer = new ServerUpdateCallback(device, "", currentVersion);
                    int upgrade = answer.compare(response.body().string());
                    // Unlike ServerUpdateCallback.success, a result of 0 is passed on as well.
                    device.getUpgradeCompareResult(upgrade, answer.details, answer.binUrl, answer.newVersion, currentVersion);
                } catch (IOException e) {
                    failed(call, e);
                }
            }

            @Override
            public void failed(Call call, IOException e) {
                Log.i("ReceiveDataFromDevice", "server data error:" + e);
                device.mHandlerEvent.sendEmptyMessage(456);
            }
        });
    }
}
