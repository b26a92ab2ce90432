/*
 * Shows a finished rescue task and lets the driver settle payment in cash or on account. onPrepare
 * reads the order from the "joupInfo" parcelable and fills the destination, accept time, type and
 * duration views. The two payment buttons send the same request, differing in one argument, and
 * onHttpSucceed handles the reply: it returns to MainAty on code "200" and otherwise shows the
 * server's message.
 */
package com.fenrinix.autorescue.driver.taks;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.annotation.OnClick;
import com.android.annotation.ViewInject;
import com.android.json.JsonParser;
import com.android.net.HttpResponse;
import com.android.utils.DateUtils;
import com.fenrinix.autorescue.driver.MainAty;
import com.fenrinix.autorescue.driver.R;
import com.fenrinix.autorescue.driver.api.JoupInfo;
import com.fenrinix.autorescue.driver.api.Order;
import com.fenrinix.autorescue.driver.base.BaseAty;
import com.fenrinix.autorescue.driver.utils.StatusBarUtil;

import java.util.Map;

public class FinishTaskAty extends BaseAty {

    @ViewInject(R.id.iv_back)
    private ImageView iv_back;
    @ViewInject(R.id.tv_didian)
    private TextView tv_didian;
    @ViewInject(R.id.tv_start_time)
    private TextView tv_start_time;
    @ViewInject(R.id.tv_car_type)
    private TextView tv_car_type;
    @ViewInject(R.id.bt_payed)
    private Button bt_payed;
    @ViewInject(R.id.tv_time)
    private TextView tv_time;
    @ViewInject(R.id.bt_guazhang)
    private Button bt_guazhang;
    @ViewInject(R.id.tv_backhome)
    private TextView tv_backhome;
    private String time;
    private String uid;
    JoupInfo joupInfo;
    private String orderId;

    @Override
    protected int setContentLayoutById() {
        return R.layout.aty_task_finish;
    }

    @Override
    protected void onPrepare() {
        super.onPrepare();
        Intent intent = getIntent();
        /*设置根布局  fitsSystemWindows 属性*/
        StatusBarUtil.setRootViewFitsSystemWindows(this, true);
        /*设置状态栏 背景 为 透明 */
        StatusBarUtil.setTranslucentStatus(this);
        /*设置 状态栏 字体颜色   深色模式 黑色的   浅色模式 白色的*/
        boolean isM = StatusBarUtil.setStatusBarDarkTheme(this, true);
        if (!isM) StatusBarUtil.setStatusBarColor(this, 0x55000000);
        StatusBarUtil.setRootViewFitsSystemWindows(this, false);
        StatusBarUtil.setStatusBarColor(this, getResources().getColor(R.color.orange));
        StatusBarUtil.setStatusBarDarkTheme(this, false);
        // The order must be passed under "joupInfo"; every field below is read from it.
        joupInfo = intent.getParcelableExtra("joupInfo");
        orderId = joupInfo.getOrderId();
        time = joupInfo.getTime();
        String strDidian = joupInfo.getDestination();
        tv_didian.setText(strDidian);
        String start_time = joupInfo.getStart_time();
        Log.i("result","接单时间数据信息---------"+start_time);
        // The accept time is a timestamp string shown as "yyyy-MM-dd HH:mm", for example
        // "2020-05-01 14:30".
        tv_start_time.setText(DateUtils.parseFromTimestamp(start_time,"yyyy-MM-dd HH:mm"));

        String typeid = joupInfo.getTypeid();

        tv_car_type.setText(typeid);
        tv_time.setText(time);
        // Read once here; both payment requests send it.
        uid = getUserInfo().get("uid");
    }

    @OnClick({R.id.iv_back, R.id.bt_payed, R.id.bt_guazhang, R.id.tv_backhome})
    private void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.bt_payed:
                // 付现
                new Order().payment(uid, "2", orderId, "1", "6", this);
                Log.i("result", "uid" + uid);
                Log.i("result", "orderId" + orderId);
                break;
            case R.id.bt_guazhang:
                // 挂账
                new Order().payment(uid, "2", orderId, "2", "6", this);
                break;
            case R.id.tv_backhome:
                // Opens the main screen but leaves this one in the back stack.
                startActivity(MainAty.class, null);
                break;
        }
    }

    @Override
    public void onHttpSucceed(HttpResponse response) {
        super.onHttpSucceed(response);
        Map<String, String> map = JsonParser.parseJSONObject(response.body());
        String code = map.get("code");
        String msg = map.get("msg");
        // Both payment requests share this handler, so one success message covers either.
        if(code.equals("200")){

            showToast("付现或挂账成功");
            startActivity(MainAty.class,null);
            // Finishing after success keeps back from returning to a task that is already settled.
            finish();

        }else{
            showToast(msg);
        }
    }
}
