/*
 * Stores OkHttp cookies in app storage under the key CookieList, as a JSON array of string maps,
 * so every OkCookie instance reads and writes the same data. OkHttp calls saveFromResponse after a
 * response and loadForRequest before a request, and both hand off to the private helpers below.
 * Every read starts again from storage, so what one client's jar saves is visible to the jars of
 * later clients.
 */
package com.android.net;

import com.android.app.BaseApplication;
import com.android.json.JsonParser;
import com.android.utils.DataStorage;
import com.android.utils.ListUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public class OkCookie implements Serializable, CookieJar {
    /**
     * Working copy that is reloaded from storage at the start of each save.
     */
    private List<Map<String, String>> cookieList;

    public OkCookie() {
        cookieList = new ArrayList<>();
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> list) {
        saveCookie(url, list);
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        return loadCookie(url);
    }

    private void saveCookie(HttpUrl url, List<Cookie> list) {
        // Merge into the stored list under one lock: other hosts' cookies stay, a cookie replaces its namesake.
        synchronized (OkCookie.class) {
            // Reloading inside the class-wide lock makes each save start from the latest stored
            // list, so concurrent saves from different instances do not overwrite each other.
            cookieList = JsonParser.parseJSONArray(DataStorage.getInstance(BaseApplication.app).getString("CookieList", "[]"));
            int size = (list == null ? 0 : list.size());
            for (int index = 0; index < size; index++) {
                Cookie cookie = list.get(index);
                Map<String, String> map = new HashMap<>();
                map.put("host", url.host());
                map.put("name", cookie.name());
                map.put("value", cookie.value());
                map.put("expiresAt", String.valueOf(cookie.expiresAt()));
                map.put("domain", cookie.domain());
                map.put("path", cookie.path());
                // Every map value is a string, so flags are stored as "1" or "0" and expiresAt as
                // decimal epoch milliseconds.
                map.put("secure", cookie.secure() ? "1" : "0");
                map.put("httpOnly", cookie.httpOnly() ? "1" : "0");
                map.put("hostOnly", cookie.hostOnly() ? "1" : "0");
                map.put("persistent", cookie.persistent() ? "1" : "0");
                // An older entry with the same host, name, domain and path is dropped before the
                // new one is appended, which keeps one entry per such key.
                cookieList.removeIf(old -> map.get("host").equals(old.get("host")) && map.get("name").equals(old.get("name"))
                        && map.get("domain").equals(old.get("domain")) && map.get("path").equals(old.get("path")));
                cookieList.add(map);
            }

            DataStorage.getInstance(BaseApplication.app).setString("CookieList", JsonParser.parseMapList(cookieList));
        }
    }

    private List<Cookie> loadCookie(HttpUrl url) {
        String host_url = url.host();
        List<Map<String, String>> list = JsonParser.parseJSONArray(DataStorage.getInstance(BaseApplication.app).getString("CookieList", "[]"));
        List<Cookie> cookie_list = new ArrayList<>();
        for (int i = 0; i < ListUtils.getSize(list); i ++) {
            Map<String, String> map = list.get(i);
            String host = map.get("host");
            String name = map.get("name");
            String value = map.get("value");
            String domain = map.get("domain");
            String path = map.get("path");

            // Entries without expiresAt are skipped; all other entries must parse as a long.
            if (map.get("expiresAt") != null) {
                long expires_at = Long.parseLong(map.get("expiresAt"));
                // Only unexpired cookies whose stored host exactly equals this request's host are
                // returned, so a subdomain does not match.
                if (expires_at > System.currentTimeMillis() && host_url.equals(host)) {
                    // Rebuilt cookies are always marked secure and httpOnly; the stored flag
                    // fields are not read here.
                    Cookie cookie = new Cookie.Builder()
                            .name(name)
                            .value(value)
                            .expiresAt(expires_at)
                            .domain(domain)
                            .path(path)
                            .secure()
                            .httpOnly()
                            .build();
                    cookie_list.add(cookie);
                }
            }
        }

        // Writes the returned cookies back through saveCookie, which replaces their stored entries
        // and moves them to the end of the list. No other entry is removed.
        saveCookie(url, cookie_list);
        return cookie_list;
    }

    /**
     * Returns every unexpired stored cookie for any host, built the same way as in loadCookie.
     */
    public static List<Cookie> getCookie() {
        List<Map<String, String>> list = JsonParser.parseJSONArray(DataStorage.getInstance(BaseApplication.app).getString("CookieList", "[]"));
        List<Cookie> cookie_list = new ArrayList<>();
        for (int i = 0; i < ListUtils.getSize(list); i ++) {
            Map<String, String> map = list.get(i);
            String host = map.get("host");
            String name = map.get("name");
            String value = map.get("value");
            long expires_at = Long.parseLong(map.get("expiresAt"));
            String domain = map.get("domain");
            String path = map.get("path");

            if (expires_at > System.currentTimeMillis()) {
                Cookie cookie = new Cookie.Builder()
                        .name(name)
                        .value(value)
                        .expiresAt(expires_at)
                        .domain(domain)
                        .path(path)
                        .secure()
                        .httpOnly()
                        .build();
                cookie_list.add(cookie);
            }
        }

        return cookie_list;
    }
}
