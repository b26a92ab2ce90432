package com.android.net;

/**
 * A reply: the URL exactly as the caller passed it, the HTTP code (-1 when none) and the body
 * (null on failure).
 */
public class HttpResponse {
    private final String url;
    private final int code;
    private final String body;

    public HttpResponse(String url, int code, String body) {
        this.url = url;
        this.code = code;
        this.body = body;
    }

    public String url() {
        return url;
    }

    public int code() {
        return code;
    }

    public String body() {
        return body;
    }
}
