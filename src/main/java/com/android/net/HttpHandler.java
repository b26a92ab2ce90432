/*
 * Wraps network replies as HttpResponse and posts the listener call to the main looper, so
 * listeners can touch views.
 */
package com.android.net;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/** Delivers replies to the listener on the main thread. */
public class HttpHandler {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void sendSuccessfulMsg(RequestParams params, String url, int code, String body, final OnHttpListener listener) {
        // The status code and params do not go into the response; the listener sees only the URL
        // and the body.
        final HttpResponse response = new HttpResponse(url, body);
        handler.post(() -> listener.onHttpSucceed(response));
    }

    public void sendExceptionMsg(RequestParams params, String url, int code, Exception exception, final OnHttpListener listener) {
        // Failures are logged with their cause, and the listener gets a null body.
        Log.e("HttpHandler", url + " failed, code " + code, exception);
        final HttpResponse response = new HttpResponse(url, null);
        handler.post(() -> listener.onHttpFailure(response));
    }
}
