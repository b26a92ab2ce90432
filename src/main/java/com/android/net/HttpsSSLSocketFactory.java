/*
 * Supplies the platform's default SSL socket factory for HTTPS connections.
 */
package com.android.net;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class HttpsSSLSocketFactory {

    public static SSLSocketFactory factory() {
        return HttpsURLConnection.getDefaultSSLSocketFactory();
    }
}
