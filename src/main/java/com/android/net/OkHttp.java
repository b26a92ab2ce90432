/*
 * Sends GET and POST requests through OkHttp, queued with enqueue so that neither method blocks on
 * the network. Each call builds a fresh client with buildOkHttpClient, taking timeouts from the
 * request options and using a new OkCookie jar whose data lives in shared storage. Results go to
 * an OnOkHttpListener that carries httpHandler, the params, the original url and the caller's
 * listener. When the network is unavailable, onHttpFailure(null) is called at once on the calling
 * thread and no request is made.
 */
package com.android.net;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.android.app.BaseApplication;

import java.io.File;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class OkHttp implements HttpFactory {
    /**
     * Shared by every request this instance queues.
     */
    private HttpHandler httpHandler;

    public OkHttp() {
        httpHandler = new HttpHandler();
    }

    @Override
    public void get(String url, RequestParams params, OnHttpListener listener) {
        if (!NetworkUtils.isAvailable(BaseApplication.app)) {
            listener.onHttpFailure(null);
            return;
        }

        OkHttpClient client = buildOkHttpClient(params);
        // Stays empty unless params has a string map, and the empty value later selects the plain
        // url.
        String get_url = "";
        StringBuffer get_url_buffer = new StringBuffer();
        get_url_buffer.append(url);
        get_url_buffer.append("?");

        if (params != null) {
            if (params.getStringParams() != null) {
                Map<String, String> stringParams = params.getStringParams();
                for (String key : stringParams.keySet()) {
                    String value = stringParams.get(key);
                    get_url_buffer.append(key);
                    get_url_buffer.append("=");
                    get_url_buffer.append(Uri.encode(value));
                    get_url_buffer.append("&");
                }

                get_url = get_url_buffer.toString().substring(0, get_url_buffer.length() - 1);
                Log.e(getClass().getSimpleName(), "get url : " + get_url);
            }
        }

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.addHeader("User-Agent", "Android");
        // header replaces any earlier Content-Type, while the caller's headers below use
        // addHeader, so a caller-supplied Content-Type is added as a second value rather than
        // replacing this one.
        requestBuilder.header("Content-Type", "text/html; charset=utf-8;");
        if (params != null) {
            if (params.getHeaderParams() != null) {
                Map<String, String> headerParams = params.getHeaderParams();
                for (String key : headerParams.keySet()) {
                    requestBuilder.addHeader(key, headerParams.get(key));
                }
            }
        }

        requestBuilder.url(get_url.isEmpty() ? url : get_url);
        // The callback receives the url without the query string.
        client.newCall(requestBuilder.build()).enqueue(new OnOkHttpListener(httpHandler, params, url, listener));
    }

    @Override
    public void post(String url, RequestParams params, OnHttpListener listener) {
        if (!NetworkUtils.isAvailable(BaseApplication.app)) {
            listener.onHttpFailure(null);
            return;
        }

        OkHttpClient client = buildOkHttpClient(params);
        // String params are URL-encoded into a single form body, which is sent as one multipart
        // part named params.
        FormBody.Builder formBodyBuilder = new FormBody.Builder();
        if (params != null) {
            if (params.getStringParams() != null) {
                Map<String, String> stringParams = params.getStringParams();
                for (String key : stringParams.keySet()) {
                    String value = stringParams.get(key);
                    formBodyBuilder.add(key, value);
                }
            }
        }
        FormBody formBody = formBodyBuilder.build();

        MultipartBody.Builder requestBodyBuilder = new MultipartBody.Builder();
        requestBodyBuilder.setType(MultipartBody.FORM);
        requestBodyBuilder.addPart(Headers.of("Content-Disposition", "form-data; name=\"params\""), formBody);
        if (params != null) {
            if (params.getFileParams() != null) {
                Map<String, File> fileParams = params.getFileParams();
                for (String key : fileParams.keySet()) {
                    File file = fileParams.get(key);
                    // Each file part's media type comes from MediaTypeRecognition. MediaType.parse
                    // returns null for a string it cannot parse, which leaves the part without a
                    // type.
                    RequestBody fileBody = RequestBody.create(MediaType.parse(MediaTypeRecognition.identifyMediaType(file)), file);

                    String filename = file.getName();
                    Log.e(getClass().getSimpleName(), "filename:" + filename);

                    requestBodyBuilder.addPart(Headers.of("Content-Disposition",
                            "form-data; name=\"" + key + "\"; filename=\"" + filename + "\""),
                            fileBody);
                }
            }
        }

        // The same string params are added again, each as its own part with no content type, so
        // the server receives them both inside the params part and individually.
        if (params != null) {
            if (params.getStringParams() != null) {
                Map<String, String> stringParams = params.getStringParams();
                for (String key : stringParams.keySet()) {
                    String value = stringParams.get(key);
                    requestBodyBuilder.addPart(Headers.of("Content-Disposition", "form-data; name=\"" + key + "\""),
                            RequestBody.create(null, value));
                }
            }
        }

        // Parts appear in this order: the params form part, then the files, then the individual
        // text parts.
        MultipartBody requestBody = requestBodyBuilder.build();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.addHeader("User-Agent", "Android");
        requestBuilder.header("Content-Type", "text/html; charset=utf-8;");

        if (params != null) {
            if (params.getHeaderParams() != null) {
                Map<String, String> headerParams = params.getHeaderParams();
                for (String key : headerParams.keySet()) {
                    requestBuilder.addHeader(key, headerParams.get(key));
                }
            }
        }

        requestBuilder.url(url);
        requestBuilder.post(requestBody);

        client.newCall(requestBuilder.build()).enqueue(new OnOkHttpListener(httpHandler, params, url, listener));
    }

    /**
     * A new client is built for each request. Options 1, 2 and 3 hold connect, read and write
     * timeouts in seconds, and each replaces its 10-second default. Example: {2: "30"} gives a 30
     * s read timeout and leaves the other two at 10 s. A non-numeric value makes Long.parseLong
     * throw.
     */
    private OkHttpClient buildOkHttpClient(RequestParams params) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(10, TimeUnit.SECONDS);
        builder.readTimeout(10, TimeUnit.SECONDS);
        builder.writeTimeout(10, TimeUnit.SECONDS);
        // Every client gets a new OkCookie, but because cookies persist in shared storage they
        // still carry across clients.
        builder.cookieJar(new OkCookie());

        if (params != null) {
            if (params.getOptionParams() != null) {
                Map<Integer, String> options = params.getOptionParams();
                if (!TextUtils.isEmpty(options.get(1))) {
                    builder.connectTimeout(Long.parseLong(options.get(1)), TimeUnit.SECONDS);
                }

                if (!TextUtils.isEmpty(options.get(2))) {
                    builder.readTimeout(Long.parseLong(options.get(2)), TimeUnit.SECONDS);
                }

                if (!TextUtils.isEmpty(options.get(3))) {
                    builder.writeTimeout(Long.parseLong(options.get(3)), TimeUnit.SECONDS);
                }
            }
        }

        return builder.build();
    }
}
