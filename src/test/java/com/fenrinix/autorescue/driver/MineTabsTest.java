/*
 * Opens one tab of MainAty per test through the tab helper, which logs in, builds MainAty on a
 * kept controller, waits for the home fragment and then clicks the tab. The online-time test
 * covers the required start and end dates and searches by date range. The message test covers
 * paging on scroll, including a load that fails while offline, and opening a message. The mine
 * test covers counters that load once the device is back online, the online switch, and the page
 * each counter button opens. The network is toggled through the shadow ConnectivityManager, and
 * pause then resume on the controller makes the tabs load again.
 */
package com.fenrinix.autorescue.driver;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.utils.DateUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 9-11: the online-time, message and mine tabs of MainAty. */
public class MineTabsTest extends AppTest {
    /**
     * The controller is kept so tests can pause and resume the activity after the tab is open.
     */
    private ActivityController<MainAty> controller;
    private MainAty main;

    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.fl_home);
    }

    private ListView tab(int button, Class<? extends Fragment> type, int list) throws Exception {
        loginAsDriver1();
        // The activity is built here instead of through start so the controller stays available.
        controller = Robolectric.buildActivity(MainAty.class).setup();
        main = controller.get();
        waitFor("home tab", () -> shown() instanceof HomeFgt);
        click(main, button);
        waitFor(type.getSimpleName(), () -> type.isInstance(shown()));
        return main.findViewById(list);
    }

    private static View row(ListView lv, int position, int id) {
        // A fresh row view is built from the adapter, so any position can be read even if it is
        // not laid out on screen.
        return lv.getAdapter().getView(position, null, lv).findViewById(id);
    }

    private void pick(int field, LocalDate date) {
        click(main, field);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at zero, so LocalDate's month is lowered by one: 1 January 2000
        // becomes updateDate(2000, 0, 1).
        dialog.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Takes the device off the network, or puts it back on. */
    private void online(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The first call stores the real network info so a later online(true) can restore it; this
        // assumes that first call happens while the device is still online.
        if (network == null) network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(on ? network : null);
    }

    private NetworkInfo network;

    private void search(ListView lv, int count) {
        click(main, R.id.tv_search);
        waitFor(count + " records", () -> lv.getAdapter().getCount() == count);
    }

    @Test
    public void onlineTimeRecordsWithAndWithoutDates() throws Exception {
        ListView lv = tab(R.id.rb_addindent, FindTimeFgt.class, R.id.lv_time);
        // Without dates, all six records are listed.
        waitFor("all records", () -> lv.getAdapter().getCount() == 6);
        assertEquals("暂无", ((TextView) row(lv, 0, R.id.tv_finish)).getText().toString());
        click(main, R.id.tv_amend);
        click(main, R.id.tv_search);
        // Searching without a start date only shows this toast.
        waitForToast("请选择开始日期");
        pick(R.id.et_start, LocalDate.now());
        // The picked date is shown as yyyy-MM-dd.
        assertEquals(DateUtils.now("yyyy-MM-dd"), text(main, R.id.et_start));
        click(main, R.id.tv_search);
        waitForToast("请选择结束日期");
        pick(R.id.et_end, LocalDate.now());
        // A range of today to today matches one record.
        search(lv, 1);
        pick(R.id.et_start, LocalDate.of(2000, 1, 1));
        pick(R.id.et_end, LocalDate.of(2000, 1, 2));
        // A range in 2000 matches nothing, so the list empties and a toast follows.
        search(lv, 0);
        waitForToast("没有相关数据");
    }

    @Test
    public void messagesPageAndOpen() throws Exception {
        ListView lv = tab(R.id.rb_mymsg, MineMsgFgt.class, R.id.lv_msg);
        // The first page holds ten messages.
        waitFor("page 1", () -> lv.getAdapter().getCount() == 10);
        lv.setSelection(9);
        idle();
        // The listener the fragment set is read from AbsListView's private field; calling it with
        // the list scrolled to its last row acts like the user stopping at the bottom.
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(lv, "mOnScrollListener");
        online(false);
        // This scroll happens offline, so the next page does not load.
        scroll.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        idle();
        online(true);
        scroll.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // Once online again, the same scroll loads the second page, which brings the total to
        // twelve.
        waitFor("page 2", () -> lv.getAdapter().getCount() == 12);
        // The first message still shows its unread dot.
        assertEquals(View.VISIBLE, row(lv, 0, R.id.imageViewPoint).getVisibility());
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        Activity detail = next(main);
        waitFor("message", () -> text(detail, R.id.tvMessageTitle).equals("新订单派单通知"));
        assertEquals("渝A12345", text(detail, R.id.tvCarNumber));
        assertEquals("拖车", text(detail, R.id.tvJiuType));
        assertEquals("BA2024001", text(detail, R.id.tvMessageBaoAnNumber));
        assertEquals("重庆市江北区观音桥汽修厂", text(detail, R.id.tvIndexAddress));
        // Resuming reloads the list from page 1, and opening message 1 has now cleared its dot.
        controller.pause().resume();
        waitFor("page 1 again with message 1 read", () -> lv.getAdapter().getCount() == 10
                && row(lv, 0, R.id.imageViewPoint).getVisibility() == View.GONE);
    }

    @Test
    public void mineCountersListOnlineAndButtons() throws Exception {
        // The device goes offline before the tab opens, so the first load fails and the counter
        // button below starts nothing.
        online(false);
        ListView lv = tab(R.id.rb_mine, HomeMineFgt.class, R.id.lv);
        click(main, R.id.iv_ordersizer);
        assertNull(shadowOf(main).getNextStartedActivity());
        online(true);
        // Back online, resuming loads the counters, the order list and the driver's name.
        controller.pause().resume();
        waitFor("counters", () -> text(main, R.id.o1).equals("8"));
        assertEquals("820.00", text(main, R.id.o2));
        assertEquals("470.00", text(main, R.id.o3));
        assertEquals("2", text(main, R.id.o6));
        assertEquals(View.GONE, main.findViewById(R.id.o5).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.juOrderNum).getVisibility());
        waitFor("list and name", () -> lv.getAdapter().getCount() == 8 && text(main, R.id.tv_name).equals("张师傅"));
        CheckBox online = main.findViewById(R.id.cb_state);
        assertFalse(online.isChecked());
        // A touch down comes before the click, as in a real tap.
        online.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        online.performClick();
        waitForToast("已上线");
        assertEquals("1", server.driver("1").get("online"));
        // Each pair holds a button id and the ViewPager page it should open; all of them open the
        // same screen, and the last one, on page 0, is kept for the checks after the loop.
        int[][] buttons = {{R.id.iv_Order1, 1}, {R.id.iv_Order2, 2}, {R.id.orderJuLinear, 3}, {R.id.iv_Order3, 4}, {R.id.iv_ordersizer, 0}};
        Activity sizer = null;
        for (int[] b : buttons) {
            click(main, b[0]);
            sizer = next(main);
            assertEquals(b[1], ((ViewPager) sizer.findViewById(R.id.vp)).getCurrentItem());
        }
        assertEquals(View.VISIBLE, sizer.findViewById(R.id.ll_search).getVisibility());
        assertEquals("8", text(sizer, R.id.order1));
    }
}
