/*
 * Contract for issuing GET and POST requests whose replies come back through an OnHttpListener.
 */
package com.android.net;

public interface HttpFactory {
    void get(String url, RequestParams params, OnHttpListener listener);

    void post(String url, RequestParams params, OnHttpListener listener);
}
