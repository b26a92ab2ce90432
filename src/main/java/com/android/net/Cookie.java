/*
 * Remembers cookies per host for HttpURLConnection. saveCookie reads every Set-Cookie header of a
 * reply into that host's map, and loadCookie joins them into a Cookie header for the next request.
 * The store is static, so every instance shares it for the life of the process.
 */
package com.android.net;

import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Per-host cookie store for HttpURLConnection requests. */
public class Cookie {
    /**
     * The outer map is concurrent; each inner LinkedHashMap is locked on itself and keeps
     * insertion order for the header.
     */
    private static final Map<String, Map<String, String>> COOKIES = new ConcurrentHashMap<>();

    /** The Cookie header value for url's host ("" when none). */
    public String loadCookie(URL url) {
        Map<String, String> cookies = COOKIES.get(url.getHost());
        if (cookies == null) return "";
        StringBuilder builder = new StringBuilder();
        synchronized (cookies) {
            for (Map.Entry<String, String> entry : cookies.entrySet()) {
                if (builder.length() > 0) builder.append("; ");
                // Cookies a=1 and b=2 give "a=1; b=2".
                builder.append(entry.getKey()).append('=').append(entry.getValue());
            }
        }
        return builder.toString();
    }

    public void saveCookie(URL url, HttpURLConnection conn) {
        Map<String, String> cookies = COOKIES.computeIfAbsent(url.getHost(), host -> new LinkedHashMap<>());
        for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
            // Header names are matched ignoring case; the status line's null key fails this check
            // and is skipped.
            if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) continue;
            for (String value : header.getValue()) {
                try {
                    for (HttpCookie cookie : HttpCookie.parse(value)) {
                        synchronized (cookies) {
                            // An expired cookie removes a stored one of the same name, and any
                            // other cookie replaces it; only the name and value are kept, not path
                            // or domain.
                            if (cookie.hasExpired()) cookies.remove(cookie.getName());
                            else cookies.put(cookie.getName(), cookie.getValue());
                        }
                    }
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
    }
}
