/*
 * Runs the driver's main screen against the test server as driver 1, with a fixed location of
 * 29.53,106.56. It checks the order and texts of the hall list and where the fix lands in the user
 * info. It also checks that the grab check box switches the server's grab flag between "1" and
 * "2". Only the current order, 101, opens its detail screen, and accepting it there moves the
 * order to state "1" and passes it on to FinishOrderAty.
 */
package com.fenrinix.autorescue.driver;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrinix.autorescue.driver.api.JoupInfo;
import com.fenrinix.autorescue.driver.order.OrderParticularsAty;
import com.fenrinix.autorescue.driver.taks.FinishOrderAty;

import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTest {

    @Test
    public void hallListsTheCurrentOrderFirstGrabSwitchesAndOnlyThatOrderOpensAndIsAccepted() throws Exception {
        loginAsDriver1();
        fix(29.53, 106.56);
        MainAty main = start(MainAty.class, null);
        // Rows arrive after the screen starts, so the test waits for the list to exist and hold
        // exactly three rows before it reads any of them.
        waitFor("hall rows", () -> main.findViewById(R.id.lv) != null && ((ListView) main.findViewById(R.id.lv)).getCount() == 3);
        ListView lv = main.findViewById(R.id.lv);
        idle();
        // Order 101 comes first even though 109 and 110 follow it; the id and its types text are
        // joined with "/" so one assertion checks both.
        assertEquals("101/已派单", ((Map<?, ?>) lv.getItemAtPosition(0)).get("id") + "/" + ((Map<?, ?>) lv.getItemAtPosition(0)).get("types"));
        assertEquals("109", ((Map<?, ?>) lv.getItemAtPosition(1)).get("id"));
        assertEquals("110", ((Map<?, ?>) lv.getItemAtPosition(2)).get("id"));
        assertEquals("重庆市沙坪坝区三峡广场", ((TextView) lv.getChildAt(1).findViewById(R.id.tv_site)).getText().toString());
        Map<String, String> info = main.getUserInfo();
        // The fix is stored with longitude and latitude split, and the address is filled with the
        // "lat,lng" text of the same fix.
        assertEquals("106.56/29.53/29.53,106.56", info.get("longitude") + "/" + info.get("latitude") + "/" + info.get("address"));

        CheckBox grab = main.findViewById(R.id.cb_grab);
        grab.performClick();
        waitForToast("已开始接单");
        // Starting to grab makes the server record grab "1" and the driver's site as the current
        // fix.
        assertEquals("1/29.53,106.56", server.driver("1").get("grab") + "/" + server.driver("1").get("site"));
        grab.performClick();
        waitForToast("已停止接单");
        assertEquals("2", server.driver("1").get("grab"));

        lv.performItemClick(lv.getChildAt(1), 1, 0);
        // Tapping order 109 starts no activity, because only the current order opens a detail
        // screen.
        assertNull(shadowOf(main).getNextStartedActivity());
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        Activity detail = next(main);
        assertTrue(detail instanceof OrderParticularsAty);
        waitFor("detail", () -> text(detail, R.id.tv_car_id).equals("渝B20001"));
        assertEquals("接单", text(detail, R.id.tv_recue));
        click(detail, R.id.tv_recue);
        waitFor("accept", () -> shadowOf(detail).peekNextStartedActivity() != null);
        // Accepting sets state "1" and stores the driver's latitude at that moment in
        // sjdxc_dimensionality.
        assertEquals("1/29.53", order("101").get("state") + "/" + order("101").get("sjdxc_dimensionality"));
        Activity go = next(detail);
        assertTrue(go instanceof FinishOrderAty);
        assertEquals("101", ((JoupInfo) go.getIntent().getParcelableExtra("joupInfo")).getOrderId());
        assertEquals("29.53,106.56", text(go, R.id.tv_start));
    }
}
