package com.fenrinix.autorescue.driver;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrinix.autorescue.driver.api.JoupInfo;
import com.fenrinix.autorescue.driver.order.OrderParticularsAty;

import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTest {

    @Test
    public void hallListsWaitingOrdersGrabSwitchesAndRowOpensDetail() throws Exception {
        loginAsDriver1();
        MainAty main = start(MainAty.class, null);
        waitFor("hall rows", () -> main.findViewById(R.id.lv) != null && ((ListView) main.findViewById(R.id.lv)).getCount() == 2);
        ListView lv = main.findViewById(R.id.lv);
        idle();
        assertEquals("109", ((Map<?, ?>) lv.getItemAtPosition(0)).get("id"));
        assertEquals("110", ((Map<?, ?>) lv.getItemAtPosition(1)).get("id"));
        assertEquals("重庆市沙坪坝区三峡广场", ((TextView) lv.getChildAt(0).findViewById(R.id.tv_site)).getText().toString());

        CheckBox grab = main.findViewById(R.id.cb_grab);
        grab.performClick();
        waitForToast("已开始接单");
        assertEquals("1", server.driver("1").get("grab"));
        grab.performClick();
        waitForToast("已停止接单");
        assertEquals("2", server.driver("1").get("grab"));

        lv.performItemClick(lv.getChildAt(0), 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(OrderParticularsAty.class.getName(), intent.getComponent().getClassName());
        JoupInfo joup = intent.getParcelableExtra("joupInfo");
        Map<String, String> o = order("109");
        assertEquals("109", joup.getOrderId());
        assertEquals("0", joup.getState());
        assertEquals(o.get("longitude") + "," + o.get("dimensionality"), joup.getStartLng() + "," + joup.getStartLat());
        assertEquals(o.get("mdd_longitude") + "," + o.get("mdd_dimensionality"), joup.getEndLng() + "," + joup.getEndLat());
        assertEquals(o.get("site"), joup.getSite());
    }
}
