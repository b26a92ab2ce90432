/*
 * Shows the orders waiting for this driver and lets them switch order grabbing on or off.
 * onPrepare wires the list, pull-to-refresh and the grab switch, then starts location updates.
 * Each resume shows the loading dialog and fetches the order list through User.await. Replies
 * arrive in onHttpSucceed and are told apart by the end of the request URL. Each location fix is
 * reported to the server and stored in the shared user info, which the grab switch reads.
 */
package com.fenrinix.autorescue.driver;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.android.annotation.ViewInject;
import com.android.json.JsonParser;
import com.android.net.HttpResponse;
import com.fenrinix.autorescue.driver.adapter.AddOrderListAdpter;
import com.fenrinix.autorescue.driver.api.JoupInfo;
import com.fenrinix.autorescue.driver.api.User;
import com.fenrinix.autorescue.driver.base.ProFragment;
import com.fenrinix.autorescue.driver.order.OrderParticularsAty;
import com.fenrinix.autorescue.driver.utils.MapLocation;
import com.fenrinix.autorescue.driver.utils.StatusBarUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 抢单大厅: the orders waiting for a driver, and the switch that starts or stops grabbing them.
 */
public class HomeFgt extends ProFragment implements AdapterView.OnItemClickListener, AMapLocationListener {
    /**
     * These views are filled by ViewUtils.inject before onPrepare runs.
     */
    @ViewInject(R.id.cb_grab)
    private CheckBox cb_grab;
    @ViewInject(R.id.swipeRefreshView)
    SwipeRefreshLayout swipeRefreshView;
    @ViewInject(R.id.lv)
    private ListView lv;
    /**
     * onItemClick indexes into this list, so it is reassigned together with the adapter's data on
     * each await reply.
     */
    private List<Map<String, String>> list;
    private AddOrderListAdpter listViewAdapter;
    private User user;
    private MapLocation mapLocation;

    @Override
    protected int setContentLayoutById() {
        return R.layout.fgt_home;
    }

    @Override
    protected void onPrepare() {
        super.onPrepare();
        StatusBarUtil.setRootViewFitsSystemWindows(getActivity(), false);
        StatusBarUtil.setStatusBarColor(getActivity(), getResources().getColor(R.color.orange));
        StatusBarUtil.setStatusBarDarkTheme(getActivity(), false);
        user = new User();
        list = new ArrayList<>();
        listViewAdapter = new AddOrderListAdpter(list, getContext(), 0);
        lv.setAdapter(listViewAdapter);
        lv.setOnItemClickListener(this);
        swipeRefreshView.setOnRefreshListener(() -> get());
        //抢单开关，1启动抢单，2关闭抢单
        cb_grab.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Map<String, String> userInfo = getUserInfo();
            // Sends the last stored position with the switch state; before any location fix the
            // coordinates are absent, and String.valueOf turns them into "null".
            user.start_stop(userInfo.get("uid"), "2", isChecked ? "1" : "2", String.valueOf(userInfo.get("longitude")),
                    String.valueOf(userInfo.get("latitude")), userInfo.get("address"), this);
        });
        //定位监听
        mapLocation = new MapLocation();
        mapLocation.init(getContext());
        mapLocation.setLocationListener(this);
        mapLocation.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the page, so the list is refreshed after an order screen closes.
        showLoadDialog();
        get();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //定位随页面停止
        mapLocation.stop();
    }

    /*
     * 获取抢单大厅的订单
     * */
    private void get() {
        // The reply arrives in onHttpSucceed with a URL ending in await.
        user.await(getUserInfo().get("uid"), "2", this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Map<String, String> map = list.get(position);
        //未派给本司机的订单由派单送达，不能在这里打开
        if (!TextUtils.equals(map.get("uid"), getUserInfo().get("uid"))) return;
        // Copies the order into a parcelable for the detail screen; dimensionality and longitude
        // give the start latitude and longitude, mdd_ keys give the destination, and site fills
        // both the site and the address.
        JoupInfo joupInfo = new JoupInfo();
        joupInfo.setOrderId(map.get("id"));
        joupInfo.setStartLat(map.get("dimensionality"));
        joupInfo.setStartLng(map.get("longitude"));
        joupInfo.setEndLat(map.get("mdd_dimensionality"));
        joupInfo.setEndLng(map.get("mdd_longitude"));
        joupInfo.setSite(map.get("site"));
        joupInfo.setAddress(map.get("site"));
        joupInfo.setMudidiAddress(map.get("mdd_site"));
        joupInfo.setTypeid(map.get("typeid"));
        joupInfo.setHot(map.get("hot"));
        joupInfo.setState(map.get("state"));
        joupInfo.setUsername(map.get("username"));
        joupInfo.setMobile(map.get("mobile"));
        joupInfo.setLicense(map.get("license"));
        joupInfo.setCompany(map.get("company"));
        joupInfo.setMileage(map.get("mileage"));
        joupInfo.setJoupCode(1);
        Bundle bundle = new Bundle();
        bundle.putParcelable("joupInfo", joupInfo);
        startActivity(OrderParticularsAty.class, bundle);
    }

    @Override
    public void onHttpSucceed(HttpResponse httpResponse) {
        super.onHttpSucceed(httpResponse);
        String url = httpResponse.url();
        // Location reports need no UI change and leave the refresh spinner alone.
        if (url.endsWith("reportLatLog")) return;
        // Every other reply ends the pull-to-refresh spinner, whatever its code.
        swipeRefreshView.setRefreshing(false);
        Map<String, String> rp = JsonParser.parseJSONObject(httpResponse.body());
        String code = rp.get("code");
        if (url.endsWith("start_stop")) {
            // The grab switch's reply message is shown whatever its code.
            showToast(rp.get("msg"));
        } else if (url.endsWith("await") && "200".equals(code)) {
            // The list is replaced only on code 200; data holds the orders as JSON array text,
            // parsed into one map per order.
            list = JsonParser.parseJSONArray(rp.get("data"));
            listViewAdapter.notifyDataSetChanged(list);
        }
    }

    @Override
    public void onHttpFailure(HttpResponse httpResponse) {
        super.onHttpFailure(httpResponse);
        // Failures also stop the spinner, and super closes the dialog.
        swipeRefreshView.setRefreshing(false);
    }

    /**
     * 高德定位监听回调函数
     */
    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // Fixes can arrive after the fragment is detached; they are ignored then.
        if (!isAdded()) return;
        double x = aMapLocation.getLongitude();//经度
        double y = aMapLocation.getLatitude();//纬度
        String address = aMapLocation.getAddress();
        Map<String, String> userInfo = getUserInfo();
        // Every fix is reported, even one without an address.
        user.saveLatLng(userInfo.get("uid"), y, x, this);
        // Without an address, the stored position stays as it was.
        if (TextUtils.isEmpty(address)) return;
        // These puts go into the shared cached map, which setUserInfo then persists for the grab
        // switch to read; x + "" turns 120.5 into "120.5".
        userInfo.put("longitude", x + "");
        userInfo.put("latitude", y + "");
        userInfo.put("address", address);
        setUserInfo(userInfo);
    }
}
