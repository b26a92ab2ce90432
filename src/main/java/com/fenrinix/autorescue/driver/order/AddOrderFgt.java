/*
 * Shows a list of orders for the signed-in user, filtered by a position index and a start and end
 * time that arrive through the fragment arguments. setArguments stores the filter, and onPrepare
 * styles the status bar and connects the ListView, its adapter and the pull-to-refresh control. On
 * each resume or pull-to-refresh, the list is emptied and one User.status_list request is sent
 * with this fragment as the callback. onHttpSucceed parses the JSON reply and gives the new rows
 * to the adapter; change lets other code do the same.
 */
package com.fenrinix.autorescue.driver.order;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.annotation.ViewInject;
import com.android.json.JsonParser;
import com.android.net.HttpResponse;
import com.fenrinix.autorescue.driver.R;
import com.fenrinix.autorescue.driver.adapter.HomeListAdapter;
import com.fenrinix.autorescue.driver.api.User;
import com.fenrinix.autorescue.driver.base.ProFragment;
import com.fenrinix.autorescue.driver.utils.StatusBarUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AddOrderFgt extends ProFragment implements AdapterView.OnItemClickListener {
    @ViewInject(R.id.lv)
    private ListView lv;
    private List<Map<String, String>> list;
    private HomeListAdapter listViewAdapter;
    private User user;
    @ViewInject(R.id.swipeRefreshView)
    SwipeRefreshLayout swipeRefreshView;
    private int position;
    private String startTime;
    private String endTime;

    @Override
    protected void onPrepare() {
        super.onPrepare();
        StatusBarUtil.setRootViewFitsSystemWindows(getActivity(), true);
        StatusBarUtil.setTranslucentStatus(getActivity());
        // 修改字符颜色，若修改失败则让背景变灰
        if (!StatusBarUtil.setStatusBarDarkTheme(getActivity(), true)) {
            StatusBarUtil.setStatusBarColor(getActivity(), 0x55000000);
        }
        // These later calls override the fit and theme set just above, so the final state is an
        // orange status bar with the dark theme turned off.
        StatusBarUtil.setRootViewFitsSystemWindows(getActivity(), false);
        StatusBarUtil.setStatusBarColor(getActivity(), getResources().getColor(R.color.orange));
        StatusBarUtil.setStatusBarDarkTheme(getActivity(), false);


        user = new User();


        // 设置用于订单展示的 ListView
        list = new ArrayList<>();
        lv.setOnItemClickListener(this);
        listViewAdapter = new HomeListAdapter(list, this);
        lv.setAdapter(listViewAdapter);
        // Pull-to-refresh repeats the request made in onResume with the same stored position and
        // time range, and onHttpSucceed stops the spinner.
        swipeRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing first removes stale rows while the new request is loading.
                list.clear();
                listViewAdapter.notifyDataSetChanged();

                showLoadDialog();
                String uid = getUserInfo().get("uid");
                User user = new User();

                user.status_list(uid, "2", String.valueOf(position), startTime, endTime, AddOrderFgt.this);
            }
        });
    }

    @Override
    protected int setContentLayoutById() {
        return R.layout.fgt_add_indent;
    }

    /**
     * The filter must be set before onResume, which reads it. A null Bundle throws here; a missing
     * "position" reads as 0 and missing times as null.
     */
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        position = args.getInt("position");
        startTime = args.getString("startTime");
        endTime = args.getString("endTime");
        Log.i("result", "result---pppp-----" + position);
    }

    @Override
    public void onHttpRequest() {
        super.onHttpRequest();

    }

    @Override
    public void onResume() {
        // Reloads on every resume, so coming back from another screen always refetches the list.
        super.onResume();
        list.clear();
        listViewAdapter.notifyDataSetChanged();
        showLoadDialog();
        String uid = getUserInfo().get("uid");
        User user = new User();

        user.status_list(uid, "2", String.valueOf(position), startTime, endTime, AddOrderFgt.this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * The dialog and refresh spinner are dismissed for any reply, even a failed one. Only code
     * "200" changes the rows, and the URL suffix picks how the data is read.
     */
    @Override
    public void onHttpSucceed(HttpResponse httpResponse) {
        super.onHttpSucceed(httpResponse);
        Map<String, String> rp = JsonParser.parseJSONObject(httpResponse.body());
        String code = rp.get("code");
        String msg = rp.get("msg");
        dissDialog();
        swipeRefreshView.setRefreshing(false);
        if (code != null && code.equals("200")) {
            if (httpResponse.url().endsWith("status_list")) {//订单列表
                Log.i("result", "执行到此------------------------" + rp.get("data"));
                list = JsonParser.parseJSONArray(rp.get("data"));
                listViewAdapter.notifyDataSetChanged(list);
            }
            // For my_list, data is an object whose "list" field holds the rows. The text "null"
            // keeps the current rows.
            if(httpResponse.url().endsWith("my_list")){
                Map<String,String> dataMap = JsonParser.parseJSONObject(rp.get("data"));
                if(!dataMap.get("list").equals("null")){
                    list = JsonParser.parseJSONArray(dataMap.get("list"));
                    listViewAdapter.notifyDataSetChanged(list);
                }

            }

        }

    }

    /**
     * Does nothing until onPrepare has created the adapter.
     */
    public void change(List<Map<String, String>> mData) {

        if (listViewAdapter != null) {
            listViewAdapter.notifyDataSetChanged(mData);
        }

    }

}
