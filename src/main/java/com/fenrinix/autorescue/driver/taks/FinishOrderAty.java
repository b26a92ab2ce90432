/*
 * Shows an assigned rescue order to the driver, tracks the driver's position, and lets the driver
 * confirm arrival at the report point by sliding a control. The order arrives as a parcelable
 * under "joupInfo"; onPrepare fills the views from it, starts location updates and wires the
 * slide, phone and map listeners. Each fix in onLocationChanged stores latitude and longitude,
 * which the slide check, the map tap and the navigation dialog then read. When the order has a
 * report point, that fix also draws a route, shows the straight-line distance and offers
 * navigation. The navigation page's route callbacks sample route points, upload them with the
 * route length and replace the distance text with that length. Confirming arrival reports it to
 * the server and passes the order on to TaksIsStartOrderAty.
 */
package com.fenrinix.autorescue.driver.taks;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Poi;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AmapNaviPage;
import com.amap.api.navi.AmapNaviParams;
import com.amap.api.navi.AmapNaviType;
import com.amap.api.navi.INaviInfoCallback;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.services.core.LatLonPoint;
import com.android.annotation.OnClick;
import com.android.annotation.ViewInject;
import com.android.json.JsonParser;
import com.android.net.HttpResponse;
import com.google.gson.Gson;
import com.fenrinix.autorescue.driver.R;
import com.fenrinix.autorescue.driver.api.JoupInfo;
import com.fenrinix.autorescue.driver.api.ProLatLng;
import com.fenrinix.autorescue.driver.api.User;
import com.fenrinix.autorescue.driver.base.BaseAty;
import com.fenrinix.autorescue.driver.utils.MapLocation;
import com.fenrinix.autorescue.driver.utils.RouteSearchUtils;
import com.fenrinix.autorescue.driver.utils.SlideRightViewDragHelper;
import com.fenrinix.autorescue.driver.utils.StatusBarUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.RuntimePermissions;

/**
 * Pairs with FinishOrderAtyPermissionsDispatcher, which runs call() only once both phone
 * permissions are held.
 */
@RuntimePermissions
public class FinishOrderAty extends BaseAty implements AMapLocationListener {


    @ViewInject(R.id.iv_back)
    private ImageView iv_back;
    @ViewInject(R.id.tv_user_name)
    private TextView tv_user_name;
    @ViewInject(R.id.image_phone)
    private ImageView image_phone;
    @ViewInject(R.id.tv_start)
    private TextView tv_start;
    @ViewInject(R.id.mapView)
    private MapView mapView;
    @ViewInject(R.id.sr)
    private SlideRightViewDragHelper sr;
    @ViewInject(R.id.get_order_ll_slide)
    private LinearLayout get_order_ll_slide;

    @ViewInject(R.id.tv_distance)
    private TextView tv_distance;
    @ViewInject(R.id.recue_type)
    private TextView recue_type;

    @ViewInject(R.id.tv_car_id)
    private TextView tv_car_id;

    @ViewInject(R.id.tv_zhongdian)
    private TextView tv_zhongdian;

    @ViewInject(R.id.tv_company)
    private TextView tv_company;

    private String license; //车牌号码

    /**
     * Number dialed by call(); starts empty so the tel: URI can be built before onPrepare fills
     * it.
     */
    private String mobile = "";
    private String hot = "";
    /**
     * Kept as the order's text; each Double.parseDouble of these fields is reached only after
     * hasReportPoint() has passed.
     */
    private String startLat; // 报案起点纬度
    private String startLng; //报案起点经度
    private String orderId;
    private String address;  //地址
    private String site;
    JoupInfo joupInfo;
    String recueType;

    /**
     * Both stay 0 until the first location fix, and 0 in either one is read as "still locating" by
     * the slider and by onLocationChanged.
     */
    private double latitude;
    private double longitude;

    NaviLatLng naviLatLng;
    /**
     * Block size for route sampling: group() divides the point count by it and saveIndexLatLng
     * picks one point per block.
     */
    int groupLen = 20;
    /**
     * Shared by the map tap and the "去导航" dialog, so both navigation entry points sample and
     * upload the route the same way.
     */
    INaviInfoCallback ivaCallBack = new INaviInfoCallback() {
        @Override
        public void onInitNaviFailure() {
            Log.i("result", "onInitNaviFailure-------");
        }

        @Override
        public void onGetNavigationText(String text) {
            Log.i("result", "onGetNavigationText-------");
        }

        @Override
        public void onLocationChange(AMapNaviLocation location) {
            Log.i("result", "onLocationChange-------");
            naviLatLng = location.getCoord();
        }

        @Override
        public void onArriveDestination(boolean isEmulatorNavi) {
            Log.i("result", "onArriveDestination-------");
        }

        @Override
        public void onStartNavi(int naviType) {
            Log.i("result", "onStartNavi-------");
        }

        @Override
        public void onCalculateRouteSuccess(int[] routeIds) {
            Log.i("result", "onCalculateRouteSuccess-------" + routeIds.length);

            // 路线信息
            AMapNaviPath path = AMapNavi.getInstance(getApplicationContext()).getNaviPath();
            // 获取路线总长度
            int len = path.getAllLength();
            Log.i("result", "result-------len-----" + len);
            List<NaviLatLng> list = path.getCoordList();

            Log.i("result", "result------点点点--------" + list.size());
            int[] wayPointIndex = path.getWayPointIndex();
            Log.i("result", "result-----lllll-----" + wayPointIndex.length);

            // Only a route with points is sampled and uploaded, so an empty path sends nothing.
            if (list != null && list.size() != 0) {
                saveIndexLatLng(list, len);
            }


        }

        @Override
        public void onCalculateRouteFailure(int errorCode) {
            Log.i("result", "onCalculateRouteFailure-------");
        }

        @Override
        public void onStopSpeaking() {
            Log.i("result", "onStopSpeaking-------");
            // Closes the navigation route page when voice guidance stops.
            AmapNaviPage.getInstance().exitRouteActivity();
        }

        @Override
        public void onReCalculateRoute(int type) {
            Log.i("result", "onReCalculateRoute-------");
        }

        @Override
        public void onExitPage(int pageType) {
            Log.i("result", "onExitPage-------");
        }

        @Override
        public void onStrategyChanged(int strategy) {
            // A strategy change gives a new path, so its points are sampled and uploaded again and
            // the shown length is replaced.
            Log.i("result", "onStrategyChanged-------");

            // 路线信息
            AMapNaviPath path = AMapNavi.getInstance(getApplicationContext()).getNaviPath();
            // 获取路线总长度
            int len = path.getAllLength();
            Log.i("result", "result-------len-----" + len);
            List<NaviLatLng> list = path.getCoordList();

            Log.i("result", "result------点点点--------" + list.size());
            int[] wayPointIndex = path.getWayPointIndex();
            Log.i("result", "result-----lllll-----" + wayPointIndex.length);

            saveIndexLatLng(list, len);
        }

        @Override
        public View getCustomNaviBottomView() {
            Log.i("result", "getCustomNaviBottomView-------");
            return null;
        }

        @Override
        public View getCustomNaviView() {
            Log.i("result", "getCustomNaviView-------");
            return null;
        }

        @Override
        public void onArrivedWayPoint(int wayId) {
            Log.i("result", "onArrivedWayPoint-------");
        }

        @Override
        public View getCustomMiddleView() {
            return null;
        }

        @Override
        public void onMapTypeChanged(int i) {

        }
    };
    private MapLocation aMapLocation;

    @Override
    protected int setContentLayoutById() {
        return R.layout.aty_finish_order;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mapView is used right after super.onCreate, so the view has to be bound by then; the
        // MapView calls in onResume, onPause, onSaveInstanceState and onDestroy follow the
        // activity's own lifecycle.
        mapView.onCreate(savedInstanceState);  //必须调用 create 方法
    }

    @Override
    protected void onPrepare() {
        super.onPrepare();
        /*设置根布局  fitsSystemWindows 属性*/
        StatusBarUtil.setRootViewFitsSystemWindows(this, true);
        /*设置状态栏 背景 为 透明 */
        StatusBarUtil.setTranslucentStatus(this);
        /*设置 状态栏 字体颜色   深色模式 黑色的   浅色模式 白色的*/
        boolean isM = StatusBarUtil.setStatusBarDarkTheme(this, true);
        if (!isM) StatusBarUtil.setStatusBarColor(this, 0x55000000);
        // The last three calls decide the final look: a root that does not fit system windows, an
        // orange status bar and the light-theme text setting.
        StatusBarUtil.setRootViewFitsSystemWindows(this, false);
        StatusBarUtil.setStatusBarColor(this, getResources().getColor(R.color.orange));
        StatusBarUtil.setStatusBarDarkTheme(this, false);
        Intent it = getIntent();
        // The order must be passed under "joupInfo"; every read below uses it directly.
        joupInfo = it.getParcelableExtra("joupInfo");
        orderId = joupInfo.getOrderId();
        site = joupInfo.getSite();
        hot = joupInfo.getHot();
        tv_zhongdian.setText(site);
        recueType = joupInfo.getTypeid();
        startLat = joupInfo.getStartLat();
        startLng = joupInfo.getStartLng();
        recue_type.setText(recueType);

        String company = joupInfo.getCompany();
        // The server can send the text "null" for a missing company, so that text is treated like
        // an empty value and the view keeps its layout default.
        if (!TextUtils.isEmpty(company) && !company.equals("null")) {
            tv_company.setText(company);
        }
        String strUserName = joupInfo.getUsername();

        mobile = joupInfo.getMobile();
        // Shown as name and number joined by "-", for example "Li-13800000000".
        tv_user_name.setText(strUserName +"-"+ mobile);
        String license = joupInfo.getLicense();
        tv_car_id.setText(license);


        aMapLocation = new MapLocation();
        aMapLocation.setIsOne(true);
        aMapLocation.init(this);
        aMapLocation.start();
        // Fixes are delivered to onLocationChanged, which this activity implements.
        aMapLocation.setLocationListener(this);

        /*拖动确认到达现场*/
        sr.setOnReleasedListener(() -> {
            // With no fix yet the slide is undone and the driver is told location is still
            // running.
            if (latitude == 0 || longitude == 0) {
                Toast.makeText(FinishOrderAty.this, "正在定位", Toast.LENGTH_LONG).show();
                sr.showAgain();
                return;
            }
            float distance = 0;
            // Distance stays 0 when the order has no usable report point.
            if (hasReportPoint()) {
                distance = AMapUtils.calculateLineDistance(new LatLng(latitude, longitude), new LatLng(Double.parseDouble(startLat), Double.parseDouble(startLng)));
            }
            showSureDialog(it, strUserName, distance);
        });

        // 点击拨打电话
        image_phone.setOnClickListener(v -> FinishOrderAtyPermissionsDispatcher.callWithPermissionCheck(FinishOrderAty.this));

        //(LatLng latLng, String title, String snippet)
        mapView.getMap().setOnMapClickListener(latLng -> {
            if (!hasReportPoint()) {
                return;
            }
            LatLng sLatLng = new LatLng(latitude, longitude);
            Poi start = new Poi(address, sLatLng, address);
            // Tapping the map opens the same driving route page as the "去导航" button. It runs from
            // the current fix to the report point, and does nothing while the order has none.
            Poi end = new Poi(site, new LatLng(Double.parseDouble(startLat), Double.parseDouble(startLng)), site);
            AmapNaviParams params = new AmapNaviParams(start, null, end, AmapNaviType.DRIVER);
            AmapNaviPage.getInstance().showRouteActivity(FinishOrderAty.this, params, ivaCallBack);

        });

    }

    /** 缓存路线经纬度点
     * @param list   原始数据
     * @param length 路线总长度
     */
    private void saveIndexLatLng(List<NaviLatLng> list, int length) {
        // Fewer than groupLen points gives 0 groups, so an empty sample list is uploaded with the
        // length.
        int groupCount = group(list);
        List<ProLatLng> proLatLngList = new ArrayList<>();
        for (int i = 0; i < groupCount; i++) {
            double number = Math.random();
            // Each pass picks one random point from its own block of groupLen points.
            // Math.random() is always below 1, so index stays in [i*20, i*20+20). With 45 points
            // there are 2 blocks, sampled from 0–19 and 20–39, and the last 5 points are never
            // chosen.
            int index = (int) (i * groupLen + (number * ((i + 1) * groupLen - i * groupLen)));
            Log.i("result", "产生的随机数-----" + index);
            NaviLatLng naviLatLng = list.get(index);
            ProLatLng proLatLng = new ProLatLng();
            proLatLng.setLat(naviLatLng.getLatitude());
            proLatLng.setLng(naviLatLng.getLongitude());
            proLatLngList.add(proLatLng);
        }

        Gson gson = new Gson();
        String pathJson = gson.toJson(proLatLngList);
        // Format is a JSON array of lat/lng objects, then "|" and the route length, for example
        // "[{...},{...}]|12340".
        String json = pathJson + "|" + length;
        Log.i("result", "result--json---------" + json);
        //上传index
        User user = new User();
        user.saveIndex(orderId, json, this);
        //计算行程

        String distanceStr = String.format(Locale.CHINA, "%.2f", length / 1000f);
        distanceStr += "公里";
        tv_distance.setText(distanceStr);
    }

    /** Whether the report point can be parsed: both texts non-empty and not the literal text "null". */
    private boolean hasReportPoint() {
        return startLat != null && startLng != null && !startLat.equals("") && !startLat.equals("null") && !startLng.equals("") && !startLng.equals("null");
    }

    /**
     * Integer division drops the remainder: 45 points give 2, 19 points give 0.
     */
    private int group(List<NaviLatLng> list) {
        return list.size() / groupLen;
    }


    /**
     * Asks the driver to confirm arrival; confirming calls toNext, and every way of closing the
     * dialog resets the slider.
     */
    private void showSureDialog(Intent it, String strUserName, float distance) {
        final AlertDialog alertDialog;
        Button btnCancel;// 取消
        Button btnSure; // 提交

        View inflate = getLayoutInflater().inflate(R.layout.finish_order_ti, null);

        btnCancel = inflate.findViewById(R.id.buttonCancel);
        btnSure = inflate.findViewById(R.id.buttonSure);

        TextView tvTextViewTi = inflate.findViewById(R.id.tvTextViewTi);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setView(inflate);

        alertDialog = builder.create();
        alertDialog.show();

        // Uses the text in tv_distance, which holds either the straight-line distance or the route
        // length, whichever was set last.
        tvTextViewTi.setText("你距离报案地点还有" + tv_distance.getText().toString() + ",是否确认已到达现场?");

        // 取消
        btnCancel.setOnClickListener(v -> {
            alertDialog.dismiss();
            sr.showAgain();
        });

        // 提交
        btnSure.setOnClickListener(v -> {
            toNext(it, strUserName);
            alertDialog.dismiss();
        });

        // Runs for cancel, confirm and the back key alike, so the slider is reset however the
        // dialog closes.
        alertDialog.setOnDismissListener(dialog -> sr.showAgain());

    }

    @Override
    public void onLocationChanged(AMapLocation location) { //lat纬度,lng经度,address精确地址,country国家,province省,city市
        latitude = location.getLatitude();
        longitude = location.getLongitude();

        String country = location.getCountry();
        String province = location.getProvince();
        String city = location.getCity();

        // Joins country, province, city and street address with no separators; it becomes the
        // start label for navigation.
        address = country + province + city + location.getAddress();
        Log.i("result", "----------" + address);
        mapView.getMap();
        tv_start.setText(address);

        RouteSearchUtils driverSearch = new RouteSearchUtils(FinishOrderAty.this, mapView, null);
        // A fix with 0 in either coordinate is treated as not yet located.
        if (!(latitude != 0 && longitude != 0)) {
            Toast.makeText(this, "正在定位", Toast.LENGTH_SHORT).show();
            return;
        }
        // Without a report point there is nothing to route to, measure or navigate to.
        if (!hasReportPoint()) {
            return;
        }
        //推荐路线
        driverSearch.serarch(new LatLonPoint(latitude, longitude), null, new LatLonPoint(Double.parseDouble(startLat), Double.parseDouble(startLng)));
        //计算直线距离并显示
        float distance = AMapUtils.calculateLineDistance(new LatLng(latitude, longitude), new LatLng(Double.parseDouble(startLat), Double.parseDouble(startLng)));

        // Metres to kilometres with two decimals: 1534 m shows as "1.53公里".
        String distanceStr = String.format(Locale.CHINA, "%.2f", distance / 1000);
        distanceStr += "公里";
        tv_distance.setText(distanceStr);

        // The navigation prompt follows every fix that gets this far; the iv_location button
        // restarts location, which leads back here.
        showPosition();
    }

    /**
     * 点击定位按钮,进行导航
     */
    private void showPosition() {
        // 是否使用导航对话框
        new AlertDialog.Builder(this)
                .setMessage("是否使用导航?")
                .setCancelable(false)
                .setPositiveButton("去导航", (dialog, id) -> {
                    Log.i("result", "---" + latitude + "-----" + longitude + "-----" + startLat + "-----" + startLng);
                    dialog.dismiss();

                    LatLng sLatLng = new LatLng(latitude, longitude);
                    if (address == null) {
                        address = "";
                    }
                    Poi start = new Poi(address, sLatLng, address);

                    // startLat and startLng parse here because this dialog is only opened from
                    // onLocationChanged after hasReportPoint() has passed.
                    Poi end = new Poi(site, new LatLng(Double.parseDouble(startLat), Double.parseDouble(startLng)), site);
                    AmapNaviParams params = new AmapNaviParams(start, null, end, AmapNaviType.DRIVER);
                    AmapNaviPage.getInstance().showRouteActivity(FinishOrderAty.this, params, ivaCallBack);
                })
                .setNegativeButton("取消", (dialog, id) -> dialog.dismiss())
                .show();
    }


    /**
     * The back icon closes the screen; the location icon restarts positioning so onLocationChanged
     * refreshes the route, distance and prompt.
     */
    @OnClick(value = {R.id.iv_back, R.id.iv_location})
    private void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_location:
                aMapLocation.start();
                break;
        }
    }


    private void toNext(Intent it, String strUserName) {
        String uid = getUserInfo().get("uid");
        //上传到达现场
        User user = new User();
        // Reports arrival for this order; the reply comes back through onHttpSucceed.
        user.scene(uid, "2", orderId, "2", this);
        //转移页面信息给下一个activity
        Bundle extras = new Bundle();
        extras.putParcelable("joupInfo", joupInfo);
        // 1234 must stay equal to the request code checked in onActivityResult.
        startActivityForResult(TaksIsStartOrderAty.class, extras, 1234);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Resets the slider when the next screen returns cancelled for this request code.
        if (requestCode == 1234 && resultCode == RESULT_CANCELED) {
            //返回

            Log.i("result", "------执行到此信息------");
            sr.showAgain();
        }
    }

    @Override
    public void onHttpSucceed(HttpResponse response) {
        super.onHttpSucceed(response);
        Map<String, String> map = JsonParser.parseJSONObject(response.body());

        String url = response.url();
        String data = map.get("data");

    }

    @Override
    public void onResume() {
        super.onResume();
        //在activity执行onResume时执行mMapView.onResume ()，重新绘制加载地图
        mapView.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //在activity执行onDestroy时执行mMapView.onDestroy()，销毁地图
        mapView.onDestroy();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        //在activity执行onSaveInstanceState时执行mMapView.onSaveInstanceState (outState)，        保存地图当前的状态
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        //在activity执行onPause时执行mMapView.onPause()，重新绘制加载地图
        mapView.onPause();
    }

    @NeedsPermission(
            {Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.CALL_PHONE})
    void call() {
        // ACTION_CALL dials at once instead of opening the dialer, which is why CALL_PHONE is
        // requested first.
        Intent intent = new Intent(
                Intent.ACTION_CALL, Uri.parse("tel:" + mobile));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // NOTE: delegate the permission handling to FinishOrderAtyPermissionsDispatcher
        FinishOrderAtyPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }
}
