/*
 * Shows an order list split into five status tabs, with summary counters and a date-range search
 * bar. onPrepare reads the launch extras, fills the counters and decides from order_type whether
 * the search bar and counters appear. It then builds one AddOrderFgt per tab, lets initTab link
 * the pager and tab strip, and opens the page given by order_type. A search tap checks both dates,
 * sends a status_list request and shows a loading dialog. onHttpSucceed closes the dialog and
 * passes the parsed list to the fragment on the page being shown.
 */
package com.fenrinix.autorescue.driver.order;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.android.annotation.OnClick;
import com.android.annotation.ViewInject;
import com.android.app.dialog.SelectorDialog;
import com.android.app.page.BaseFragment;
import com.android.json.JsonParser;
import com.android.net.HttpResponse;
import com.google.android.material.tabs.TabLayout;
import com.fenrinix.autorescue.driver.R;
import com.fenrinix.autorescue.driver.adapter.FragmentAdapter;
import com.fenrinix.autorescue.driver.adapter.HomeListAdapter;
import com.fenrinix.autorescue.driver.api.User;
import com.fenrinix.autorescue.driver.base.BaseAty;
import com.fenrinix.autorescue.driver.utils.StatusBarUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OrderSizerAty extends BaseAty implements ViewPager.OnPageChangeListener {

    @ViewInject(R.id.tv_menu)
    private TextView tv_menu;
    @ViewInject(R.id.tv_search)
    private TextView tv_search;
    @ViewInject(R.id.vp)
    private ViewPager vp;
    @ViewInject(R.id.vpMenuTabLayout)
    private TabLayout vpMenuTabLayout;
    @ViewInject(R.id.ll_search)
    private LinearLayout ll_search;
    @ViewInject(R.id.tv_title)
    private TextView tv_title;
    @ViewInject(R.id.et_start)
    private EditText et_start;
    @ViewInject(R.id.et_end)
    private EditText et_end;
    @ViewInject(R.id.iv_backs)
    private ImageView iv_backs;

    // data
    private boolean isShow; // 是否显示查询栏
    private FragmentAdapter adapter;
    private List<BaseFragment> fragments;
    private int number = 2;
    /**
     * Tab titles; each index lines up with tabStatuses in onPrepare and with the fragments list.
     */
    private String[] menuNames = {"全部", "已付现", "已挂账", "已拒单", "已完成"};
    private List<String> menuList = new ArrayList<>();
    private List<Map<String, String>> list;

    private HomeListAdapter listViewAdapter;
    private String titleName;
    private int orderType;
    @ViewInject(R.id.ll_order_count)
    private LinearLayout ll_order_count;

    @ViewInject(R.id.order1)
    private TextView order1;
    @ViewInject(R.id.order2)
    private TextView order2;
    @ViewInject(R.id.order3)
    private TextView order3;

    /**
     * onPrepare copies these into every fragment's arguments. Nothing in this class reassigns
     * them, so each fragment gets the initial empty strings.
     */
    String startTime = "";
    String endTime = "";

    @Override
    protected int setContentLayoutById() {
        return R.layout.aty_order_vp;
    }

    @Override
    protected void onPrepare() {
        super.onPrepare();
        StatusBarUtil.setRootViewFitsSystemWindows(this, true);
        StatusBarUtil.setTranslucentStatus(this);
        if (!StatusBarUtil.setStatusBarDarkTheme(this, true)) {
            StatusBarUtil.setStatusBarColor(this, 0x55000000);
        }
        // The second group sets fitsSystemWindows back to false, colours the bar orange and turns
        // the dark theme off. The fallback colour above is applied only when setStatusBarDarkTheme
        // returns false.
        StatusBarUtil.setRootViewFitsSystemWindows(this, false);
        StatusBarUtil.setStatusBarColor(this, getResources().getColor(R.color.orange));
        StatusBarUtil.setStatusBarDarkTheme(this, false);

        Intent intent = getIntent();
        // A missing extra gives 0, which shows the search bar and counters and opens the first
        // tab.
        orderType = intent.getIntExtra("order_type", 0);
        String number = intent.getStringExtra("number");
        String achieve = intent.getStringExtra("achieve");
        String price = intent.getStringExtra("price");
        String title = intent.getStringExtra("title");

        tv_title.setText(title);

        order1.setText(number);
        order2.setText(achieve);
        // A null extra, the literal text "null" or an empty string all show "0" instead.
        if (price != null && !price.equals("null") && !price.equals("")) {
            order3.setText(price);
        } else {
            order3.setText("0");
        }

        showSearchOrderView(orderType);

        fragments = new ArrayList<>();
        // The value sent to each fragment under "position" is a status code, not the tab index.
        // For example, tab 3 ("已拒单") gets 10.
        int[] tabStatuses = {0, 6, 7, 10, 8};
        for (int i = 0; i < menuNames.length; i++) {
            AddOrderFgt fragment = new AddOrderFgt();
            Bundle bundle = new Bundle();
            bundle.putInt("position", tabStatuses[i]);
            bundle.putString("startTime", startTime);
            bundle.putString("endTime", endTime);
            fragment.setArguments(bundle);
            fragments.add(fragment);
            menuList.add(menuNames[i]);
            // setupWithViewPager in initTab fills the tabs again from the adapter's titles, so
            // menuList must stay in the same order as fragments.
            vpMenuTabLayout.addTab(vpMenuTabLayout.newTab().setText(menuNames[i]));
        }
        initTab();
        // order_type is also the page index, so 4 opens "已完成". ViewPager clamps values beyond the
        // last page.
        setPagePosition(orderType);
    }

    private void initTab() {
        adapter = new FragmentAdapter(getSupportFragmentManager());
        // The titles and fragments must reach the adapter before it is attached to the pager.
        adapter.notifyDataSetChanged(menuList, fragments);
        vp.setAdapter(adapter);

        vpMenuTabLayout.setupWithViewPager(vp);// TabLayout与viewPage关联
        vp.addOnPageChangeListener(this);
        // Keeps the pager in step when a tab is tapped.
        vpMenuTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                vp.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

    }

    @OnClick(value = {R.id.iv_back, R.id.iv_backs, R.id.tv_menu, R.id.tv_search, R.id.et_start, R.id.et_end})
    private void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_backs:
                finish();
                break;
            case R.id.tv_menu:// 菜单
                // isShow starts as showSearchOrderView set the bar. Each tap flips the
                // visibility and the button label together.
                isShow = !isShow;
                switchSearchOrderView(isShow);
                break;
            case R.id.tv_search:// 搜索
                String stime = et_start.getText().toString();
                String etime = et_end.getText().toString();
                // The start date is checked first, so with both fields empty only the start-date
                // message appears.
                if (TextUtils.isEmpty(stime)) {
                    showToast("请选择开始日期");
                    return;
                }
                if (TextUtils.isEmpty(etime)) {
                    showToast("请选择结束日期");
                    return;
                }
                String uid = getUserInfo().get("uid");
                User user = new User();
                // The result comes back through onHttpSucceed, because this activity is passed as
                // the callback.
                user.status_list(uid, "2", "", stime, etime, this);
                // dissDialog in onHttpSucceed closes this dialog.
                showLoadDialog();
                break;
            case R.id.et_start:// 开始时间
                SelectorDialog.showDateTimeSelector(this, 1, text -> et_start.setText(text));
                break;
            case R.id.et_end:// 结束时间
                SelectorDialog.showDateTimeSelector(this, 1, text -> et_end.setText(text));
                break;
        }
    }

    /**
     * One orderType test drives both panels. isShow becomes true only for type 0 and otherwise
     * keeps its default of false. The tv_menu label is not changed here.
     */
    private void showSearchOrderView(int orderType) {
        if (orderType == 0) {
            ll_search.setVisibility(View.VISIBLE);
            isShow = true;
        } else {
            ll_search.setVisibility(View.GONE);
        }
        if (orderType == 0) {
            ll_order_count.setVisibility(View.VISIBLE);
        } else {
            ll_order_count.setVisibility(View.GONE);
        }
    }

    /**
     * Called only from the tv_menu toggle, with the already flipped flag. "收起" labels an open bar
     * and "查询" a closed one.
     */
    private void switchSearchOrderView(boolean isShow) {
        ll_search.setVisibility(isShow ? View.VISIBLE : View.GONE);
        tv_menu.setText(isShow ? "收起" : "查询");
    }

    private void setPagePosition(int type) {
        vp.setCurrentItem(type);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onHttpSucceed(HttpResponse response) {
        super.onHttpSucceed(response);
        // The body is parsed once into a flat map. "code", "msg" and the "data" array are read
        // from it.
        Map<String, String> mapResult = JsonParser.parseJSONObject(response.body());
        String msgCode = mapResult.get("code");
        String msg = mapResult.get("msg");
        Log.i("result", "获取列表反悔数据-------" + response.body());
        // The dialog closes before the code check, so it also closes when the server reports an
        // error.
        dissDialog();
        if (msgCode.equals("200")) {
            // Only status_list responses update a page; other successful responses are ignored
            // here.
            if (response.url().contains("/App/report/status_list")) {
                List<Map<String, String>> list = JsonParser.parseJSONArray(mapResult.get("data"));
                // The list goes to whichever page is shown when the response arrives, so switching
                // tabs while waiting sends it to the new tab.
                int currentItem = vp.getCurrentItem();
                AddOrderFgt fragment = (AddOrderFgt) fragments.get(currentItem);
                fragment.change(list);
            }
        } else {
            // Any code other than "200" shows the server's message.
            showToast(msg);
        }
    }


}
