/*
 * Sends URL-encoded form POSTs asynchronously through one lazily created client shared by the
 * whole process, so all calls share its connection pool and dispatcher. The result goes to the
 * caller's NetCall on an OkHttp worker thread, not the main thread, so any UI work must be posted
 * back by the caller.
 */
package com.symetia.ecg.axd.lib.collect.httputils;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Form posts on one shared OkHttp client; the answer reaches the NetCall on OkHttp's thread.
 */
public class OkHttpUtil {
    private static OkHttpUtil instance;
    private final OkHttpClient client = new OkHttpClient();

    public interface NetCall {
        void success(Call call, Response response);

        void failed(Call call, IOException e);
    }

    public static synchronized OkHttpUtil getInstance() {
        if (instance == null) {
            instance = new OkHttpUtil();
        }
        return instance;
    }

    public void post(String url, Map<String, String> params, final NetCall netCall) {
        FormBody.Builder body = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // A null value is sent as an empty field; for example {id=null} posts "id=".
            body.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }
        Request request = new Request.Builder().url(url).post(body.build()).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                netCall.failed(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The response is handed over unread and still open, so the NetCall must read or
                // close its body.
                netCall.success(call, response);
            }
        });
    }
}
