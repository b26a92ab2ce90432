/*
 * Drives the driver app's order screens through Robolectric against the test server and checks
 * what they show and save. lists() signs in as driver 1 and opens the status-filtered list screen,
 * and tabList() switches tabs and finds each tab's ListView so ids() can read the order ids in
 * display order. The detail test opens an order row, then adds photos by answering the camera and
 * album intents the screen starts, deletes one and saves twice. The image viewer test covers
 * paging, saving and failed saves. The last test has a second driver accept an order before the
 * list loads.
 */
package com.fenrinix.autorescue.driver;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.utils.DateUtils;
import com.google.android.material.tabs.TabLayout;
import com.fenrinix.autorescue.driver.bigimage.ShowImageListActivity;
import com.fenrinix.autorescue.driver.order.OrderSizerAty;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.StringJoiner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 12, 13 and 15: the order lists by status, an order's detail with its photos, the image viewer. */
public class OrdersTest extends AppTest {

    /**
     * Every list test goes through here, so all of them run as driver 1 with order_type 0.
     */
    private OrderSizerAty lists() throws Exception {
        loginAsDriver1();
        Bundle extras = new Bundle();
        extras.putString("title", "订单统计筛选");
        extras.putInt("order_type", 0);
        return start(OrderSizerAty.class, extras);
    }

    private static ListView tabList(FragmentActivity a, int tab) {
        ((TabLayout) a.findViewById(R.id.vpMenuTabLayout)).getTabAt(tab).select();
        // Selecting a tab only posts the page change, so the looper must run before the tab's
        // fragment exists.
        idle();
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", which is
        // the only handle this lookup has on a tab's fragment.
        return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp + ":" + tab).getView().findViewById(R.id.lv);
    }

    @SuppressWarnings("unchecked")
    private static String ids(ListView lv) {
        StringJoiner ids = new StringJoiner(",");
        for (int i = 0; i < lv.getAdapter().getCount(); i++) ids.add(((Map<String, String>) lv.getAdapter().getItem(i)).get("id"));
        return ids.toString();
    }

    @Test
    public void listsByStatusAndDateSearch() throws Exception {
        OrderSizerAty a = lists();
        // One expected id list per tab, in display order; tab 0 holds all eight orders and each
        // later tab holds one status.
        String[] want = {"101,102,107,103,104,105,106,108", "104", "105", "107", "106,108"};
        for (int tab = 0; tab < want.length; tab++) {
            ListView lv = tabList(a, tab);
            String ids = want[tab];
            waitFor("tab " + tab, () -> ids.equals(ids(lv)));
        }
        ListView all = tabList(a, 0);
        // Using today's date for both ends narrows the first tab to orders 101 and 102, the ones
        // the server dates today.
        String today = DateUtils.now("yyyy-MM-dd");
        type(a, R.id.et_start, today);
        type(a, R.id.et_end, today);
        click(a, R.id.tv_search);
        waitFor("orders of today", () -> "101,102".equals(ids(all)));
    }

    @Test
    public void listScrolledWhileReloadingOnResume() throws Exception {
        loginAsDriver1();
        // The ActivityController is kept so the test can pause and resume the same activity
        // instance.
        ActivityController<OrderSizerAty> c = Robolectric.buildActivity(OrderSizerAty.class, new Intent(app, OrderSizerAty.class)).setup();
        ListView all = tabList(c.get(), 0);
        waitFor("all orders", () -> all.getAdapter().getCount() == 8);
        // Back from an order screen, the driver scrolls the list before the reload's reply is in.
        c.pause().resume();
        // Scrolling by half the list's height while the reload is still pending is the condition
        // under test; the list must still end up with all eight rows.
        all.scrollListBy(all.getHeight() / 2);
        waitFor("orders reloaded", () -> all.getAdapter().getCount() == 8);
    }

    /**
     * Runs the looper first so newly added cells are laid out before their view holder is looked
     * up.
     */
    private static View cell(RecyclerView grid, int position) {
        idle();
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private void choose(int item) {
        // The latest popup is the photo-source menu the tapped cell opened; the tests use item 0
        // for camera and item 1 for album.
        ViewGroup pop = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView();
        pop.getChildAt(item).performClick();
        idle();
    }

    private void answer(Activity a, Intent data) throws Exception {
        // Takes the intent the detail screen started for a result, so a reply can be sent back to
        // it.
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        Uri out = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A camera request carries an EXTRA_OUTPUT uri, and a JPEG is written there as a camera
        // would. An album request has none, so its picked file arrives in data instead.
        if (out != null) jpeg(app.getContentResolver().openOutputStream(out));
        // The toast is cleared first so that a toast from an earlier upload does not satisfy the
        // wait below.
        ShadowToast.reset();
        returnResult(a, request.intent, Activity.RESULT_OK, data);
        waitForToast("上传成功");
    }

    @Test
    public void detailPhotosAddedDeletedAndSaved() throws Exception {
        OrderSizerAty a = lists();
        ListView all = tabList(a, 0);
        waitFor("all orders", () -> all.getAdapter().getCount() == 8);
        // Row 3 of the "all" tab is order 103, since that tab lists 101,102,107,103.
        all.getAdapter().getView(3, null, all).performClick();
        Activity detail = next(a);
        assertEquals("渝D40003", text(detail, R.id.tv_car_id));
        assertEquals("350.00", text(detail, R.id.tv_price));
        assertEquals("完成救援", text(detail, R.id.tv_orderState));
        assertEquals(DateUtils.parseFromTimestamp(order("103").get("create_time"), "yyyy-MM-dd HH:mm:ss"), text(detail, R.id.tv_start_time));
        assertEquals("张师傅", text(detail, R.id.tv_user_name));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.signLinear).getVisibility());
        waitFor("route mileage", () -> text(detail, R.id.tv_mileage).matches("\\d+\\.\\d公里"));
        RecyclerView scene = detail.findViewById(R.id.gvXianChangRecyclerView), rescue = detail.findViewById(R.id.gvJiuRecyclerView);
        // Eight saved scene photos plus one add cell. The add cell moves right with each upload:
        // it is at position 8, then at 9.
        assertEquals(9, scene.getAdapter().getItemCount());
        cell(scene, 8).performClick();
        choose(0);
        answer(detail, null);
        cell(scene, 9).performClick();
        choose(1);
        File picked = new File(app.getCacheDir(), "picked.jpg");
        jpeg(new FileOutputStream(picked));
        answer(detail, new Intent().setData(Uri.fromFile(picked)));
        // Two uploads took the scene grid from 9 to 11 cells; the rescue grid goes from 3 to 4 the
        // same way.
        assertEquals(11, scene.getAdapter().getItemCount());
        cell(rescue, 2).performClick();
        choose(0);
        answer(detail, null);
        assertEquals(4, rescue.getAdapter().getItemCount());
        // Cell 8 now holds the first scene upload. Deleting it leaves ten cells, and the saved id
        // list keeps 1005–1012 plus one new id.
        cell(scene, 8).findViewById(R.id.imageDelete).performClick();
        assertEquals(10, scene.getAdapter().getItemCount());
        click(detail, R.id.text_edit);
        waitForToast("修改成功");
        ShadowToast.reset();
        click(detail, R.id.text_edit); // pressed again, as when the first reply is slow
        waitForToast("修改成功");
        assertEquals("1005,1006,1007,1008,1009,1010,1011,1012,1020", order("103").get("xc_imgarrid"));
        assertEquals("1013,1014,1021", order("103").get("mdd_imgarrid"));
        // A successful save closes the detail screen.
        assertTrue(detail.isFinishing());
    }

    @Test
    public void imageViewerSwipesAndSaves() throws Exception {
        Bundle extras = new Bundle();
        // A mix of full URLs and a bare server path, so the viewer must accept both forms.
        extras.putStringArrayList("list", new ArrayList<>(Arrays.asList("http://img.example/Uploads/seed/scene1.jpg",
                "http://img.example/Uploads/seed/scene2.jpg", "/Uploads/seed/scene3.jpg")));
        Activity viewer = start(ShowImageListActivity.class, extras);
        assertEquals("1/3", text(viewer, R.id.indicator));
        ((ViewPager) viewer.findViewById(R.id.imagePager)).setCurrentItem(2);
        idle();
        assertEquals("3/3", text(viewer, R.id.indicator));
        click(viewer, R.id.tvRight);
        waitForToast("保存成功");
        // A saved image lands under pic/ in external storage, named by the last segment of its
        // path.
        File saved = new File(Environment.getExternalStorageDirectory(), "pic/scene3.jpg");
        assertTrue(saved.length() > 0);
        // a file that can't be written, an image gone from the server
        assertTrue(new File(saved.getParentFile(), "scene1.jpg").mkdir());
        extras.putStringArrayList("list", new ArrayList<>(Arrays.asList("/Uploads/seed/scene1.jpg", "/Uploads/seed/gone.jpg")));
        Activity failing = start(ShowImageListActivity.class, extras);
        for (int i = 0; i < 2; i++) {
            ShadowToast.reset();
            ((ViewPager) failing.findViewById(R.id.imagePager)).setCurrentItem(i);
            click(failing, R.id.tvRight);
            waitForToast("保存失败");
            assertFalse(ShadowToast.showedToast("保存成功"));
            // Whether the save fails on the write or on the download, no progress dialog may be
            // left open.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void rowOpensWithItsOwnDriver() throws Exception {
        // 李师傅 takes order 107, which driver 1 refused
        new URL("http://127.0.0.1:" + server.port() + "/app/report/send?uid=2&id=107&status=1").openStream().close();
        OrderSizerAty a = lists();
        ListView all = tabList(a, 0);
        waitFor("all orders", () -> all.getAdapter().getCount() == 8);
        // Row 2 is order 107. Building row 3 right after it checks that a later row does not
        // change what row 2 shows or opens.
        View row = all.getAdapter().getView(2, null, all);
        all.getAdapter().getView(3, null, all);
        assertEquals("李师傅", ((TextView) row.findViewById(R.id.tv_car_name)).getText().toString());
        row.performClick();
        Activity detail = next(a);
        assertEquals("李师傅/13900000000", text(detail, R.id.tv_user_name) + "/" + text(detail, R.id.tv_phone));
    }
}
