/*
 * Parses the cloud's version answer into an upgrade code and fills details, binUrl and newVersion
 * for the caller. As an OkHttp callback it reads the body, compares, and forwards a non-zero code
 * to getUpgradeCompareResult only while a review activity exists. ServerDataThread calls compare
 * directly instead. compare also stores the cloud's version in device.objVersion.
 */
package com.symetia.ecg.axd.lib.collect.btTools;

import android.util.Log;

import com.symetia.ecg.axd.lib.collect.httputils.OkHttpUtil;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Cloud answer to the device version query: {"code":0,"msg":"","data":{"version":"2.15",
 * "url":"<bin file>","force":0,"details":""}}. No data, or a version not above the device's,
 * means no upgrade.
 */
final class ServerUpdateCallback implements OkHttpUtil.NetCall {
    final ReceiveDataFromDevice device;
    /**
     * result only labels the log line in success; it takes no part in the comparison.
     */
    final String result;
    final float currentVersion;
    /**
     * These three are filled by compare and read by callers right after it returns.
     */
    String details = "";
    String binUrl = "";
    float newVersion;

    ServerUpdateCallback(ReceiveDataFromDevice device, String result, float currentVersion) {
        this.device = device;
        this.result = result;
        this.currentVersion = currentVersion;
    }

    @Override
    public final void success(Call call, Response response) {
        try {
            int upgrade = compare(response.body().string());
            Log.i("ReceiveDataFromDevice", "device version check by " + result + ":" + upgrade);
            // 0 needs nothing: the device handshake started beside this check goes on by itself
            if (upgrade != 0 && AppBluetoothMsg.g_reviewActivity != null) {
                device.getUpgradeCompareResult(upgrade, details, binUrl, newVersion, currentVersion);
            }
        } catch (IOException e) {
            Log.i("ReceiveDataFromDevice", "read device version answer error:" + e);
        }
    }

    @Override
    public final void failed(Call call, IOException e) {
        Log.i("ReceiveDataFromDevice", "device version check failed:" + e);
    }

    /**
     * @return 0 no upgrade, 1 upgrade offered, 2 upgrade forced, 4 the query failed
     */
    final int compare(String body) {
        try {
            JSONObject json = new JSONObject(body);
            // A missing or non-numeric code reads as -1 and counts as a failed query, with the
            // cloud's msg as details.
            if (json.optInt("code", -1) != 0) {
                details = json.optString("msg");
                return 4;
            }
            JSONObject data = json.optJSONObject("data");
            if (data == null) {
                return 0;
            }
            // A missing or non-numeric version throws, lands in the catch and returns 4.
            newVersion = Float.parseFloat(data.getString("version"));
            device.objVersion = newVersion;
            binUrl = data.optString("url");
            details = data.optString("details");
            // an unknown device version (0) leaves the decision to the cloud
            if (currentVersion > 0 && newVersion <= currentVersion) {
                return 0;
            }
            // Only force equal to 1 forces the upgrade; a missing force reads as 0, so the upgrade
            // is only offered.
            return data.optInt("force") == 1 ? 2 : 1;
        } catch (Exception e) {
            // The exception text is kept as details for the caller.
            details = e.toString();
            return 4;
        }
    }
}
