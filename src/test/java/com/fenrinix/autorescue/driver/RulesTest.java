/*
 * Calls API methods directly and checks the helpers the screens rely on: JSON flattening, dropping
 * of null parameters, cookie storage, timestamp and route-text formatting. call() turns a callback
 * request into a blocking one by waiting until a listener method has stored the body, then parses
 * it. data() and column() read the "data" field as an object or as an array column. Server state
 * is read back to confirm each write.
 */
package com.fenrinix.autorescue.driver;

import com.android.json.JsonParser;
import com.android.net.HttpResponse;
import com.android.net.OnHttpListener;
import com.android.utils.DataStorage;
import com.android.utils.DateUtils;
import com.fenrinix.autorescue.driver.api.Order;
import com.fenrinix.autorescue.driver.api.User;
import com.fenrinix.autorescue.driver.utils.AMapUtil;
import com.fenrinix.autorescue.driver.utils.TimeUtils;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 16 (the API calls no screen makes) and the rules the jobs rest on. */
public class RulesTest extends AppTest {

    private static Map<String, String> call(Consumer<OnHttpListener> request) {
        // A one-element array lets the anonymous listener set the body from inside the callback.
        String[] body = new String[1];
        request.accept(new OnHttpListener() {
            @Override
            public void onHttpSucceed(HttpResponse response) {
                body[0] = response.body();
            }

            @Override
            public void onHttpFailure(HttpResponse response) {
                // A failure still sets the body, so the wait below ends. A failed call then shows
                // up as a failed assertion, not a hang.
                body[0] = "failed";
            }
        });
        waitFor("reply", () -> body[0] != null);
        return JsonParser.parseJSONObject(body[0]);
    }

    private static Map<String, String> data(Map<String, String> reply) {
        // Fails with the server's msg text as the message whenever code is not "200".
        assertEquals(reply.get("msg"), "200", reply.get("code"));
        return JsonParser.parseJSONObject(reply.get("data"));
    }

    private static String column(Map<String, String> reply, String key) {
        StringJoiner out = new StringJoiner(",");
        for (Map<String, String> row : JsonParser.parseJSONArray(reply.get("data"))) out.add(row.get(key));
        return out.toString();
    }

    @Test
    public void apiCallsNoScreenMakes() {
        User user = new User();
        Order order = new Order();
        // Three-party login by openid resolves to driver 1.
        assertEquals("1", data(call(l -> user.three("oWx_zhang_0001", "张师傅", "3", l))).get("id"));
        assertEquals("101,109,110", column(call(l -> user.await("1", "2", l)), "id"));
        // Going on duty hands driver 1 order 101 as current and marks the driver as grabbing.
        assertEquals("101", data(call(l -> user.start_stop("1", "2", "1", "106.5", "29.5", "重庆市", l))).get("current"));
        assertEquals("1", server.driver("1").get("grab"));
        data(call(l -> user.is_payment("1", "2", "103", "2", "6", l)));
        assertEquals("已挂账", order("103").get("types"));
        // Latitude is passed before longitude, and the server stores them as dimensionality and
        // longitude.
        data(call(l -> user.saveLatLng("1", 29.6, 106.6, l)));
        assertEquals("106.6", server.driver("1").get("longitude"));
        assertEquals("29.6", server.driver("1").get("dimensionality"));
        assertEquals("小型轿车,SUV,货车", column(call(order::carType), "name"));
        String id = data(call(l -> order.addOrder("9", "重庆市北碚区", "SUV", "爆胎", "渝A00001", "赵女士", "13700000009",
                "2", "50", "", "1", "106.4", "29.8", l))).get("id");
        assertEquals("未派单", order(id).get("types"));
        assertEquals("重庆市北碚区", order(id).get("site"));
        // Counts undispatched orders; the new order from just above is one of the four.
        assertEquals("4", data(call(order::no_list)).get("count"));
    }

    @Test
    public void jsonParserGivesFlatStrings() {
        Map<String, String> m = JsonParser.parseJSONObject("{\"n\":12.5,\"s\":\"x\",\"o\":{\"a\":1},\"l\":[\"a\",2],\"z\":null,\"b\":true}");
        assertEquals("12.5", m.get("n"));
        assertEquals("x", m.get("s"));
        // Nested objects and arrays are kept as their JSON text, and JSON null becomes the string
        // "null".
        assertEquals("{\"a\":1}", m.get("o"));
        assertEquals("[\"a\",2]", m.get("l"));
        assertEquals("null", m.get("z"));
        assertEquals("true", m.get("b"));
        List<Map<String, String>> rows = JsonParser.parseJSONArray("[{\"id\":1},{\"id\":\"2\"}]");
        assertTrue(rows.get(0) instanceof HashMap);
        assertEquals("1", rows.get(0).get("id"));
        assertEquals("2", rows.get(1).get("id"));
        // Null, non-JSON text, and an array holding the string "null" all give empty results, not
        // exceptions.
        assertTrue(JsonParser.parseJSONObject(null).isEmpty());
        assertTrue(JsonParser.parseJSONObject("<html>").isEmpty());
        assertTrue(JsonParser.parseJSONArray(null).isEmpty());
        assertTrue(JsonParser.parseJSONArray("\"null\"").isEmpty());
    }

    @Test
    public void nullParamsAreDroppedOnTheWayToTheServer() {
        // Sex is left as "1" on the server, so the null parameters were not sent as values that
        // overwrite stored fields.
        data(call(l -> new User().editUser("1", null, "2", null, "李师傅", l)));
        assertEquals("李师傅", server.driver("1").get("username"));
        assertEquals("1", server.driver("1").get("sex"));
    }

    @Test
    public void storedCookiesOfOtherHostsOutliveARequest() {
        // Expiry one day ahead (86400000 ms), so neither stored cookie is dropped as expired.
        String later = String.valueOf(System.currentTimeMillis() + 86400000L);
        DataStorage.getInstance(app).setString("CookieList", "[" + cookie("api.example", later) + "," + cookie("rescue.example", later) + "]");
        data(call(l -> new User().editUser("1", null, "2", null, "李师傅", l)));
        // After a request, both stored cookies for other hosts are still in CookieList.
        assertEquals("api.example,rescue.example", JsonParser.parseJSONArray(DataStorage.getInstance(app).getString("CookieList", "[]"))
                .stream().map(m -> m.get("host")).sorted().collect(Collectors.joining(",")));
    }

    private static String cookie(String host, String expiresAt) {
        return "{\"host\":\"" + host + "\",\"name\":\"sid\",\"value\":\"s1\",\"expiresAt\":\"" + expiresAt + "\",\"domain\":\"" + host
                + "\",\"path\":\"/\",\"secure\":\"0\",\"httpOnly\":\"0\",\"hostOnly\":\"1\",\"persistent\":\"1\"}";
    }

    @Test
    public void timesAreUnixSeconds() {
        String pattern = "yyyy-MM-dd HH:mm:ss";
        // Both helpers take Unix seconds, so the expected text comes from 1700000000 × 1000
        // milliseconds.
        String want = new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(1700000000L * 1000));
        assertEquals(want, DateUtils.parseFromTimestamp("1700000000", pattern));
        assertEquals(want, TimeUtils.longTimeToString(1700000000L, pattern));
        assertEquals("", DateUtils.parseFromTimestamp("null", pattern));
        assertEquals("", DateUtils.parseFromTimestamp(null, pattern));
    }

    @Test
    public void routeTexts() {
        // Whole metres: 12500 becomes 12.5公里, while 800, below a kilometre, stays in 米.
        assertEquals("12.5公里", AMapUtil.getFriendlyLength(12500));
        assertEquals("800米", AMapUtil.getFriendlyLength(800));
        assertEquals("30秒", AMapUtil.getFriendlyTime(30));
        assertEquals("5分钟", AMapUtil.getFriendlyTime(300));
        // 3900 seconds gives 1 hour and 300 seconds left, so 1小时5分钟.
        assertEquals("1小时5分钟", AMapUtil.getFriendlyTime(3900));
        // 12549 m becomes 12.5 km as a float, with only one decimal kept.
        assertEquals(12.5f, AMapUtil.getFriendlyLengths(12549), 0f);
    }
}
