/*
 * Sends HTTP GET and POST requests with HttpURLConnection, each on a new background thread, and
 * reports the outcome through httpHandler to the caller's listener. Both methods first check
 * network availability. When there is no network, they call onHttpFailure(null) on the calling
 * thread and start no thread. Requests carry cookies from the shared Cookie object, and the
 * response's cookies are stored back only when the status is 200. POST bodies are written by hand
 * as multipart/form-data: part headers come from buildPostStringParams and buildPostFileParams,
 * and every part is delimited by the class-wide BOUNDARY.
 */
package com.android.net;

import android.net.Uri;
import android.util.Log;

import com.android.app.BaseApplication;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

public class HucHttp implements HttpFactory {
    /**
     * Generated once when the class loads, so every instance and every request share the same
     * boundary. It goes into the Content-Type header and delimits each multipart part that post
     * writes.
     */
    private static final String BOUNDARY = UUID.randomUUID().toString();
    private static final String PREFIX = "--";
    private static final String LINE_FEED = "\r\n";
    private static final String CONTENT_TYPE = "multipart/form-data";
    private static final String CHARSET = "utf-8";

    /**
     * Shared by both request paths: loadCookie supplies the Cookie header before connecting, and
     * saveCookie runs only on a 200 response.
     */
    private Cookie cookie;
    /**
     * Receives every success and failure from the worker threads, together with the original url,
     * params and listener.
     */
    private HttpHandler httpHandler;

    public HucHttp() {
        cookie = new Cookie();
        httpHandler = new HttpHandler();
    }

    @Override
    public void get(final String url, final RequestParams params, final OnHttpListener listener) {
        if (!NetworkUtils.isAvailable(BaseApplication.app)) {
            listener.onHttpFailure(null);
            return;
        }

        // Each call starts its own thread, so concurrent calls run in parallel and share only
        // cookie and httpHandler.
        new Thread() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = null;
                    int code;
                    // Stays the bare url when params or its string map is null.
                    String get_url = url;
                    StringBuffer urlBuffer = new StringBuffer();
                    urlBuffer.append(url);
                    urlBuffer.append("?");

                    if (params != null) {
                        if (params.getStringParams() != null) {
                            Map<String, String> stringParams = params.getStringParams();
                            for (String key : stringParams.keySet()) {
                                String value = stringParams.get(key);
                                urlBuffer.append(key);
                                urlBuffer.append("=");
                                urlBuffer.append(Uri.encode(value));
                                urlBuffer.append("&");
                            }

                            get_url = urlBuffer.toString().substring(0, urlBuffer.length() - 1);
                            Log.e(getClass().getSimpleName(), "get url : " + get_url);
                        }
                    }

                    URL httpUrl = new URL(get_url);
                    // URL reports its protocol in lowercase, so https URLs take this branch, which
                    // installs the project's own hostname verifier and socket factory on the
                    // connection.
                    if ("https".equals(httpUrl.getProtocol())) {
                        conn = (HttpsURLConnection) httpUrl.openConnection();
                        ((HttpsURLConnection) conn).setHostnameVerifier(new HttpsHostnameVerifier());
                        ((HttpsURLConnection) conn).setSSLSocketFactory(HttpsSSLSocketFactory.factory());
                    } else {
                        conn = (HttpURLConnection) httpUrl.openConnection();
                    }

                    conn.setRequestMethod("GET");
                    conn.setReadTimeout(10000);
                    conn.setConnectTimeout(10000);
                    conn.setDoInput(true);
                    conn.setUseCaches(false);
                    // The stored Cookie header is set before the caller's headers, so a Cookie
                    // entry in headerParams replaces it, because setRequestProperty overwrites an
                    // existing key.
                    conn.setRequestProperty("Cookie", cookie.loadCookie(httpUrl));
                    conn.setRequestProperty("Connection", "Keep-Alive");
                    conn.setRequestProperty("Charset", "UTF-8");
                    conn.setRequestProperty("User-Agent", "Android");
                    conn.setRequestProperty("Content-Type", CONTENT_TYPE + ";boundary=" + BOUNDARY);

                    if (params != null) {
                        Map<String, String> headerParams = params.getHeaderParams();
                        if (headerParams != null) {
                            for (Map.Entry<String, String> entry : headerParams.entrySet()) {
                                String key = entry.getKey();
                                String value = entry.getValue();
                                conn.setRequestProperty(key, value);
                            }
                        }
                    }

                    conn.connect();
                    // Only status 200 counts as success. Any other code, including other 2xx
                    // codes, goes to sendExceptionMsg with that code.
                    code = conn.getResponseCode();
                    if (code == 200) {
                        InputStream stream = conn.getInputStream();
                        cookie.saveCookie(httpUrl, conn);
                        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                        StringBuffer buffer = new StringBuffer();
                        String line = null;
                        // readLine strips line terminators, so a multi-line body reaches the
                        // listener joined without newlines.
                        while ((line = reader.readLine()) != null) {
                            buffer.append(line);
                        }

                        // Passes the url the caller gave, not the one with the query string
                        // appended.
                        httpHandler.sendSuccessfulMsg(params, url, code, buffer.toString(), listener);
                    } else {
                        httpHandler.sendExceptionMsg(params, url, code, new IOException("The server request is unresponsive code = "), listener);
                    }
                    conn.disconnect();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    httpHandler.sendExceptionMsg(params, url, -1, e, listener);
                } catch (IOException e) {
                    e.printStackTrace();
                    httpHandler.sendExceptionMsg(params, url, -1, e, listener);
                }
            }
        }.start();
    }

    @Override
    public void post(final String url, final RequestParams params, final OnHttpListener listener) {
        if (!NetworkUtils.isAvailable(BaseApplication.app)) {
            listener.onHttpFailure(null);
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    URL httpUrl = new URL(url);
                    if ("https".equals(httpUrl.getProtocol())) {
                        conn = (HttpsURLConnection) httpUrl.openConnection();
                        ((HttpsURLConnection) conn).setHostnameVerifier(new HttpsHostnameVerifier());
                        ((HttpsURLConnection) conn).setSSLSocketFactory(HttpsSSLSocketFactory.factory());
                    } else {
                        conn = (HttpURLConnection) httpUrl.openConnection();
                    }

                    conn.setRequestMethod("POST");
                    conn.setReadTimeout(10000);
                    conn.setConnectTimeout(10000);
                    // setDoOutput has to be set before getOutputStream is called below, so that
                    // the connection sends a request body.
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setUseCaches(false);
                    conn.setRequestProperty("Cookie", cookie.loadCookie(httpUrl));
                    conn.setRequestProperty("Connection", "Keep-Alive");
                    conn.setRequestProperty("Charset", "UTF-8");
                    conn.setRequestProperty("User-Agent", "Android");
                    conn.setRequestProperty("Content-Type", CONTENT_TYPE + ";boundary=" + BOUNDARY);

                    if (params != null) {
                        Map<String, String> headerParams = params.getHeaderParams();
                        if (headerParams != null) {
                            for (Map.Entry<String, String> entry : headerParams.entrySet()) {
                                String key = entry.getKey();
                                String value = entry.getValue();
                                conn.setRequestProperty(key, value);
                            }
                        }
                    }

                    // The body is written in this order: the raw string body, then the string
                    // parameter parts, then the file parts, then the closing boundary.
                    DataOutputStream outputStream = new DataOutputStream(conn.getOutputStream());
                    if (params != null) {
                        // The raw string body is written as UTF-8 bytes with no boundary or part
                        // headers before it.
                        if (params.getStringBody() != null) {
                            outputStream.write(params.getStringBody().getBytes(CHARSET));
                        }

                        if (params.getStringParams() != null) {
                            Map<String, String> stringParams = params.getStringParams();
                            StringBuilder stringBuilder = new StringBuilder();
                            for (Map.Entry<String, String> entry : stringParams.entrySet()) {
                                stringBuilder.append(buildPostStringParams(entry.getKey(), entry.getValue()));
                            }

                            outputStream.write(stringBuilder.toString().getBytes(CHARSET));
                        }
                    }

                    if (params != null) {
                        if (params.getFileParams() != null) {
                            for (Map.Entry<String, File> fileEntry : params.getFileParams().entrySet()) {
                                // 写入文件头后上传文件内容
                                StringBuilder fileBuilder = new StringBuilder();
                                // The header from buildPostFileParams ends with a blank line, so
                                // the file bytes written next become the part's content.
                                fileBuilder.append(buildPostFileParams(fileEntry.getKey(), fileEntry.getValue().getName()));

                                outputStream.write(fileBuilder.toString().getBytes(CHARSET));
                                // Pushes the part header out before the file is streamed in
                                // 1024-byte chunks.
                                outputStream.flush();

                                InputStream inputStream = new FileInputStream(fileEntry.getValue());
                                try {
                                    int bytes;
                                    byte[] buffer = new byte[1024];
                                    while ((bytes = inputStream.read(buffer)) != -1) {
                                        outputStream.write(buffer, 0, bytes);
                                    }
                                } finally {
                                    // Closed in finally, so the file handle is released even when
                                    // writing to the connection throws.
                                    inputStream.close();
                                }
                                // This CRLF ends the file part, so the next boundary line starts
                                // on a fresh line.
                                outputStream.writeBytes(LINE_FEED);
                            }
                        }
                    }

                    // The closing delimiter --BOUNDARY-- ends the multipart body. It is written
                    // even when params is null, in which case the body is just this line.
                    outputStream.writeBytes(PREFIX + BOUNDARY + PREFIX + LINE_FEED);
                    outputStream.flush();
                    outputStream.close();

                    // getResponseCode completes the request and waits for the status; only 200 is
                    // treated as success.
                    if (conn.getResponseCode() == 200) {
                        InputStream stream = conn.getInputStream();
                        cookie.saveCookie(httpUrl, conn);
                        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                        StringBuilder stringBuilder = new StringBuilder();
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            stringBuilder.append(line);
                        }

                        httpHandler.sendSuccessfulMsg(params, url, conn.getResponseCode(), stringBuilder.toString(), listener);
                    } else {
                        httpHandler.sendExceptionMsg(params, url, conn.getResponseCode(),
                                new IOException("The server request is unresponsive code = "), listener);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    httpHandler.sendExceptionMsg(params, url, -1, e, listener);
                } finally {
                    // Runs on every path, so the connection is disconnected after success and
                    // after failure alike.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * 构建post 请求的文本参数
     */
    private StringBuilder buildPostStringParams(String key, String value) {
        StringBuilder builder = new StringBuilder();

        // Each text part is a boundary line, a disposition line with the key, a text/plain UTF-8
        // type, 8bit encoding, a blank line, the value and a closing CRLF. For key a and value 1
        // this yields --B, name="a", the two type lines, an empty line and 1, each ended by CRLF.
        // Key and value are inserted without escaping.
        builder.append(PREFIX).append(BOUNDARY).append(LINE_FEED);
        builder.append("Content-Disposition: form-data; name=\"" + key + "\"" + LINE_FEED);
        builder.append("Content-Type: text/plain; charset=" + CHARSET + LINE_FEED);
        builder.append("Content-Transfer-Encoding: 8bit" + LINE_FEED);
        builder.append(LINE_FEED);
        builder.append(value);
        // This CRLF ends the value, so the next boundary starts on its own line.
        builder.append(LINE_FEED);

        return builder;
    }

    /**
     * 构建post 请求中的文件参数
     */
    private StringBuilder buildPostFileParams(String key, String fileName) {
        StringBuilder builder = new StringBuilder();

        builder.append(PREFIX).append(BOUNDARY).append(LINE_FEED);
        builder.append("Content-Disposition: form-data; name=\""
                + key
                + "\"; filename=\""
                + fileName + "\"" + LINE_FEED);
        // The media type is chosen from the file name by MediaTypeRecognition.
        builder.append("Content-Type: " + MediaTypeRecognition.identifyMediaType(fileName) + LINE_FEED);
        builder.append("Content-Transfer-Encoding: 8bit" + LINE_FEED);
        // The blank line ends the part headers. Unlike the text builder, this one stops here,
        // because post streams the file bytes and writes the ending CRLF itself.
        builder.append(LINE_FEED);

        return builder;
    }
}
