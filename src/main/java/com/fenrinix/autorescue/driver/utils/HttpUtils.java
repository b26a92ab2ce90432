/*
 * One shared OkHttpClient sends each POST asynchronously. The callbacks only post a Message to the
 * caller's handler, so the reply is handled on that handler's thread with msg.what set to the
 * caller's code and msg.obj holding a String.
 */
package com.fenrinix.autorescue.driver.utils;

import android.os.Handler;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * JSON POSTs. The reply body (or the error text) comes back to the handler as a Message with
 * the caller's what.
 */
public class HttpUtils {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static HttpUtils instance;
    /**
     * Created once through the singleton, so every request shares this client.
     */
    private final OkHttpClient client = new OkHttpClient();

    /**
     * synchronized so two threads calling at first use cannot create two instances.
     */
    public static synchronized HttpUtils getInstance() {
        if (instance == null) {
            instance = new HttpUtils();
        }
        return instance;
    }

    public void postJson(String url, String json, int what, Handler handler) {
        postJsonWithHeader(url, json, what, null, handler);
    }

    public void postJsonWithHeader(String url, String json, int what, String token, Handler handler) {
        Request.Builder builder = new Request.Builder().url(url).post(RequestBody.create(JSON, json));
        // A null token means no header is sent; postJson relies on this.
        if (token != null) {
            builder.header("token", token);
        }
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The error arrives as the exception's text, also a String, so the receiver cannot
                // tell it apart from a reply by type.
                handler.obtainMessage(what, String.valueOf(e)).sendToTarget();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The whole body is read as text. Non-2xx statuses also land here with their
                    // body, not in onFailure.
                    handler.obtainMessage(what, response.body().string()).sendToTarget();
                } finally {
                    // Closing in finally frees the connection even if reading the body throws.
                    response.close();
                }
            }
        });
    }
}
