/*
 * Adapts an OkHttp callback to the app's listener. Each outcome is passed to HttpHandler with the
 * request's url and params, and HttpHandler posts it to the main thread.
 */
package com.android.net;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class OnOkHttpListener implements Callback {
    private final HttpHandler httpHandler;
    private final RequestParams params;
    private final String url;
    private final OnHttpListener listener;

    public OnOkHttpListener(HttpHandler httpHandler, RequestParams params, String url, OnHttpListener listener) {
        this.httpHandler = httpHandler;
        this.params = params;
        this.url = url;
        this.listener = listener;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // -1 marks failures that have no HTTP status, such as a lost connection.
        httpHandler.sendExceptionMsg(params, url, -1, e, listener);
    }

    @Override
    public void onResponse(Call call, Response response) {
        // try-with-resources closes the response so its connection is released, whatever the
        // outcome.
        try (Response r = response) {
            // Only 2xx codes count as success; any other code, such as 404, is reported as a
            // failure carrying that code.
            if (r.isSuccessful()) {
                httpHandler.sendSuccessfulMsg(params, url, r.code(), r.body().string(), listener);
            } else {
                httpHandler.sendExceptionMsg(params, url, r.code(), new IOException("The server request is unresponsive code = " + r.code()), listener);
            }
        } catch (IOException e) {
            // Reached when reading the body fails after a success status.
            httpHandler.sendExceptionMsg(params, url, -1, e, listener);
        }
    }
}
