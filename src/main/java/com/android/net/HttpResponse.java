package com.android.net;

/**
 * A reply: the URL exactly as the caller passed it and the body (null on failure).
 */
public class HttpResponse {
    private final String url;
    private final String body;

    public HttpResponse(String url, String body) {
        this.url = url;
        this.body = body;
    }

    public String url() {
        return url;
    }

    public String body() {
        return body;
    }
}
