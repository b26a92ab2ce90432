/*
 * Order-taking screen that reads an order's start and end coordinates from the "joupInfo"
 * parcelable, offers driver navigation to it, draws a driving route, and then has the driver
 * confirm the mileage before handing the order on to TaksOrderAty. onPrepare starts location and
 * the road-point request, then shows a navigation prompt. Choosing navigation opens the AMap route
 * page, and its route callback sets des. Cancelling runs an in-app drive search, and its callback
 * also sets des. Releasing the slider needs des to be set. It then opens the mileage dialog, whose
 * request answers in onHttpSucceed. That method updates joupInfo and moves on only when the code
 * is 200. The coordinate strings, des, isOutSide and distanceDialog are shared across these
 * callbacks.
 */
package com.fenrinix.autorescue.driver.taks;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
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
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkRouteResult;
import com.android.annotation.OnClick;
import com.android.annotation.ViewInject;
import com.android.json.JsonParser;
import com.android.net.HttpResponse;
import com.android.net.OkHttp;
import com.android.net.OnHttpListener;
import com.android.net.RequestParams;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fenrinix.autorescue.driver.R;
import com.fenrinix.autorescue.driver.api.JoupInfo;
import com.fenrinix.autorescue.driver.api.User;
import com.fenrinix.autorescue.driver.base.BaseAty;
import com.fenrinix.autorescue.driver.overlay.DrivingRouteOverlay;
import com.fenrinix.autorescue.driver.utils.AMapUtil;
import com.fenrinix.autorescue.driver.utils.MapLocation;
import com.fenrinix.autorescue.driver.utils.RouteSearchUtils;
import com.fenrinix.autorescue.driver.utils.SlideRightViewDragHelper;
import com.fenrinix.autorescue.driver.utils.StatusBarUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 接单页面
 */
public class TakingOrderAty extends BaseAty implements AMapLocationListener, RouteSearch.OnRouteSearchListener {
    @ViewInject(R.id.mapView)
    private MapView mapView;
    @ViewInject(R.id.get_order_ll_slide)
    private LinearLayout get_order_ll_slide;
    @ViewInject(R.id.destination)
    private TextView destination;
    @ViewInject(R.id.sr)
    private SlideRightViewDragHelper sr;
    /**
     * These coordinates are kept as strings copied from joupInfo. Each use checks them for null,
     * "" and the text "null" before calling Double.parseDouble.
     */
    String startLng;
    String startLat;
    String endLng;
    String endLat;
    /**
     * Used as the name of the destination Poi, and written back into joupInfo's address once the
     * mileage is accepted.
     */
    String muDidiAddress;
    private RouteSearch mRouteSearch;
    private UiSettings mUiSettings;
    private DriveRouteResult mDriveRouteResult;
    private final int ROUTE_TYPE_DRIVE = 2;
    private MapLocation aMapLocation;
    @ViewInject(R.id.iv_location)
    private ImageView iv_location;
    /**
     * Route length as text. While it is null or empty the slider refuses to open the dialog.
     * onDriveRouteSearched sets it to a friendly length, and onCalculateRouteSuccess sets it to
     * whole kilometres.
     */
    private String des;
    String address;
    private String uid;
    @ViewInject(R.id.iv_back)
    private ImageView iv_back;
    private String orderId;
    private String mileage;
    private String id;
    private String gl;
    String resultKm;
    JoupInfo joupInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The AMap MapView must get onCreate with the saved state. The other lifecycle overrides
        // below forward onResume, onPause, onSaveInstanceState and onDestroy the same way.
        mapView.onCreate(savedInstanceState);
    }

    protected int setContentLayoutById() {
        return R.layout.aty_taksing_order;
    }

    @Override
    protected void onPrepare() {
        super.onPrepare();
        StatusBarUtil.setRootViewFitsSystemWindows(this, true);
        StatusBarUtil.setTranslucentStatus(this);
        if (!StatusBarUtil.setStatusBarDarkTheme(this, true)) {
            StatusBarUtil.setStatusBarColor(this, 0x55000000);
        }
        StatusBarUtil.setRootViewFitsSystemWindows(this, false);
        StatusBarUtil.setStatusBarColor(this, getResources().getColor(R.color.orange));
        StatusBarUtil.setStatusBarDarkTheme(this, false);
        mapView.getMap().getUiSettings().setZoomControlsEnabled(false);
        aMapLocation = new MapLocation();
        aMapLocation.setIsOne(true);
        // With this activity as the listener, each fix lands in onLocationChanged, which stores
        // the address and the current coordinates.
        aMapLocation.init(this);
        aMapLocation.setLocationListener(this);
        aMapLocation.start();
        Log.i("result", "=======address====执行完成" + address);
        RouteSearch routeSearch = new RouteSearch(this);
        routeSearch.setRouteSearchListener(this);
        uid = getUserInfo().get("uid");
        //获取订单ID
        joupInfo = getIntent().getParcelableExtra("joupInfo");
        orderId = joupInfo.getOrderId();
        startLng = joupInfo.getStartLng();
        startLat = joupInfo.getStartLat();
        endLng = joupInfo.getEndLng();
        endLat = joupInfo.getEndLat();
        Log.i("result", "开始地址-----" + startLng + "---结束地址-----" + endLng);
        // A local variable, so the field address, which the location callback fills, is left
        // untouched.
        String address = joupInfo.getAddress();
        destination.setText(address);
        muDidiAddress = joupInfo.getMudidiAddress();

        if (sr != null) {
            // A release before a route length is known shows a toast and puts the slider back
            // after 300 ms. Otherwise it opens the mileage dialog.
            sr.setOnReleasedListener(() -> {
                if (des == null || des.equals("")) {
                    showToast("请等待线路规划完成!");
                    new Handler().postDelayed(() -> sr.showAgain(), 300);
                } else {
                    showDialog();
                }
            });
        }
        // A map tap opens navigation only when all four coordinates are non-empty and not the
        // literal text "null".
        mapView.getMap().setOnMapClickListener(latLng -> {
            if (startLat == null || startLng == null || startLat.equals("") || startLng.equals("") || startLat.equals("null") || startLng.equals("null")) {
                return;
            }
            if (endLat == null || endLng == null || endLat.equals("") || endLng.equals("") || endLat.equals("null") || endLng.equals("null")) {
                return;
            }
            //起点
            LatLng start = new LatLng(Double.parseDouble(startLat), Double.parseDouble(startLng));
            //终点
            LatLng end = new LatLng(Double.parseDouble(endLat), Double.parseDouble(endLng));
            Poi startPoi = new Poi("", start, "");
            Poi endPoi = new Poi(muDidiAddress, end, muDidiAddress);
            AmapNaviParams amapNaviParams = new AmapNaviParams(startPoi, null, endPoi, AmapNaviType.DRIVER);
            AmapNaviPage.getInstance().showRouteActivity(this, amapNaviParams, ivaCallBack);
        });
        // The road-point request is sent even when the coordinates below turn out to be unusable.
        getPositionList();
        // With any coordinate missing or the text "null", neither the prompt nor a route search
        // runs. des then stays unset and the slider keeps refusing.
        if (startLat == null || startLng == null || startLat.equals("") || startLng.equals("") || startLat.equals("null") || startLng.equals("null")) {
            showToast("正在加载地图");
            return;
        }
        if (endLat == null || endLng == null || endLat.equals("") || endLng.equals("") || endLat.equals("null") || endLng.equals("null")) {
            showToast("正在加载地图");
            return;
        }
        // Only reached when all four coordinates passed both checks, so the prompt's handlers can
        // parse them directly.
        showIndexPosition();
    }

    /**
     * 显示对话框形式的导航
     **/
    private void showIndexPosition() {
        // Not cancelable, so the driver must choose. "去导航" opens the AMap route page with
        // ivaCallBack, and "取消" runs the in-app drive search with mode 0.
        new AlertDialog.Builder(this)
                .setMessage("是否开始导航?")
                .setCancelable(false)
                .setPositiveButton("去导航", (dialog, which) -> {
                    LatLng start = new LatLng(Double.parseDouble(startLat), Double.parseDouble(startLng));
                    LatLng end = new LatLng(Double.parseDouble(endLat), Double.parseDouble(endLng));
                    //起点
                    Poi startPoi = new Poi("", start, "");
                    Poi endPoi = new Poi(muDidiAddress, end, muDidiAddress);
                    AmapNaviParams amapNaviParams = new AmapNaviParams(startPoi, null, endPoi, AmapNaviType.DRIVER);
                    AmapNaviPage.getInstance().showRouteActivity(this, amapNaviParams, ivaCallBack);
                })
                .setNegativeButton("取消", (dialog, which) -> {
                    searchRouteResult(ROUTE_TYPE_DRIVE, 0);
                    dialog.dismiss();
                })
                .show();
    }

    /**
     * 获取关键点的集合
     */
    private void getPositionList() {
        // Posts the order id. On code 200 the "content" field is split at "|": for example
        // "[...]|12.5" gives resultKm "12.5" and content "[...]", while text without "|" leaves
        // resultKm empty. The part before "|" is then read by Gson as a JSON list of LatLonPoint.
        RequestParams params = new RequestParams();
        params.add("id", orderId);
        OkHttp okHttp = new OkHttp();
        okHttp.post("https://api.example/App/Report/get_road", params, new OnHttpListener() {
            @Override
            public void onHttpSucceed(HttpResponse response) {
                Map<String, String> data = JsonParser.parseJSONObject(response.body());
                if (data.get("code").equals("200")) {
                    Map<String, String> dataMap = JsonParser.parseJSONObject(data.get("data"));
                    String content = dataMap.get("content");
                    if (content.contains("|")) {
                        // String.split takes a regular expression, and a bare "|" there means
                        // alternation, so it is escaped.
                        String[] result = content.split("\\|");
                        resultKm = result[1];
                        content = result[0];
                    } else {
                        resultKm = "";
                    }
                    Log.i("result", "result-------" + content);
                    Gson gson = new Gson();
                    List<LatLonPoint> list = gson.fromJson(content, new TypeToken<List<LatLonPoint>>() {
                    }.getType());
                }
            }

            @Override
            public void onHttpFailure(HttpResponse response) {

            }
        });
    }

    /**
     * 开始搜索路径规划方案
     */
    public void searchRouteResult(int routeType, int mode) {
        // A new RouteSearch is built on each call, with this activity as listener, so the result
        // arrives in onDriveRouteSearched.
        mRouteSearch = new RouteSearch(this);
        mRouteSearch.setRouteSearchListener(this);
        if (startLat == null || startLng == null || endLat == null || endLng == null || startLat.equals("") || startLng.equals("")
                || endLat.equals("") || endLng.equals("")) {
            return;
        }
        if (startLat.equals("null") || startLng.equals("null") || endLat.equals("null") || endLng.equals("null")) {
            return;
        }
        LatLonPoint startPoint = new LatLonPoint(Double.parseDouble(startLat), Double.parseDouble(startLng));
        LatLonPoint endPoint = new LatLonPoint(Double.parseDouble(endLat), Double.parseDouble(endLng));
        final RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(startPoint, endPoint);
        // Only ROUTE_TYPE_DRIVE (2) sends a query. Any other type returns without a search.
        if (routeType == ROUTE_TYPE_DRIVE) {// 驾车路径规划
            // 第一个参数表示路径规划的起点和终点，第二个参数表示驾车模式，
            // 第三个参数表示途经点，第四个参数表示避让区域，第五个参数表示避让道路
            RouteSearch.DriveRouteQuery query = new RouteSearch.DriveRouteQuery(fromAndTo, mode, null, null, "");// 第一个参数表示路径规划的起点和终点，第二个参数表示驾车模式，第三个参数表示途经点，第四个参数表示避让区域，第五个参数表示避让道路
            mRouteSearch.calculateDriveRouteAsyn(query);// 异步路径规划驾车模式查询
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    /**
     * 驾车规划路线回调方法
     */
    @Override
    public void onDriveRouteSearched(DriveRouteResult result, int errorCode) {
        // The map is cleared before the result is checked. A failed search (code other than 1000,
        // no result) or a result with no paths leaves the map blank and des unchanged.
        mapView.getMap().clear();
        if (errorCode == 1000 && result != null && result.getPaths().size() > 0) {
            mDriveRouteResult = result;
            // Only the first path of the result is drawn and measured.
            final DrivePath drivePath = mDriveRouteResult.getPaths()
                    .get(0);
            DrivingRouteOverlay drivingRouteOverlay = new DrivingRouteOverlay(
                    this, mapView.getMap(), drivePath,
                    mDriveRouteResult.getStartPos(),
                    mDriveRouteResult.getTargetPos(), null);
            drivingRouteOverlay.setNodeIconVisibility(false);
            drivingRouteOverlay.setIsColorfulline(false);
            drivingRouteOverlay.removeFromMap();
            drivingRouteOverlay.addToMap();
            drivingRouteOverlay.zoomToSpan();
            // drivePath.getDistance() is read as metres and cast to int. The text from AMapUtil
            // may end in "公里", which showDialog strips.
            int dis = (int) drivePath.getDistance();
            int dur = (int) drivePath.getDuration();
            des = AMapUtil.getFriendlyLength(dis);
        }
    }

    @Override
    public void onBusRouteSearched(BusRouteResult busRouteResult, int i) {

    }

    @Override
    public void onRideRouteSearched(RideRouteResult rideRouteResult, int i) {

    }

    @Override
    public void onWalkRouteSearched(WalkRouteResult walkRouteResult, int i) {

    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // The latest fix overwrites address and the indexLat/indexLng strings each time it
        // arrives.
        double latitude = aMapLocation.getLatitude();
        double longitude = aMapLocation.getLongitude();
        address = aMapLocation.getAddress();
        indexLat = String.valueOf(latitude);
        indexLng = String.valueOf(longitude);
    }

    String indexLat;
    String indexLng;

    @OnClick({
            R.id.iv_back,
            R.id.iv_location
    })
    private void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back: {
                finish();
                break;
            }
            case R.id.iv_location: { //定位当前位置
                // Starts location again, so a new fix refreshes the stored position.
                aMapLocation.start();
                break;
            }
        }
    }

    /**
     * Stays true until the server accepts the mileage. Until then, dismissing the dialog brings
     * the slider back.
     */
    boolean isOutSide = true;
    private Dialog distanceDialog;
    /**
     * Passed to the AMap navigation page. Only onLocationChange and onCalculateRouteSuccess act;
     * the other callbacks do nothing.
     */
    INaviInfoCallback ivaCallBack = new INaviInfoCallback() {
        @Override
        public void onInitNaviFailure() {
        }

        @Override
        public void onGetNavigationText(String s) {

        }

        @Override
        public void onLocationChange(AMapNaviLocation aMapNaviLocation) {
            // Keeps the latest navigation coordinate in the latLng field.
            latLng = aMapNaviLocation.getCoord();

        }

        @Override
        public void onArriveDestination(boolean b) {

        }

        @Override
        public void onStartNavi(int i) {

        }

        @Override
        public void onCalculateRouteSuccess(int[] ints) {
            AMapNaviPath aMapNaviPath = AMapNavi.getInstance(getApplicationContext()).getNaviPath();
            int allLength = aMapNaviPath.getAllLength();
            // getAllLength() is read as metres, and integer division truncates to whole
            // kilometres: 12800 gives "12", and anything under 1000 gives "0", which still counts
            // as a known length for the slider.
            des = String.valueOf(allLength / 1000);

            List<NaviLatLng> wayPoint = aMapNaviPath.getWayPoint();

           // The navigation waypoints are turned into LatLonPoints so that RouteSearchUtils can
           // draw start, waypoints and end on this page's map. startLat and the others parse
           // safely here because navigation opens only after they were checked.
           ArrayList<LatLonPoint> pointList = new ArrayList<>();
            for (NaviLatLng naviLatLng : wayPoint) {
                pointList.add(new LatLonPoint(naviLatLng.getLatitude(),naviLatLng.getLongitude()));
            }
            //构建开始和结束的对象
            LatLonPoint startPoint = new LatLonPoint(Double.parseDouble(startLat),Double.parseDouble(startLng));
            LatLonPoint endPoint = new LatLonPoint(Double.parseDouble(endLat),Double.parseDouble(endLng));

            new RouteSearchUtils(TakingOrderAty.this,mapView,null).serarch(
                    startPoint,pointList,endPoint
            );

        }

        @Override
        public void onCalculateRouteFailure(int i) {

        }

        @Override
        public void onStopSpeaking() {

        }

        @Override
        public void onReCalculateRoute(int i) {

        }

        @Override
        public void onExitPage(int i) {
        }

        @Override
        public void onStrategyChanged(int i) {

        }

        @Override
        public void onArrivedWayPoint(int i) {

        }

        @Override
        public void onMapTypeChanged(int i) {

        }

        @Override
        public View getCustomNaviBottomView() {
            return null;
        }

        @Override
        public View getCustomNaviView() {
            return null;
        }

        @Override
        public View getCustomMiddleView() {
            return null;
        }
    };
    NaviLatLng latLng;

    /**
     * Receives the update_mileage response, since showDialog passes this activity as the listener.
     * A null body or a missing code returns silently, and only "200" moves on.
     */
    @Override
    public void onHttpSucceed(HttpResponse response) {
        super.onHttpSucceed(response);
        String s = response.body();
        if (s == null) {
            return;
        }
        Map<String, String> data = JsonParser.parseJSONObject(s);
        String code = data.get("code");
        if (code == null) {
            return;
        }
        if (code.equals("200")) {
            Map<String, String> dataMap = JsonParser.parseJSONObject(data.get("data"));
            id = dataMap.get("id");
            mileage = dataMap.get("mileage");
            joupInfo.setId(id);
            joupInfo.setMileage(mileage);
            joupInfo.setAddress(muDidiAddress);
            // The confirmation is done: closing the dialog now does not show the slider again.
            isOutSide = false;
            // Each showDialog stores its dialog here, so this dismisses the one that sent the
            // request.
            distanceDialog.dismiss();
            Bundle bundle = new Bundle();
            bundle.putParcelable("joupInfo",joupInfo);
            // The order goes on with its new id and mileage. finish() keeps Back from returning to
            // this screen.
            startActivity(TaksOrderAty.class, bundle);
            finish();
        }
    }

    private void showDialog() {
        Dialog dialog = new Dialog(this, R.style.Android_Theme_Dialog_Translucent_Background);
        // A new dialog is built on each slider release. The field keeps the latest one for
        // onHttpSucceed to dismiss.
        distanceDialog = dialog;
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_notarize_distance, null);
        TextView takeing = view.findViewById(R.id.takeing);
        EditText et_gl = view.findViewById(R.id.et_gl);

        // Strips a trailing "公里", for example "12.5公里" becomes "12.5". This changes des itself, so
        // a later opening sees it already stripped.
        if (des == null || des.equals("")) {
            des = "";
        } else {
            if (des.contains("公里")) {
                des = des.substring(0, des.length() - 2);
            }
        }
        et_gl.setHint(des);

        takeing.setOnClickListener(v -> {
            // The dialog stays open until the server accepts the mileage, so a failed request can
            // be sent again, or the dialog closed to bring the slider back.
            gl = et_gl.getText().toString();
            // An empty entry falls back to the hint. For example, nothing typed with hint "12"
            // sends "12", and a typed "12公里" is cut to "12".
            if (gl.equals("")) {
                gl = et_gl.getHint().toString();
            }
            if (gl.contains("公里")) {
                gl = gl.substring(0, gl.length() - 2);
            }
            showLoadDialog();
            // Inside the lambda this is still the activity, so the response arrives at its
            // onHttpSucceed.
            new User().update_mileage(uid, "2", orderId, gl, "4", this);
        });
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        // The content is 90% of the screen width: on a 1080 px wide screen, 0.9 × 1080 gives 972
        // px.
        dialog.setContentView(view, new LinearLayout.LayoutParams((int) (0.9f * width), ViewGroup.LayoutParams.WRAP_CONTENT));
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            dialogWindow.setGravity(Gravity.CENTER);
        }
        dialog.show();
        // Registered after show(). Any dismiss while isOutSide is still true, such as Back, calls
        // sr.showAgain().
        dialog.setOnDismissListener(dialogInterface -> {
            if (isOutSide) {
                sr.showAgain();
            }
        });
    }
}
