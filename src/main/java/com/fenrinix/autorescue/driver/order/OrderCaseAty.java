/*
 * Shows one rescue order's details, taken from a string map passed in the Intent under
 * "orderCase", and lets the driver add scene and destination photos to it. onPrepare fills the
 * text views, the photo grids and, depending on the order's "type", a map with a driving route.
 * Picked or captured photos are uploaded one file at a time and added to imgList or imgList_jiu,
 * chosen by the public field type (3 for scene, 4 for destination). The ids in the upload replies
 * collect in picIdList or picJiuYuanList, and the edit button joins them to the order's existing
 * ids and sends them with User.edit_order. The MapView receives each activity lifecycle event.
 */
package com.fenrinix.autorescue.driver.order;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.LatLng;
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
import com.android.utils.DateUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fenrinix.autorescue.driver.R;
import com.fenrinix.autorescue.driver.adapter.ImageBuAdapter;
import com.fenrinix.autorescue.driver.adapter.ImageJiuAdapter;
import com.fenrinix.autorescue.driver.adapter.ShowImageAdapter;
import com.fenrinix.autorescue.driver.api.Info;
import com.fenrinix.autorescue.driver.api.Order;
import com.fenrinix.autorescue.driver.api.User;
import com.fenrinix.autorescue.driver.base.BaseAty;
import com.fenrinix.autorescue.driver.photo.ChoosePicPop;
import com.fenrinix.autorescue.driver.utils.AMapUtil;
import com.fenrinix.autorescue.driver.utils.BitmapUtils;
import com.fenrinix.autorescue.driver.utils.FileUtils;
import com.fenrinix.autorescue.driver.utils.MapLocation;
import com.fenrinix.autorescue.driver.utils.RouteSearchUtils;
import com.fenrinix.autorescue.driver.utils.StatusBarUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.devio.takephoto.model.CropOptions;
import org.devio.takephoto.model.TImage;
import org.devio.takephoto.model.TResult;

/*订单详情
 * */

public class OrderCaseAty extends BaseAty implements AMapLocationListener, RouteSearch.OnRouteSearchListener {

    /**
     * Shows the signature images in a three-column grid; it is built in initSignImage, which runs
     * only when the order state is 5 or higher.
     */
    private ShowImageAdapter signAdapter;
    /**
     * Backs the destination photo grid over imgList_jiu; it is created in initJiuYuan only when
     * destination photo JSON is present.
     */
    private ImageJiuAdapter imageJiuAdapter;


    /**
     * Filled from the map's "username" value.
     */
    @ViewInject(R.id.tv_dr_name)
    private TextView tv_dr_name;


    @ViewInject(R.id.tv_car_id)
    private TextView tv_car_id;

    @ViewInject(R.id.tv_site)
    private TextView tv_site;


    @ViewInject(R.id.tvSiteStart)
    TextView tvSiteStart;//出发地

    @ViewInject(R.id.tvSiteEnd)
    TextView tvSiteEnd;//目的地



    /**
     * Filled from the Intent extra "mobile2", not from the order map; tv_number shows the map's
     * own "mobile".
     */
    @ViewInject(R.id.tv_phone)
    private TextView tv_phone;
    /**
     * Shows the price with two decimals when the map holds a real value.
     */
    @ViewInject(R.id.tv_price)
    private TextView tv_price;

    /**
     * Filled from the map's "jyid" value.
     */
    @ViewInject(R.id.tv_rescue)
    private TextView tv_rescue;

    @ViewInject(R.id.tv_number)
    private TextView tv_number;

    /**
     * Filled from the map's "typeid" value.
     */
    @ViewInject(R.id.tv_car_type)
    private TextView tv_car_type;

    @ViewInject(R.id.tv_start_time)
    private TextView tv_start_time;

    @ViewInject(R.id.tv_end_time)
    private TextView tv_end_time;


    /**
     * First written by showKm, then replaced by the route sum in onDriveRouteSearched, or set to
     * "无需救援" for type 10 orders.
     */
    @ViewInject(R.id.tv_mileage)
    private TextView tv_mileage;//里程

    /**
     * Shows the map's "types" text, the same text that decides the rejected-order layout.
     */
    @ViewInject(R.id.tv_orderState)
    private TextView tv_orderState;

    @ViewInject(R.id.linear_content)
    LinearLayout linear_content;

    @ViewInject(R.id.tv_user_name)
    private TextView tv_user_name;

    /*保险单号*/
    @ViewInject(R.id.tvBaoNumber)
    TextView tvBaoNumber;


    /**
     * Key/value copy of the order. Values may be the literal string "null" instead of Java null,
     * so most reads check for both.
     */
    private HashMap<String, String> orderCase;
    /**
     * Holds the latest route result that had at least one path.
     */
    private DriveRouteResult mDriveRouteResult = null;
    private final int ROUTE_TYPE_DRIVE = 2;
    /**
     * Running total that each drive route callback adds to, so several route results add up rather
     * than replace each other.
     */
    float mileage = 0;

    /**
     * Read from the map's "id" value and sent with each edit request.
     */
    private String orderId;

    /*图片集合*/
    List<Info> imgList;
    /**
     * Destination photos: the server photos from initJiuYuan come first (jiuYuanLen of them), then
     * local picks are appended.
     */
    List<Info> imgList_jiu;
    private MapLocation aMapLocation;//高德地图定位


    /**
     * Comma-separated scene image ids the order already had. It is never changed here, so each
     * edit request starts again from these ids.
     */
    private String xc_imgarrid = "";//现场图片id集合


    //用户修改图片
    public int type = 0;

    /**
     * Grid of scene photos; it also anchors the photo-choice popup.
     */
    @ViewInject(R.id.gvXianChangRecyclerView)
    private RecyclerView gvXianChangRecyclerView;
    @ViewInject(R.id.gvJiuRecyclerView)
    private RecyclerView gvJiuRecyclerView;

    @ViewInject(R.id.ll_fuwu)
    private LinearLayout ll_fuwu;

    @ViewInject(R.id.ll_car_img)
    private LinearLayout ll_car_img;

    @ViewInject(R.id.ll_finish_time)
    private LinearLayout ll_finish_time;

    @ViewInject(R.id.iv_back)
    private ImageView iv_back;


    /**
     * Adapter over imgList; it is given the order's "types" text through setOrderType.
     */
    private ImageBuAdapter imageBuAdapter;

    /**
     * Single Order used for uploads from onActivityResult; the other upload paths create a fresh
     * Order each time.
     */
    private Order order;
    @ViewInject(R.id.text_edit)
    private TextView text_edit;

    /**
     * Comma-separated destination image ids the order already had; it is handled like xc_imgarrid.
     */
    private String mdd_imgarrid = "";//目的地图片id集合
    /**
     * Ids from successful upload replies that arrived while type was 3, in reply order; the edit
     * button joins them.
     */
    List<String> picIdList = new ArrayList<>();

    /**
     * Ids from upload replies that arrived while type was 4.
     */
    List<String> picJiuYuanList = new ArrayList<>();

    /*地图*/
    @ViewInject(R.id.mapView)
    MapView mapView;
    private UiSettings mUiSettings;

    @ViewInject(R.id.nestedScrollView)
    NestedScrollView nestedScrollView;
    //救援照片
    @ViewInject(R.id.jiuYuanLinear)
    LinearLayout jiuYuanLinear;

    //签字图片
    @ViewInject(R.id.signLinear)
    LinearLayout signLinear;


    private RouteSearch mRouteSearch;

    /*备注信息*/
    @ViewInject(R.id.tvBeiZhu)
    TextView tvBeiZhu;


    /**
     * The names are used as they stand: in types 3 and 4, start* is the route start, end* is the
     * single waypoint and mudidi* is the route end; in the default case, end* becomes the route
     * start.
     */
    String startLat="";
    String startLng="";
    String endLat = "";
    String endLng = "";
    String mudidiLat = "";
    String mudidiLng = "";
    /**
     * Latest device position; it is replaced on each location callback.
     */
    LatLng indexLatLng;

    protected final List<NaviLatLng> sList = new ArrayList<NaviLatLng>();// 起点LatLng
    protected final List<NaviLatLng> eList = new ArrayList<NaviLatLng>();// 终点LatLng

    @Override
    protected int setContentLayoutById() {
        return R.layout.aty_order_type_case;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The map SDK needs each lifecycle event passed to the MapView; onResume, onPause,
        // onSaveInstanceState and onDestroy below forward the rest.
        mapView.onCreate(savedInstanceState);
    }

    @Override
    protected void onPrepare() {
        // The status bar is set up first, then every view is filled from the order map and the map
        // and route are chosen by the order type.
        super.onPrepare();
        //设置根布局的参数
        StatusBarUtil.setRootViewFitsSystemWindows(this, true);
        //设置状态栏透明
        StatusBarUtil.setTranslucentStatus(this);
        //一般的手机的状态栏文字和图标都是白色的, 可如果你的应用也是纯白色的, 或导致状态栏文字看不清
        //所以如果你是这种情况,请使用以下代码, 设置状态使用深色文字图标风格, 否则你可以选择性注释掉这个if内容
        if (!StatusBarUtil.setStatusBarDarkTheme(this, true)) {
            //如果不支持设置深色风格 为了兼容总不能让状态栏白白的看不清, 于是设置一个状态栏颜色为半透明,
            //这样半透明+白=灰, 状态栏的文字能看得清
            StatusBarUtil.setStatusBarColor(this, 0x55000000);
        }

        //设置不需要根布局参数
        StatusBarUtil.setRootViewFitsSystemWindows(this, false);
        // These calls override the earlier setup: the bar ends orange with light icons, and the
        // root view no longer fits system windows.
        StatusBarUtil.setStatusBarColor(this, getResources().getColor(R.color.orange));
        //不使用深色的文字图标
        StatusBarUtil.setStatusBarDarkTheme(this, false);

        order = new Order();
        Intent intent = getIntent();
        // The caller must put a HashMap<String,String> under "orderCase". Without it orderCase is
        // null and the first get below throws.
        orderCase = (HashMap<String, String>) intent.getSerializableExtra("orderCase");

        String site = orderCase.get("site");//订单地点
        String price = orderCase.get("price");//价格

        String license = orderCase.get("license");//车牌
        // The contact phone and user name come from their own Intent extras rather than from the
        // order map.
        String mobile2 = intent.getStringExtra("mobile2");

        String username2 = intent.getStringExtra("username2");

        xc_imgarrid = orderCase.get("xc_imgarrid");
        Log.i("result", "现场图片图集--------" + xc_imgarrid);
        mdd_imgarrid = orderCase.get("mdd_imgarrid");//目的地图片
        Log.i("result", "目的地图集信息------" + mdd_imgarrid);
        orderId = orderCase.get("id");//订单id

        tvBaoNumber.setText(orderCase.get("bao_number"));


        String remark = orderCase.get("remark");//备注

        // The remark is shown only when it is a real value, neither null nor the text "null".
        if(remark!=null && !remark.equals("null")){
            tvBeiZhu.setText(remark);
        }

        String xcImgUrl = orderCase.get("xc_imgurl");
        Log.i("result", "result------现场照片图片----" + xcImgUrl);
        String mddImgUrl = orderCase.get("mdd_imgurl");
        Log.i("result", "result------救援照片图片----" + mddImgUrl);


        String stateText = orderCase.get("types");
        Log.i("result", "tttType----------" + stateText);
        // A rejected order shows only the scene photos: the edit button, the signatures and the
        // rescue photos are hidden.
        if (stateText != null && stateText.equals("已拒单")) {
            text_edit.setVisibility(View.GONE);
            initXianChang(stateText,xcImgUrl);
            signLinear.setVisibility(View.GONE);
            jiuYuanLinear.setVisibility(View.GONE);
        } else {
            initXianChang(stateText,xcImgUrl);
            initJiuYuan(mddImgUrl);
            String state = orderCase.get("state");//订单状态
            // The state is parsed as an integer: "5" or "6" shows the signatures and "4" hides
            // them. A non-numeric state throws NumberFormatException.
            if (state != null && Integer.parseInt(state) >= 5) {//走完救援，签字状态
                signLinear.setVisibility(View.VISIBLE);
                initSignImage();//签字图片
            } else {
                signLinear.setVisibility(View.GONE);
            }
        }
        tv_user_name.setText(username2);
        tv_phone.setText(mobile2);
        tv_car_id.setText(license);
        if (price != null && !price.equals("null")) {
            // For example "120.5" becomes "120.50". Any value other than null or "null" must parse
            // as a float, or this throws.
            String format = String.format(Locale.CHINA, "%.2f", Float.parseFloat(price));
            tv_price.setText(format);
        }
        tv_site.setText(site);

        //出发地，目的地
        String qsSite = orderCase.get("qs_site");//起拖点
        // When the start or destination site is missing, the text is cleared to empty rather than
        // left as in the layout.
        if(qsSite!=null && !qsSite.equals("null")){
            tvSiteStart.setText(qsSite);
        }else{
            tvSiteStart.setText("");
        }

        String mddSite = orderCase.get("mdd_site");//目的地
        if(mddSite!=null && !mddSite.equals("null")){
            tvSiteEnd.setText(mddSite);
        }else{
            tvSiteEnd.setText("");
        }


        String orderState = orderCase.get("types");//订单的状态
        tv_orderState.setText(orderState);
        String createTime = orderCase.get("create_time");//订单的下单时间
        tv_start_time.setText(DateUtils.parseFromTimestamp(createTime, "yyyy-MM-dd HH:mm:ss"));
        String typeId = orderCase.get("typeid");
        tv_car_type.setText(typeId);

        // The order type picks the layout: "1" and "2" hide the map, "3" and "4" draw a route
        // through a waypoint, "10" hides all rescue parts, and any other value draws a two-point
        // route. A null type leaves the map as the layout sets it.
        String orderType = orderCase.get("type");//订单类型
        if (orderType != null) {
            switch (orderType) {
                case "1"://隐藏地图
                case "2":
                    mapView.setVisibility(View.GONE);
                    break;
                case "3"://显示地图，途经起拖点规划路线
                case "4": {
                    mapView.setVisibility(View.VISIBLE);

                    startLat= orderCase.get("sjdxc_dimensionality");
                    startLng= orderCase.get("sjdxc_longitude");
                    endLat= orderCase.get("dimensionality");
                    endLng= orderCase.get("longitude");
                    mudidiLat = orderCase.get("mdd_dimensionality");
                    mudidiLng = orderCase.get("mdd_longitude");

                    // The stored mileage is shown first; a later drive route callback may replace
                    // it with the computed sum.
                    showKm();
                    mapView.getMap().setMaxZoomLevel(14);
                    mapView.getMap().getUiSettings().setZoomControlsEnabled(true);
                    // Here the six coordinates are parsed without checks, so each must be numeric.
                    // Empty or "null" text throws NumberFormatException, and a missing key throws
                    // NullPointerException.
                    LatLonPoint latLonStart = new LatLonPoint(Double.parseDouble(startLat), Double.parseDouble(startLng));
                    LatLonPoint latLonEnd = new LatLonPoint(Double.parseDouble(mudidiLat), Double.parseDouble(mudidiLng));
                    ArrayList<LatLonPoint> passedByPoints = new ArrayList<>();
                    passedByPoints.add(new LatLonPoint(Double.parseDouble(endLat), Double.parseDouble(endLng)));
                    // The route goes from the start point through the one waypoint to the
                    // destination.
                    RouteSearchUtils routeSearchUtils = new RouteSearchUtils(this, mapView,null);
                    routeSearchUtils.serarch(latLonStart, passedByPoints, latLonEnd);
                    // The device position is requested only after a route search has started.
                    initLocation();//当前位置

                    break;
                }
                case "10"://无需救援，隐藏地图、救援照片和签字
                    mapView.setVisibility(View.GONE);
                    // Type 10 reuses the start-site and mileage fields to show "无需救援".
                    tvSiteStart.setText("无需救援");
                    jiuYuanLinear.setVisibility(View.GONE);
                    signLinear.setVisibility(View.GONE);
                    tv_mileage.setText("无需救援");
                    break;
                default://其他，显示地图
                    mapView.setVisibility(View.VISIBLE);

                    startLat= orderCase.get("sjdxc_dimensionality");
                    startLng= orderCase.get("sjdxc_longitude");
                    endLat= orderCase.get("dimensionality");
                    endLng= orderCase.get("longitude");
                    mudidiLat = orderCase.get("mdd_dimensionality");
                    mudidiLng = orderCase.get("mdd_longitude");
                    showKm();
                    mapView.getMap().setMaxZoomLevel(14);
                    mapView.getMap().getUiSettings().setZoomControlsEnabled(true);

                    // A route and a location request are made only when all four of these values
                    // are non-null, non-empty and not "null". Otherwise the map stays visible with
                    // no route.
                    if(endLat!=null&&!endLat.equals("")&&!endLat.equals("null")){
                        if(endLng!=null&&!endLng.equals("")&&!endLng.equals("null")){
                            if(mudidiLat!=null&&!mudidiLat.equals("")&&!mudidiLat.equals("null")){
                                if(mudidiLng!=null&&!mudidiLng.equals("")&&!mudidiLng.equals("null")){
                                    LatLonPoint latLonStart = new LatLonPoint(Double.parseDouble(endLat), Double.parseDouble(endLng));
                                    LatLonPoint latLonEnd = new LatLonPoint(Double.parseDouble(mudidiLat), Double.parseDouble(mudidiLng));
                                    RouteSearchUtils routeSearchUtils = new RouteSearchUtils(this, mapView,null);
                                    routeSearchUtils.serarch(latLonStart, null, latLonEnd);
                                    initLocation();//当前位置
                                }
                            }
                        }
                    }

                    break;
            }
        }
        String username = orderCase.get("username");//用户名称
        tv_dr_name.setText(username);
        String jyid = orderCase.get("jyid");//救援名称
        tv_rescue.setText(jyid);
        String mobile = orderCase.get("mobile");//电话
        tv_number.setText(mobile);


        // Pressing edit sends the existing and new image ids with the user id and the fixed value
        // "2", then shows a loading dialog.
        text_edit.setOnClickListener(view -> {
            // getImgarr joins the ids gathered from upload replies; it gives "" when nothing was
            // uploaded.
            String newXcIds = getImgarr(picIdList);
            String newMddIds = getImgarr(picJiuYuanList);
            // New ids are appended after a comma to the ids the order already had. For example,
            // "12,15" plus "31,32" gives "12,15,31,32", and "" plus "31" gives "31". An empty
            // pending list leaves the ids unchanged. The fields keep the order's own ids, so a
            // second press sends the same list.
            String xc = xc_imgarrid;
            String mdd = mdd_imgarrid;
            if (!newXcIds.equals("")) {
                xc = TextUtils.isEmpty(xc) ? newXcIds : xc +","+ newXcIds;
            }
            if (!newMddIds.equals("")) {//目的地图片
                mdd = TextUtils.isEmpty(mdd) ? newMddIds : mdd+","+ newMddIds;
            }

            // The user id comes from the stored user info map under "uid".
            String uid = this.getUserInfo().get("uid");
            new User().edit_order(uid, "2", orderId, xc, mdd, this);//修改图片

            showLoadDialog();
        });

        mapView.setOnClickListener(view -> {


        });

    }

    /**
     * Creates a new MapLocation with setIsOne(true), initialises it with this activity and
     * registers this activity as its listener, so fixes arrive in onLocationChanged.
     */
    private void initLocation() {
        MapLocation location = new MapLocation();
        location.setIsOne(true);
        location.init(this);
        location.setLocationListener(this);
    }

    /**
     * For example "12.3" shows as "12.3 公里", "12.3公里" is shown as it is, and null or "null" shows
     * "暂无".
     */
    private void showKm() {

        String mileage = orderCase.get("mileage");
        if (mileage != null) {
            if(mileage.equals("null")){
                tv_mileage.setText("暂无");
            }else if (mileage.contains("公里")) {
                tv_mileage.setText(mileage);
            } else {
                tv_mileage.setText(mileage + " 公里");
            }
        } else {
            tv_mileage.setText("暂无");
        }
    }

    /**
     * Collects up to three signature URLs, in the order driver, service staff, owner. Each one
     * that is null or ends with the fixed file name below is skipped, so the grid holds from zero
     * to three images.
     */
    private void initSignImage() {
        //签字图片填充
        List<String> signData = new ArrayList<>();
        String driver_icon = orderCase.get("driver_icon");//司机签字
        String waiter_icon = orderCase.get("waiter_icon");//服务人员
        String owner_icon = orderCase.get("owner_icon");//车主签字

        if (driver_icon != null) {//司机签字
            // URLs ending with this fixed file name are left out of the grid.
            if (!driver_icon.endsWith("5bc57935a037d.jpg")) {
                signData.add(driver_icon);
            }
        }
        if (waiter_icon != null) {
            if (!waiter_icon.endsWith("5bc57935a037d.jpg")) {
                signData.add(waiter_icon);
            }
        }
        if (owner_icon != null) {
            if (!owner_icon.endsWith("5bc57935a037d.jpg")) {
                signData.add(owner_icon);
            }
        }
        // With nested scrolling off, the grid scrolls with the outer NestedScrollView instead of
        // on its own.
        gvQianMingRecyclerView.setNestedScrollingEnabled(false);
        gvQianMingRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        signAdapter = new ShowImageAdapter(this, signData);
        gvQianMingRecyclerView.setAdapter(signAdapter);

    }

    @ViewInject(R.id.gvQianMingRecyclerView)
    RecyclerView gvQianMingRecyclerView;

    /**
     * Parses a JSON array of URL strings into Info items with code 1 and isNet 1, which mark
     * server photos. The section is made visible even when json is null; in that case the list
     * stays empty and no adapter is set.
     */
    private void initJiuYuan(String json) {
        jiuYuanLinear.setVisibility(View.VISIBLE);
        imgList_jiu = new ArrayList<>();
        if(json!=null){
            List<String> picUrlList = new Gson().fromJson(json, new TypeToken<List<String>>() {
            }.getType());

            for (int i = 0; i < picUrlList.size(); i++) {
                Info picInfo = new Info();
                picInfo.setPicCode(1);
                picInfo.setPicUrl(picUrlList.get(i));
                picInfo.setIsNet(1);//网络图片
                imgList_jiu.add(picInfo);
            }
            // This records how many server photos lead the list, so deletePic can map grid
            // positions onto picJiuYuanList.
            jiuYuanLen = imgList_jiu.size();
            gvJiuRecyclerView.setNestedScrollingEnabled(false);
            gvJiuRecyclerView.setLayoutManager(new GridLayoutManager(this, 4));
            imageJiuAdapter = new ImageJiuAdapter(this, imgList_jiu);
            gvJiuRecyclerView.setAdapter(imageJiuAdapter);
        }

    }

    /**
     * Number of server photos at the front of imgList and imgList_jiu. Local picks follow them, so
     * grid position minus this count gives the index into the matching id list.
     */
    int xianchangLen = 0;
    int jiuYuanLen = 0;

    /**
     * Like initJiuYuan, but Gson returns null for null JSON, which leaves the list empty. The
     * adapter is always created, so the scene grid exists even with no photos.
     */
    private void initXianChang(String stateText,String json) {//现场图集展示
        imgList = new ArrayList<>();
        List<String> picUrlList = new Gson().fromJson(json, new TypeToken<List<String>>() {
        }.getType());
        if (picUrlList != null) {
            for (int i = 0; i < picUrlList.size(); i++) {
                Info picInfo = new Info();
                picInfo.setPicCode(1);//1代表网络图片
                picInfo.setIsNet(1);//网络图片
                picInfo.setPicUrl(picUrlList.get(i));
                imgList.add(picInfo);
            }
        }

        xianchangLen = imgList.size();

        gvXianChangRecyclerView.setNestedScrollingEnabled(false);
        gvXianChangRecyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        imageBuAdapter = new ImageBuAdapter(this, imgList);
        // The adapter receives the order's status text, the same text that marks a rejected order.
        imageBuAdapter.setOrderType(stateText);
        gvXianChangRecyclerView.setAdapter(imageBuAdapter);
        nestedScrollView.scrollTo(0, 0);


    }

    @OnClick({R.id.iv_back, R.id.tv_price})
    private void onClick(View v) {
        // The back icon closes the screen.
        if (v.getId() == R.id.iv_back) {
            finish();
        }
    }

    /**
     * Joins the ids with commas and no trailing comma: ["31","32"] gives "31,32", ["31"] gives
     * "31", and an empty list gives "".
     */
    private String getImgarr(List<String> arr) {
        StringBuilder sb = new StringBuilder();
        int len = arr.size();
        for (int i = 0; i < len; i++) {
            sb.append(arr.get(i));
            if (i < len - 1) {
                sb.append(",");
            }
        }
        return sb.toString();
    }


    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        double latitude = aMapLocation.getLatitude();
        double longitude = aMapLocation.getLongitude();
        Log.i("result", "latitude:" + latitude + ",longitude:" + longitude);
        aMapLocation.getAddress();
        indexLatLng = new LatLng(latitude, longitude);
    }

    @Override
    public void onBusRouteSearched(BusRouteResult result, int rCode) {

    }

    @Override
    public void onDriveRouteSearched(DriveRouteResult result, int rCode) {

        // Only the first path is used. getFriendlyLengths converts its distance in metres, which
        // is added to the running mileage and shown with "公里".
        if (result.getPaths().size() > 0) {
            mDriveRouteResult = result;
            final DrivePath drivePath = mDriveRouteResult.getPaths().get(0);
            int dis = (int) drivePath.getDistance();
            int dur = (int) drivePath.getDuration();
            String des = "距离" + AMapUtil.getFriendlyLength(dis) + "公里\n预计" + AMapUtil.getFriendlyTime(dur) + "到达";
            Log.i("result", "onDriveRouteSearched: " + AMapUtil.getFriendlyLengths(dis));
            mileage += AMapUtil.getFriendlyLengths(dis);

            String mil = mileage + "公里";
            tv_mileage.setText(mil);
        }

    }

    @Override
    public void onRideRouteSearched(RideRouteResult result, int rCode) {

    }

    @Override
    public void onWalkRouteSearched(WalkRouteResult result, int rCode) {

    }

    @Override
    public void onRequestPermissionsSucceed(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsSucceed(requestCode, permissions, grantResults);
        // The photo-choice popup opens only once permission has been granted; on failure a toast
        // is shown instead.
        Log.i("toby", "onRequestPermissionsSucceed: " + permissions.length);
        ChoosePicPop choosePicPop = new ChoosePicPop(this);
        // The window is dimmed to 0.6 while the popup is open, and each of the three choices
        // restores it to 1.0 before dismissing.
        choosePicPop.show(gvXianChangRecyclerView);

        //让背景变成半透明
        setAlpha(0.6f);
        choosePicPop.setOnCheckListener(new ChoosePicPop.OnCheckListener() {
            @Override
            public void onCamera() {//拍照
                // A camera shot is cropped with the library's own cropper to 800 by 800 and saved
                // to the path FileUtils gives.
                CropOptions cropOptions = new CropOptions.Builder().setWithOwnCrop(true).setOutputX(800).setOutputY(800).create();
                takePhoto.onPickFromCaptureWithCrop(FileUtils.getImageUrl(OrderCaseAty.this), cropOptions);
                setAlpha(1.0f);
                choosePicPop.dismiss();
            }

            @Override
            public void onPhoto() {//相册
                // Up to 8 images can be picked from the album at once.
                takePhoto.onPickMultiple(8);
                //恢复背景亮度
                setAlpha(1.0f);
                choosePicPop.dismiss();
            }

            @Override
            public void onCancel() {//取消
                setAlpha(1.0f);
                choosePicPop.dismiss();
            }
        });
    }

    /**
     * Sets the window's alpha through its layout attributes: 0.6 dims the screen behind the popup
     * and 1.0 restores it.
     */
    private void setAlpha(float alpha) {
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.alpha = alpha;
        getWindow().setAttributes(layoutParams);
    }

    @Override
    public void onRequestPermissionsFailed(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsFailed(requestCode, permissions, grantResults);
        showToast("你没有开启相关权限");
    }

    @Override
    public void onImageSelectSucceed(Uri imagePath) {
        super.onImageSelectSucceed(imagePath);
        String path = imagePath.toString();
        if (type == 4) {//目的地
            Info picInfo = new Info();
            picInfo.setPicUrl(path);
            // Code 2 and isNet 2 mark a local pick, as opposed to the value 1 used for server
            // photos.
            picInfo.setPicCode(2);
            picInfo.setIsNet(2);//未网络图片
            imgList_jiu.add(picInfo);
            imageJiuAdapter.notifyDataSetChanged();
        } else if (type == 3) {
            Info picInfo = new Info();
            picInfo.setPicUrl(path);
            picInfo.setPicCode(2);
            picInfo.setIsNet(2);
            imgList.add(picInfo);
            imageBuAdapter.notifyDataSetChanged();
        }
        new Order().uploads(new File(path), this);
    }

    @Override
    public void takeSuccess(TResult result) {
        super.takeSuccess(result);

        ArrayList<TImage> images = result.getImages();
        compressPhotoSend(images);
        Log.i("result", "result图片数量--------" + images.size());
    }

    /**
     * For each image, BitmapUtils writes a compressed copy whose path is logged, while the file at
     * the original path is uploaded and added to the grid chosen by type. The adapter is refreshed
     * once after the loop, not once per image.
     */
    private void compressPhotoSend(ArrayList<TImage> images) {
        int len = images.size();
        for (int i = 0; i < len; i++) {
            //质量压缩
            String newPath = BitmapUtils.compressImageAndSave(getApplicationContext(), images.get(i).getOriginalPath(), false);
            String originalPath = images.get(i).getOriginalPath();
            File photoFile = new File(originalPath);
            Log.i("result", "newPath------------" + newPath);
            new Order().uploads(photoFile, this);
            if (type == 4) {//目的地
                Info picInfo = new Info();
                picInfo.setPicUrl(photoFile.getAbsolutePath());
                picInfo.setPicCode(2);
                picInfo.setIsNet(2);//未网络图片
                imgList_jiu.add(picInfo);
            } else if (type == 3) {//现场
                Info picInfo = new Info();
                picInfo.setPicUrl(photoFile.getAbsolutePath());
                picInfo.setPicCode(2);
                picInfo.setIsNet(2);
                imgList.add(picInfo);
            }
        }
        if (type == 4) {//目的地
            imageJiuAdapter.notifyDataSetChanged();
        } else if (type == 3) {
            imageBuAdapter.notifyDataSetChanged();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 7777 && resultCode == Activity.RESULT_OK) {//拍照完成
            File imageFile = FileUtils.getImageFile();//获取最后生成的图片路径
            order.uploads(imageFile, this);
            if (type == 4) {//目的地
                Info picInfo = new Info();
                picInfo.setPicUrl(imageFile.getAbsolutePath());
                picInfo.setPicCode(2);
                picInfo.setIsNet(2);//未网络图片
                imgList_jiu.add(picInfo);
                imageJiuAdapter.notifyDataSetChanged();
            } else if (type == 3) {
                Info picInfo = new Info();
                picInfo.setPicUrl(imageFile.getAbsolutePath());
                picInfo.setPicCode(2);
                picInfo.setIsNet(2);
                imgList.add(picInfo);
                imageBuAdapter.notifyDataSetChanged();
            }
        } else if (requestCode == 8888 && resultCode == Activity.RESULT_OK) {//选择照片完成
            ArrayList<Uri> extra = data.getParcelableArrayListExtra("android.intent.extra.RETURN_RESULT");
            for (Uri uri : extra) {
                order.uploads(new File(uri.getPath()), this);
                if (type == 4) {//目的地
                    Info picInfo = new Info();
                    picInfo.setPicUrl(uri.getPath());
                    picInfo.setPicCode(2);
                    picInfo.setIsNet(2);//未网络图片
                    imgList_jiu.add(picInfo);
                } else if (type == 3) {
                    Info picInfo = new Info();
                    picInfo.setPicUrl(uri.getPath());
                    picInfo.setPicCode(2);
                    picInfo.setIsNet(2);
                    imgList.add(picInfo);
                }
            }
            //加载所有的图片到list中
            if (type == 4) {//目的地图片
                imageJiuAdapter.notifyDataSetChanged();
            } else if (type == 3) {
                imageBuAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onHttpSucceed(HttpResponse response) {
        super.onHttpSucceed(response);
        String url = response.url();
        String body = response.body();
        Log.i("result", "上传图片返回信息---------" + body);
        Map<String, String> stringMap = JsonParser.parseJSONObject(body);
        String code = stringMap.get("code");
        String message = stringMap.get("msg");
        if (code != null) {
            if (code.equals("200")) {
                if (url.contains("/App/Public/uploads")) {//上传图片
                    String pic = stringMap.get("pic");//图片地址
                    String id = stringMap.get("id");//图片id
                    // type is read when the reply arrives, not when the file was picked, so it
                    // chooses the id list at that moment.
                    if (type == 3) {
                        picIdList.add(id);
                    } else if (type == 4) {
                        picJiuYuanList.add(id);
                    }
                    showToast("上传成功");

                } else if (url.contains("/App/report/update_icon")) {
                    showToast("修改成功");
                    finish();
                } else {
                    showToast(message);
                }
            } else {
                showToast("请求失败");
            }
        }

    }


    @Override
    public void onImageSelectFailed(String message) {
        super.onImageSelectFailed(message);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each lifecycle method passes its event on to the MapView after the base class handles
        // it.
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
     * picCode 1 means the scene grid and 2 the destination grid, and position is the index in the
     * whole grid. For example, with xianchangLen 3, position 4 removes picIdList index 1 and
     * imgList index 4. Positions below the server count give a negative id index, and remove
     * throws IndexOutOfBoundsException.
     */
    public void deletePic(int picCode, int position) {
        if (picCode == 1) {
            picIdList.remove(position - xianchangLen);
            imgList.remove(position);
            imageBuAdapter.notifyDataSetChanged();
        } else if (picCode == 2) {
            picJiuYuanList.remove(position - jiuYuanLen);
            imgList_jiu.remove(position);
            imageJiuAdapter.notifyDataSetChanged();
        }

    }

}
