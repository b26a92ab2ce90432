/*
 * Shows the details of one message. onPrepare takes the uid from the stored user info and msgId
 * from the intent, requests the message through User.message_shop with this activity as the
 * listener, and shows a load dialog. onHttpSucceed closes the dialog, parses the "data" field with
 * Gson into a MessageInfo, and copies its fields into the text views.
 */
package com.fenrinix.autorescue.driver.mine;

import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.annotation.ViewInject;
import com.android.json.JsonParser;
import com.android.net.HttpResponse;
import com.google.gson.Gson;
import com.fenrinix.autorescue.driver.R;
import com.fenrinix.autorescue.driver.api.MessageInfo;
import com.fenrinix.autorescue.driver.api.User;
import com.fenrinix.autorescue.driver.base.BaseAty;
import com.fenrinix.autorescue.driver.utils.StatusBarUtil;
import com.fenrinix.autorescue.driver.utils.TimeUtils;

import java.util.Map;

public class MineMsgCaseAty extends BaseAty {

    @ViewInject(R.id.tvGetOrderTime)
    TextView tvGetOrderTime;
    @ViewInject(R.id.tvMessageBaoAnNumber)
    TextView tvMessageBaoAnNumber;
    @ViewInject(R.id.tvMessageBeiZhu)
    TextView tvMessageBeiZhu;
    @ViewInject(R.id.tvMessageMs)
    TextView tvMessageMs;
    @ViewInject(R.id.tvMessageTitle)
    TextView tvMessageTitle;
    @ViewInject(R.id.tvJiuType)
    TextView tvJiuType;
    @ViewInject(R.id.tvCarName)
    TextView tvCarName;
    @ViewInject(R.id.tvCarNumber)
    TextView tvCarNumber;
    @ViewInject(R.id.tvJiuPhone)
    TextView tvJiuPhone;
    @ViewInject(R.id.tvIndexAddress)
    TextView tvIndexAddress;
    @ViewInject(R.id.iv_back)
    ImageView ivBack;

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

        String uid = getUserInfo().get("uid"); //用户id
        //消息Id
        String msgId = getIntent().getStringExtra("msgId");
        Log.i("result", "==================" + msgId);
        Log.i("result", "==================" + uid);
        User user = new User();
        // Sends type "2" with the ids; the reply arrives in onHttpSucceed.
        user.message_shop(uid, "2", msgId, this);
        // The load dialog is opened right after the request starts and is closed first thing in
        // onHttpSucceed.
        showLoadDialog();

        ivBack.setOnClickListener(v -> finish());
    }

    @Override
    public void onHttpSucceed(HttpResponse response) {
        super.onHttpSucceed(response);
        dissDialog();
        Map<String, String> map = JsonParser.parseJSONObject(response.body());
        String code = map.get("code");
        String msg = map.get("msg");
        // A non-200 reply shows the server's msg, and the views stay empty.
        if (code.equals("200")) {
            String data = map.get("data");
            Log.i("result", "消息详情------" + data);
            // "data" holds the message object as JSON text, which Gson maps onto MessageInfo.
            MessageInfo info = new Gson().fromJson(data, MessageInfo.class);
            showMessage(info);
        } else {
            showToast(msg);
        }
    }

    private void showMessage(MessageInfo info) {
        String create_time = info.getCreate_time();
        //空则显示当前时间
        if (create_time == null || create_time.equals("")) {
            // TimeUtils is given seconds, so the current time in milliseconds is divided by 1000;
            // for example, 5,000 ms becomes 5.
            tvGetOrderTime.setText(TimeUtils.longTimeToString(System.currentTimeMillis() / 1000, "yyyy年MM月dd日 HH:mm:ss"));
        } else {
            // create_time is parsed as whole seconds; text that is not a number makes parseLong
            // throw.
            String time = TimeUtils.longTimeToString(Long.parseLong(create_time), "yyyy年MM月dd日 HH:mm:ss");
            tvGetOrderTime.setText(time);
        }
        tvMessageBaoAnNumber.setText(info.getBao_number());
        String remark = info.getRemark();
        // An empty remark leaves the layout's text unchanged.
        if (remark == null || remark.equals("")) {
        } else {
            tvMessageBeiZhu.setText(remark);
        }
        tvMessageTitle.setText(info.getTitle());
        tvMessageMs.setText(info.getContent());
        tvJiuType.setText(info.getJytype());
        tvCarName.setText(info.getName());
        tvCarNumber.setText(info.getLicense());
        tvJiuPhone.setText(info.getMobile());
        tvIndexAddress.setText(info.getMdd_site());

    }

    @Override
    protected int setContentLayoutById() {
        return R.layout.aty_mine_msg_case;
    }
}
