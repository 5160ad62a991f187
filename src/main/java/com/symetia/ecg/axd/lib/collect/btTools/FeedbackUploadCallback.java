/*
 * Logs the server's reply to the disconnect feedback posted by BluetoothStateReceiver: the body
 * text on success and the exception text on failure.
 */
package com.symetia.ecg.axd.lib.collect.btTools;

import com.symetia.ecg.axd.lib.collect.httputils.OkHttpUtil;
import com.symetia.ecg.axd.lib.utils.LogUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 反馈回调
 */
final class FeedbackUploadCallback implements OkHttpUtil.NetCall {

    /**
     * Held but not read by either callback.
     */
    final BluetoothStateReceiver receiver;

    FeedbackUploadCallback(BluetoothStateReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void success(Call call, Response response) {
        String string = "";
        try {
            // Reading the body can throw; in that case an empty string is logged instead.
            string = response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }
        LogUtils.v(string);
    }

    @Override
    public final void failed(Call call, IOException e) {
        LogUtils.v("e--->"+e.toString());
    }

}
