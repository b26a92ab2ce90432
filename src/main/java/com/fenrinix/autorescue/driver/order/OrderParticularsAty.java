/*
 * Shows one rescue order and lets the driver accept it, cancel it, or go on to the screen for its
 * current stage. onPrepare reads a JoupInfo from the intent and sends one of two detail requests;
 * the field step records which request is pending. onHttpSucceed reads each reply by step, and
 * showData fills the views and stores the order fields. caoZuoJieDan picks the next action from
 * the order state, and buildJoup packs the stored fields into a fresh JoupInfo for the next
 * activity.
 */
package com.fenrinix.autorescue.driver.order;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.annotation.OnClick;
import com.android.annotation.ViewInject;
import com.android.json.JsonParser;
import com.android.net.HttpResponse;
import com.android.utils.DateUtils;
import com.android.view.MeasureGridView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fenrinix.autorescue.driver.R;
import com.fenrinix.autorescue.driver.adapter.GridViewCarAdapter;
import com.fenrinix.autorescue.driver.api.JoupInfo;
import com.fenrinix.autorescue.driver.api.User;
import com.fenrinix.autorescue.driver.base.BaseAty;
import com.fenrinix.autorescue.driver.taks.FinishOrderAty;
import com.fenrinix.autorescue.driver.taks.FinishTaskAty;
import com.fenrinix.autorescue.driver.taks.TakingOrderAty;
import com.fenrinix.autorescue.driver.taks.TaksIsStartOrderAty;
import com.fenrinix.autorescue.driver.taks.TaksOrderAty;
import com.fenrinix.autorescue.driver.utils.TimeUtils;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderParticularsAty extends BaseAty {
    @ViewInject(R.id.iv_back)
    private ImageView iv_back;
    @ViewInject(R.id.tv_recue)
    private TextView tv_recue;
    @ViewInject(R.id.tv_recue_d)
    private TextView tv_recue_d;
    @ViewInject(R.id.tv_cartype)
    private TextView tv_cartype;
    @ViewInject(R.id.tv_create_time)
    private TextView tv_create_time;
    @ViewInject(R.id.tv_fuwudidian)
    private TextView tv_fuwudidian;
    @ViewInject(R.id.tv_user_name)
    private TextView tv_user_name;
    @ViewInject(R.id.tv_phone)
    private TextView tv_phone;
    @ViewInject(R.id.linear_bottom)
    private LinearLayout linear_bottom;
    @ViewInject(R.id.tv_pic)
    private TextView tv_pic;
    @ViewInject(R.id.tv_car_id)
    private TextView tv_car_id;
    @ViewInject(R.id.tv_cancel)
    private TextView tv_cancel;
    /**
     * Order start coordinates sent with a cancel request: first from the intent, then replaced in
     * showData, which falls back to fixed values when the reply leaves them blank.
     */
    private String longitude = "0";
    private String dimensionality = "0";
    private String distance;
    private String orderId;
    private String typeid;
    private String uid;
    String state;
    @ViewInject(R.id.tvBaoNumber)
    TextView tvBaoNumber;
    @ViewInject(R.id.tvBeiZhu)
    TextView tvBeiZhu;
    @ViewInject(R.id.tv_fuwudidianStart)
    TextView tvStartAddress;
    @ViewInject(R.id.tv_fuwudidianEnd)
    TextView tvEndAddress;
    private String site;

    String endLat;
    String endLng;

    String startLat;
    String startLng;

    private String license;

    String muDidiAddress;

    private String mddSite;

    private String company;

    private String username;

    private String mobile;

    String mileage;

    String time;

    private String hot;
    /**
     * Tells onHttpSucceed how to read the next reply: 0 and 1 are the two detail requests, 2 is
     * cancel and 3 is accept. It is set before each request, so a reply is read by whichever step
     * is current when it arrives.
     */
    int step = 0;

    JoupInfo joupInfo;
    String start_time;

    String destination ;
  GridViewCarAdapter gridViewCarAdapter ;
    @ViewInject(R.id.gvGridView)
    private MeasureGridView gvGridView;
    int joupCode;
    @Override
    protected int setContentLayoutById() {
        return R.layout.aty_home_receive_order;
    }

    @Override
    protected void onPrepare() {
        super.onPrepare();
        joupInfo = getIntent().getParcelableExtra("joupInfo");
        orderId = joupInfo.getOrderId();
        longitude = joupInfo.getStartLng();
        dimensionality = joupInfo.getStartLat();
        site = joupInfo.getSite();
        typeid = joupInfo.getTypeid();
        distance = joupInfo.getDistance();
        uid = getUserInfo().get("uid");
        state = joupInfo.getState();
        joupCode = joupInfo.getJoupCode();
        Log.i("result", "result---------" + joupCode);
        // With joupCode 2, news_send returns the order itself as data (step 0). Otherwise
        // news_status returns data holding "list" and "send" (step 1).
        if (joupCode == 2) {
            step = 0;
            new User().news_send(uid, "2", "3", this);
        } else {
            step = 1;
            new User().news_status(uid, "2", this);
        }
        showLoadDialog();
    }

    @OnClick({R.id.iv_back, R.id.tv_recue, R.id.tv_cancel})
    private void onClick(View view) {
        String mAddress = getUserInfo().get("address");

        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_recue:
                caoZuoJieDan();
                break;
            case R.id.tv_cancel:
                // The cancel request sends action "2" with the order's stored coordinates, while
                // accepting sends "1" with the driver's location from the user info.
                step = 2;
                User user = new User();
                user.send(uid, "2", orderId, "2", String.valueOf(longitude), String.valueOf(dimensionality), mAddress, "", this);
                break;
        }
    }


    /**
     * Maps the text state "0" to "5" to a number. Any other value leaves -1 and matches no case,
     * so the tap does nothing, and a null state throws. State "0" sends an accept request; states
     * 1 to 5 open the screen for that stage with buildJoup's data and close this one. For example,
     * "3" opens TakingOrderAty.
     */
    private void caoZuoJieDan() {
        String mAddress = getUserInfo().get("address");
        String mLongitude = getUserInfo().get("longitude");
        String mLatitude = getUserInfo().get("latitude");

        int status=-1;
        if (state.equals("0")) {
            status=0;
        }
        if (state.equals("1")) {
            status=1;
        }
        if (state.equals("2")) {
            status=2;
        }
        if (state.equals("3")) {
            status=3;
        }
        if (state.equals("4")) {
            status=4;
        }
        if (state.equals("5")) {
            status=5;

        }
        switch (status) {
            case 0:
                // Set before sending so the reply lands in case 3 of onHttpSucceed.
                step = 3;
                User user = new User();

                user.send(uid, "2", orderId, "1", mLongitude, mLatitude, mAddress, state, this);
                break;
            case 1:
                Intent finishOrderIntent = new Intent(OrderParticularsAty.this, FinishOrderAty.class);
                finishOrderIntent.putExtra("joupInfo", buildJoup());
                startActivity(finishOrderIntent);
                finish();
                break;
            case 2:
                Intent startOrderIntent = new Intent(OrderParticularsAty.this, TaksIsStartOrderAty.class);
                startOrderIntent.putExtra("joupInfo", buildJoup());
                startActivity(startOrderIntent);
                finish();
                break;
            case 3:
                Bundle bundle = new Bundle();
                bundle.putParcelable("joupInfo", buildJoup());
                startActivity(TakingOrderAty.class, bundle);
                finish();
                break;
            case 4:
                Bundle bundle3 = new Bundle();
                bundle3.putParcelable("joupInfo", buildJoup());
                startActivity(TaksOrderAty.class, bundle3);
                finish();
                break;
            case 5:
                Bundle bundle4 = new Bundle();
                bundle4.putParcelable("joupInfo", buildJoup());
                startActivity(FinishTaskAty.class, bundle4);
                finish();
                break;
        }

    }

    /**
     * Copies only what showData stored, so before a detail reply arrives most values are null.
     * Start coordinates are the raw reply values, not the fallbacks, and site and mdd_site each
     * fill two fields.
     */
    private JoupInfo buildJoup() {
        JoupInfo joupInfo = new JoupInfo();
        joupInfo.setStartLat(startLat);
        joupInfo.setStartLng(startLng);
        joupInfo.setDistance(distance);
        joupInfo.setOrderId(orderId);
        joupInfo.setUsername(username);
        joupInfo.setMobile(mobile);
        joupInfo.setLicense(license);
        joupInfo.setCompany(company);
        joupInfo.setSite(site);
        joupInfo.setHot(hot);
        joupInfo.setTypeid(typeid);
        joupInfo.setEndLat(endLat);
        joupInfo.setEndLng(endLng);
        joupInfo.setMudidiAddress(muDidiAddress);
        joupInfo.setAddress(site);
        joupInfo.setMileage(mileage);
        joupInfo.setTime(time);
        joupInfo.setDestination(muDidiAddress);
        joupInfo.setStart_time(start_time);
        joupInfo.setJoupCode(joupCode);
        joupInfo.setState(state);

        return joupInfo;
    }


    /**
     * data is parsed into a map only when present, and case 1 depends on that map. code must be
     * present, or the check below throws.
     */
    @Override
    public void onHttpSucceed(HttpResponse httpResponse) {
        super.onHttpSucceed(httpResponse);
        String url = httpResponse.url();
        Map<String, String> rp = JsonParser.parseJSONObject(httpResponse.body());
        String code = rp.get("code");
        String msg = rp.get("msg");
        Map<String, String> dataMap = null;
        if (rp.get("data") != null) {
            dataMap = JsonParser.parseJSONObject(rp.get("data"));
        }
        Log.i("result", "result---------" + rp.get("data"));

        if (code.equals("200")) {

            switch (step) {
                case 0://订单详情

                    String orderJson = rp.get("data");
                    try {
                        showData(orderJson,null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
                case 1://发送给司机的订单详情
                    String list = dataMap.get("list");
                    String sendData = dataMap.get("send");
                    try {
                        showData(list, sendData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 2://取消订单，返回
                    showToast(msg);
                    finish();
                    break;
                // After a successful accept, if state is still "0", this opens FinishOrderAty with
                // the JoupInfo received in the intent, not one from buildJoup. An empty or absent
                // data leaves the driver on this screen.
                case 3://点击接单，执行-获取用户信息
                    String data = rp.get("data");
                    if (data != null) {
                        if (!data.equals("")) {
                            Map<String, String> userMap = JsonParser.parseJSONObject(data);
                            company = userMap.get("company");
                            if (state.equals("0")) {
                                Intent finishOrderIntent = new Intent(OrderParticularsAty.this, FinishOrderAty.class);
                                finishOrderIntent.putExtra("joupInfo", joupInfo);
                                startActivity(finishOrderIntent);
                                finish();
                            }
                        }
                    }
                    break;
            }


        } else {
            showToast(msg);
        }
    }

    /**
     * Fills the views from the order JSON and, when present, the "send" JSON. The fields set here
     * are what buildJoup later copies. A JSONException from the "send" part stops the method
     * partway; onHttpSucceed catches and logs it.
     */
    private void showData(String data,String sendData) throws JSONException {
        Log.i("result","state========="+state);
   // State "0" shows the button labelled "接单" (take order) with cancel visible; any other state
   // shows "查看" (view) and hides cancel.
   if (state.equals("0")){
       tv_recue.setText("接单");
       tv_recue.setVisibility(View.VISIBLE);
       tv_cancel.setVisibility(View.VISIBLE);
   }else {
       tv_recue.setText("查看");
       tv_recue.setVisibility(View.VISIBLE);
       tv_cancel.setVisibility(View.GONE);
   }
        Map<String, String> orderMap = JsonParser.parseJSONObject(data);

        dimensionality = orderMap.get("dimensionality");
        longitude = orderMap.get("longitude");
        if (dimensionality==null||dimensionality.equals("")){
            dimensionality = "29.517004";
        }
        if (longitude==null||longitude.equals("")){
            longitude = "106.557004";
        }
        String bao_number = orderMap.get("bao_number");
        // The text "null" is treated as absent, so the layout's own text stays.
        if (bao_number != null) {
            if (!bao_number.equals("null")) {
                tvBaoNumber.setText(bao_number);
            }
        }
        String remark = orderMap.get("remark");
        if (remark != null) {
            if (!remark.equals("null")) {
                tvBeiZhu.setText(remark);
            }
        }


        String create_time = orderMap.get("create_time");
        if (create_time != null) {
            if (!create_time.isEmpty()) {
                // Only the time of day is shown, not the date.
                tv_create_time.setText(DateUtils.parseFromTimestamp(create_time, "HH:mm:ss"));
            }
        }
        String typeid = orderMap.get("typeid");
        tv_cartype.setText(typeid);
        String content = orderMap.get("content");
        if (content != null) {
            if (!content.equals("null")) {
                tv_recue_d.setText(content);
            }
        }
       // State "4" reads mileage only. State "5" reads destination and start_time and builds time
       // as the gap from start_time to finish_time. getString and getLong throw if a key is
       // missing.
       if (sendData!=null){
           if(!sendData.equals("null")){
               JSONObject json = new JSONObject(sendData);
               if (state.equals("4")) {
                   mileage = json.getString("mileage");
               } else if (state.equals("5")) {
                   destination = json.getString("destination");
                   start_time = json.getString("start_time");
                   long finish_time = json.getLong("finish_time");
                  // Both times are turned into "yyyy-MM-dd HH:mm:ss" strings and then parsed back
                  // by getTimeDifference.
                  time = getTimeDifference(TimeUtils.longTimeToString(json.getLong("start_time"), "yyyy-MM-dd HH:mm:ss")
                          , TimeUtils.longTimeToString(finish_time, "yyyy-MM-dd HH:mm:ss"));
              }
           }
       }
        hot = orderMap.get("hot");
        site = orderMap.get("site");
        tv_fuwudidian.setText(site);
        muDidiAddress = orderMap.get("mdd_site");
        mddSite = orderMap.get("mdd_site");
        tvEndAddress.setText(mddSite);

        String price = orderMap.get("price");
        if (price != null && !price.equals("null")) {
            // Two decimals, e.g. "12.5" becomes "12.50 元". An absent price ("null") leaves the
            // layout's text; other non-numeric text throws NumberFormatException, not caught here.
            price = String.format(Locale.CHINA, "%.2f", Float.parseFloat(price)) + " 元";
            tv_pic.setText(price);
        }

        orderId = orderMap.get("id");
        license = orderMap.get("license");
        tv_car_id.setText(license);
        String crane_price = orderMap.get("crane_price");
        username = orderMap.get("username");
        mobile = orderMap.get("mobile");
        company = orderMap.get("company");
        tv_user_name.setText(orderMap.get("username"));
        tv_phone.setText(orderMap.get("mobile"));
        // Overwrites the text set from content earlier in this method.
        tv_recue_d.setText(orderMap.get("jyid"));

         // buildJoup uses these raw values, not the defaulted longitude and dimensionality, so
         // they may be null.
         endLat = orderMap.get("mdd_dimensionality");
         endLng = orderMap.get("mdd_longitude");
         startLat = orderMap.get("dimensionality");
        startLng = orderMap.get("longitude");

        String orderState = orderMap.get("state");
        // Before a driver accepts, the start address shows "司机尚未接单，暂无" (not yet accepted, none).
        // Otherwise it is qs_site from "send"; optString gives "" when that key is missing.
        if (orderState != null && orderState.equals("0")) {
            tvStartAddress.setText("司机尚未接单，暂无");
        }else {
            Log.i("result","sendData-------"+sendData);
            if (sendData!=null && !sendData.equals("null")){
                JSONObject json = new JSONObject(sendData);
                String startAddress = json.optString("qs_site");
                tvStartAddress.setText(startAddress);
            }
        }


        // imgurl holds a JSON array of strings, which Gson turns into the URL list for the image
        // grid.
        String imgurl = orderMap.get("imgurl");
        if (imgurl!=null){
            if(!imgurl.equals("")){
                Gson gson = new Gson();
                Type listType = new TypeToken<List<String>>(){}.getType();
                List<String> imgUrls = gson.fromJson(imgurl, listType);
                Log.i("result","状态图片集----------"+imgUrls.size());
                 gridViewCarAdapter = new GridViewCarAdapter(this, imgUrls);
                 gvGridView.setAdapter(gridViewCarAdapter);
            }
        }
    }

    /**
     * Formats the gap between two "yyyy-MM-dd HH:mm:ss" times as whole hours plus leftover
     * minutes, dropping the seconds. For 10:00:00 to 12:35:20, diff is 9,320,000 ms, giving 2
     * hours and 155 - 120 = 35 minutes, so "2小时35分". If either time fails to parse, the result is
     * "". An earlier newTime gives negative parts.
     */
    public String getTimeDifference(String oldTime, String newTime) {
        String result = "";
        //格式化器
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.CHINA);
        Date oldDate = null;
        try {
            oldDate = df.parse(oldTime);
            Date newDate = df.parse(newTime);
            //日期差(毫秒)
            long diff = newDate.getTime() - oldDate.getTime();
            long days = diff / (1000 * 60 * 60 * 24);
            long hours = diff / (1000 * 60 * 60);
            long minutes = diff / (1000 * 60);
            long second = diff / (1000);
            // Integer division truncates, so 2 h 59 min 59 s gives 2 hours.
            result += diff / (1000 * 60 * 60) + "小时";
            // The total minutes minus the whole hours times 60 leaves the minutes past the last
            // full hour.
            result += diff /(1000*60)  - diff/(1000*60*60)*60 + "分";
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

}
