/*
 * Driver dashboard showing the profile, order counters, an online switch and an order list.
 * onPrepare styles the status bar and starts location updates, whose callback copies the latest
 * coordinates and address into saved user info. Each onResume and each pull-to-refresh runs get(),
 * which sends three requests: the profile through its own OkHttp listener, plus my_list and
 * status_list, whose replies share onHttpSucceed and are told apart by URL. Toggling the switch by
 * touch sends the online request with the saved location, while the checked state set from a
 * my_list reply sends nothing. Taps on counters and list rows open order screens with bundled
 * extras.
 */
package com.fenrinix.autorescue.driver;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.android.annotation.OnClick;
import com.android.annotation.ViewInject;
import com.android.app.page.BaseFragment;
import com.android.json.JsonParser;
import com.android.net.HttpResponse;
import com.android.net.OkHttp;
import com.android.net.OnHttpListener;
import com.android.net.RequestParams;
import com.android.view.MeasureListView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.fenrinix.autorescue.driver.adapter.MainListAdapter;
import com.fenrinix.autorescue.driver.api.User;
import com.fenrinix.autorescue.driver.mine.MineAty;
import com.fenrinix.autorescue.driver.order.OrderCaseAty;
import com.fenrinix.autorescue.driver.order.OrderSizerAty;
import com.fenrinix.autorescue.driver.utils.MapLocation;
import com.fenrinix.autorescue.driver.utils.StatusBarUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeMineFgt extends BaseFragment implements AdapterView.OnItemClickListener, AMapLocationListener {

    @ViewInject(R.id.sl)
    private NestedScrollView sl;
    @ViewInject(R.id.cb_state)
    private CheckBox cb_state;
    @ViewInject(R.id.iv_head)
    private ImageView iv_head;
    @ViewInject(R.id.tv_name)
    private TextView tv_name;
    @ViewInject(R.id.tv_set)
    private ImageView tv_set;
    @ViewInject(R.id.o1)
    private TextView o1;
    @ViewInject(R.id.o2)
    private TextView o2;
    @ViewInject(R.id.o3)
    private TextView o3;
    @ViewInject(R.id.o4)
    private TextView o4;
    @ViewInject(R.id.o5)
    private TextView o5;
    @ViewInject(R.id.o6)
    private TextView o6;
    @ViewInject(R.id.o7)
    private TextView o7;
    @ViewInject(R.id.iv_Order1)
    private LinearLayout iv_Order1;
    @ViewInject(R.id.iv_Order2)
    private LinearLayout iv_Order2;
    @ViewInject(R.id.iv_Order3)
    private LinearLayout iv_Order3;
    @ViewInject(R.id.iv_ordersizer)
    private ImageView iv_ordersizer;//统计里面的查询
    @ViewInject(R.id.lv)
    private MeasureListView lv;
    @ViewInject(R.id.refreshView)
    SwipeRefreshLayout refreshView;
    private User user;
    /**
     * Value sent by the online request: "1" when the switch is checked, "2" when it is not.
     */
    private String onlineStatus = "1";
    private int number1 = 2;
    /**
     * True only between a touch on the switch and the online request it causes.
     */
    private boolean isCheckBoxClick = false;
    private String longitude;
    private String latitude;
    private String address;

    /**
     * Last my_list data; stays null until that reply arrives, which keeps the statistics button
     * inactive.
     */
    private Map<String, String> data;
    /**
     * Rows shown in lv; replaced whole by each status_list reply and read by onItemClick, so row
     * positions match what the adapter shows.
     */
    private List<Map<String, String>> list;
    private List<Map<String, String>> caseList;
    private MainListAdapter listViewAdapter;

    @ViewInject(R.id.juOrderNum)
    TextView juOrderNum;

    @Override
    protected int setContentLayoutById() {
        return R.layout.fgt_mine;
    }

    @Override
    protected void onPrepare() {
        super.onPrepare();
        StatusBarUtil.setRootViewFitsSystemWindows(getActivity(), true);
        StatusBarUtil.setTranslucentStatus(getActivity());
        if (!StatusBarUtil.setStatusBarDarkTheme(getActivity(), true)) {
            StatusBarUtil.setStatusBarColor(getActivity(), 0x55000000);
        }
        StatusBarUtil.setRootViewFitsSystemWindows(getActivity(), false);
        StatusBarUtil.setStatusBarColor(getActivity(), getResources().getColor(R.color.orange));
        StatusBarUtil.setStatusBarDarkTheme(getActivity(), false);
        // A fully transparent ColorDrawable replaces the default check mark image of the switch.
        cb_state.setButtonDrawable(new ColorDrawable(0));//重写选择器
        //定位监听
        mapLocation = new MapLocation();
        mapLocation.init(getContext());
        mapLocation.setLocationListener(this);
        // Location updates run from here until onDestroy stops them; each fix arrives in
        // onLocationChanged.
        mapLocation.start();
        //刷新控件
        refreshView.setOnRefreshListener(()->{
            get();
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is built with the list as it stands now; later status_list replies give it
        // the new list through notifyDataSetChanged(list).
        listViewAdapter = new MainListAdapter(list, this);
        lv.setAdapter(listViewAdapter);
        lv.setOnItemClickListener(this);
        //记录是否由用户触摸切换状态
        cb_state.setOnTouchListener((v, event) -> {
            // The listener returns false so the touch still reaches the checkbox, which toggles
            // and fires the change listener with this flag already set.
            isCheckBoxClick = true;
            return false;
        });
        //按钮的切换监听
        cb_state.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // setChecked calls made from a my_list reply also reach this listener, but with the
            // flag false they send no online request back.
            if (isCheckBoxClick) {
                // Location comes from saved user info written by onLocationChanged, not from a
                // fresh fix.
                longitude = getUserInfo().get("longitude");//经度
                latitude = getUserInfo().get("latitude");//纬度
                address = getUserInfo().get("address");//地址

                if (isChecked) {
                    onlineStatus = "1";
                } else {
                    onlineStatus = "2";
                }
                String uid = getUserInfo().get("uid");
                Log.i("result", "uid:---" + uid + ",type:2" + ",status:---" + onlineStatus + ",longitude---" + longitude + ",dimensionality:---" + latitude + ",address---" + address);
                 //在线接口，1为在线2为离线
                user.online(uid, "2", onlineStatus, longitude, latitude, address, this);
                // Cleared so a later programmatic change is not taken for a touch.
                isCheckBoxClick = false;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Scrolls to the top on every return before reloading.
        sl.smoothScrollTo(0, 0);
        // User is created here, before get() runs, and replaced on each resume; the refresh and
        // switch listeners use whichever instance is current.
        user = new User();
        get();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //定位随页面停止
        mapLocation.stop();
    }
    /*
     * 获取数据
     * */
    private void get() {
        String uid = getUserInfo().get("uid");
        // The profile request answers its own listener, while my_list and then status_list (status
        // "0", no date range) answer this fragment's onHttpSucceed.
        getUserInfoFromNet(uid);
        //基本信息
        user.my_list(uid, "2", this);
        //正常订单12,中途放弃3,完成4
        user.status_list(uid, "2", "0", null, null, this);
    }
    /*
     * 获取司机基本信息
     * */
    private void getUserInfoFromNet(String uid) {
        RequestParams params = new RequestParams();
        params.add("uid", uid);
        params.add("type", "2");//顾客1，司机2
        new OkHttp().post("https://api.example/App/report/info",params,new OnHttpListener() {
            @Override
            public void onHttpSucceed(HttpResponse response) {
                // A reply can arrive after the fragment is detached; returning here skips Glide
                // and view updates for a page that is gone.
                if (!isAdded()) return;//已切到别的页面
                String body = response.body();
                Log.i("result", "-----------" + body);
                try {
                    JSONObject jsonObject=new JSONObject(body);
                    // optInt gives 0 for a missing or non-numeric code, so only an exact 200
                    // updates the header.
                    if (jsonObject.optInt("code")==200){
                        JSONObject info = jsonObject.optJSONObject("data");
                        String icon = info.optString("icon");
                        String username = info.optString("username");
                        RequestOptions requestOptions= RequestOptions.circleCropTransform();
                        // The icon field is a path appended to the same host the request uses,
                        // loaded into iv_head with a circle crop.
                        Glide.with(HomeMineFgt.this).load("https://api.example"+icon).apply(requestOptions).into(iv_head);
                        tv_name.setText(username);
                    }
                } catch (JSONException e) {
                    // Malformed JSON is only logged; the header keeps what it showed before.
                    e.printStackTrace();
                }
            }

            @Override
            public void onHttpFailure(HttpResponse response) {

            }
        });
    }

    @OnClick({R.id.tv_set,R.id.orderJuLinear, R.id.iv_Order1, R.id.iv_Order2, R.id.iv_Order3, R.id.iv_ordersizer})
    private void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_set://跳往信息界面
                startActivity(MineAty.class, null);
                break;

            case R.id.orderJuLinear://拒单按钮

                Bundle bundle7=new Bundle();
                bundle7.putString("title","全部订单");
                // OrderSizerAty gets order_type 3 here, 1 for new orders, 2 for waiting orders, 4
                // for finished orders and 0 for statistics; only statistics uses a different
                // title.
                bundle7.putInt("order_type",3);
                startActivity(OrderSizerAty.class,bundle7);
                break;

            case R.id.iv_Order1://新订单跳往新订单
                Bundle bundle = new Bundle();
                 bundle.putString("title", "全部订单");
                 bundle.putInt("order_type", 1);
                 startActivity(OrderSizerAty.class, bundle);
                break;
            case R.id.iv_Order2://待服务订单
                Bundle bundle2 = new Bundle();
                bundle2.putInt("order_type", 2);
                bundle2.putString("title", "全部订单");
                startActivity(OrderSizerAty.class, bundle2);
                break;
            case R.id.iv_Order3://已完成订单
                Bundle bundle4 = new Bundle();
                bundle4.putString("title", "全部订单");
                bundle4.putInt("order_type", 4);
                startActivity(OrderSizerAty.class, bundle4);
                break;
            case R.id.iv_ordersizer://统计
                // data is set only by a my_list reply, so taps before it arrives do nothing.
                if (data == null) break;//信息未返回
                Bundle bundle3 = new Bundle();
                bundle3.putString("title", "订单统计筛选");//全部订单列表标题
                bundle3.putString("number", data.get("number"));//订单总数
                bundle3.putString("achieve", data.get("achieve"));//总业绩
                bundle3.putString("price", data.get("price"));//总钱数
                bundle3.putInt("order_type", 0);//确定获取的是全部数据
                startActivity(OrderSizerAty.class, bundle3);
        }
    }


    /**
     * 点击Item事件
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the list field, which is the same list last given to the adapter.
        Map<String, String> order = list.get(position);
        String msgId=order.get("id");//订单号
        String typeId=order.get("typeid");//订单类型
        String dimensionality=order.get("dimensionality");//纬度
        String longitude=order.get("longitude");//经度
        String username=order.get("username");//用户名
        String site=order.get("site");//地址
        String create_time=order.get("create_time");//时间
        String types=order.get("types");//车型
        String content=order.get("content");//描述
        String imgurl=order.get("imgurl");//求救图片
        String license=order.get("license");//车牌号
        String price=order.get("price");//服务费用
        String mobile=order.get("mobile");//电话号码
        // Copies thirteen row fields under their own keys, except id, which is passed as msgId.
        Bundle bundle=new Bundle();//跳往案例订单详情界面
        bundle.putString("msgId",msgId);
        bundle.putString("price",price);
        bundle.putString("mobile",mobile);
        bundle.putString("license",license);
        bundle.putString("create_time",create_time);
        bundle.putString("types",types);
        bundle.putString("typeid",typeId);
        bundle.putString("dimensionality",dimensionality);
        bundle.putString("longitude",longitude);
        bundle.putString("username",username);
        bundle.putString("site",site);
        bundle.putString("content",content);
        bundle.putString("imgurl",imgurl);
        startActivity(OrderCaseAty.class, bundle);
    }

    @Override
    public void onHttpSucceed(HttpResponse response) {
        super.onHttpSucceed(response);
        String url = response.url();
        String body = response.body();
        // Stopped before any check, so every reply, even an empty or failing one, ends the
        // spinner.
        refreshView.setRefreshing(false);
        // An empty or null body is dropped with no toast.
        if (body==null||body.equals(""))return;
        Map<String, String> jsonObject = JsonParser.parseJSONObject(body);
        Log.i("result", "onHttpSucceed:------" + url + "-------" + response.body());
        String code = jsonObject.get("code");
        String msg = jsonObject.get("msg");
        // A reply without a code is dropped silently as well.
        if (code==null)return;
        if (code.equals("200")) {
            //基本信息
            if (url.contains("/App/report/my_list")) {
                // Kept in a field because the statistics button forwards number, achieve and price
                // from it.
                data = JsonParser.parseJSONObject(jsonObject.get("data"));
                String online = data.get("online");//在线是1，不在线是2
                Log.i("result", "result------------" + online);
                // Any online value other than "1" unchecks the switch; the change listener ignores
                // both cases because the touch flag is false.
                if (online.equals("1")) {//服务开启
                    cb_state.setChecked(true);
                } else {
                    cb_state.setChecked(false);
                }
                String number = data.get("number");//全部订单数量
                o1.setText(number);
                String achieve = data.get("achieve");//总业绩金额
                o2.setText(achieve);
                String price = data.get("price");
                // A missing price or the text "null" shows 0 rather than the word null.
                if (price==null||price.equals("null")){
                    o3.setText("0");
                }else {
                    o3.setText(price);//总企业收入
                }
                String aggregate = data.get("aggregate");//今日接单数
                Log.i("result", "result-------" + aggregate);
                o4.setText(aggregate);
                String pay = data.get("pay");//待服务订单
                // Each badge hides at exactly "0": pay "3" shows o5 with 3, pay "0" hides o5,
                // though its text is still set.
                if (pay.equals("0")){
                    o5.setVisibility(View.GONE);
                }else {
                    o5.setVisibility(View.VISIBLE);
                }
                o5.setText(pay);
                String bboc = data.get("bboc");//新订单
                if (bboc.equals("0")){
                    o6.setVisibility(View.GONE);
                }else {
                    o6.setVisibility(View.VISIBLE);
                }
                o6.setText(bboc);
                String accomplish = data.get("accomplish");//已完成
                if (accomplish.equals("0")){
                    o7.setVisibility(View.GONE);
                }else {
                    o7.setVisibility(View.VISIBLE);
                }
                o7.setText(accomplish);
                String jdcount = data.get("jdcount");//拒绝订单个数
                // The refusal badge also hides for a missing or empty count; the null test runs
                // first, so equals is never called on null.
                if (jdcount==null||jdcount.equals("")){
                    juOrderNum.setVisibility(View.GONE);
                }else if (jdcount.equals("0")){
                    juOrderNum.setVisibility(View.GONE);
                } else {
                    juOrderNum.setVisibility(View.VISIBLE);
                }
                juOrderNum.setText(jdcount);
                String list = data.get("list");

                String type = data.get("type");
            }
            //修改在线状态
            if (url.contains("/App/report/online")) showToast(msg);
            //获取案例数据列表
            if (url.contains("/App/report/status_list")) {
                 // Here data is a JSON array of orders; the new list becomes the source for both
                 // the adapter and onItemClick.
                 list = JsonParser.parseJSONArray(jsonObject.get("data"));
                listViewAdapter.notifyDataSetChanged(list);
                // Jumps back to the top after the list is replaced.
                sl.scrollTo(0,0);
            }
        } else {
            // Error messages show only while the fragment is marked visible; requests made while
            // hidden fail without a toast.
            if (isVisible)
                showToast(msg);
        }
    }

    /**
     * Set only by setUserVisibleHint, and false until the host calls it.
     */
    boolean isVisible = false;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;
    }

    private MapLocation mapLocation;

    /**
     * 高德定位监听回调函数
     */
    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        double x = aMapLocation.getLongitude();//获取经度
        double y = aMapLocation.getLatitude();//获取纬度
        String address = aMapLocation.getAddress();//获取详细地址
        Log.i("RRL", "longitude:" + x + ",latitude:" + y + ",address:" + address);
        // A fix without an address is skipped, so saved coordinates and address always change
        // together.
        if (TextUtils.isEmpty(address)) return;
        Map userInfo = getUserInfo();
        // Doubles are saved as text, e.g. 116.39 becomes "116.39", which is the form the switch
        // listener sends.
        userInfo.put("longitude", x + "");
        userInfo.put("latitude", y + "");
        userInfo.put("address", address);
        // Writing the map back lets the switch listener read these values through getUserInfo.
        setUserInfo(userInfo);

    }

}
