package com.symetia.ecg.axd.lib.collect.btTools;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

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
        try {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(("device_version=" + currentVersion).getBytes("UTF-8"));
            out.close();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            ServerUpdateCallback answer = new ServerUpdateCallback(device, "", currentVersion);
            int upgrade = answer.compare(body.toString("UTF-8"));
            device.getUpgradeCompareResult(upgrade, answer.details, answer.binUrl, answer.newVersion, currentVersion);
        } catch (IOException e) {
            Log.i("ReceiveDataFromDevice", "server data error:" + e);
            device.mHandlerEvent.sendEmptyMessage(456);
        }
    }
}
