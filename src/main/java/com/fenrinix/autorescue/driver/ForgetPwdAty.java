/*
 * Changes the logged-in user's password using an SMS code sent to the stored mobile number.
 * onPrepare reads mobile and uid from saved user info and the launch mode from the "code" intent
 * extra. The code button and the submit button each send a request through User, and onHttpSucceed
 * tells the two replies apart by URL. With mode 2, a successful change clears the login flag,
 * calls removeAllActivity and opens LoginAty; in either mode the screen then closes.
 */
package com.fenrinix.autorescue.driver;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.annotation.OnClick;
import com.android.annotation.ViewInject;
import com.android.app.manager.ActivityManager;
import com.android.app.page.BaseActivity;
import com.android.json.JsonParser;
import com.android.net.HttpResponse;
import com.fenrinix.autorescue.driver.api.User;
import com.fenrinix.autorescue.driver.utils.CountDownButton;
import com.fenrinix.autorescue.driver.utils.StatusBarUtil;

import java.util.Map;

//---------------------忘记密码和修改密码----------------------
public class ForgetPwdAty extends BaseActivity {
    @ViewInject(R.id.iv_back)
    private ImageView iv_back;
    @ViewInject(R.id.tv_phone)
    private TextView tv_phone;
    @ViewInject(R.id.et_yzm)
    private EditText et_yzm;
    @ViewInject(R.id.tv_get_yzm)
    private CountDownButton tv_get_yzm;
    @ViewInject(R.id.et_pwd)
    private EditText et_pwd;
    @ViewInject(R.id.et_tpwd)
    private EditText et_tpwd;
    @ViewInject(R.id.bt_commit)
    private Button bt_commit;

    private User user;
    private String phone;
    private String uid;
    /**
     * Launch mode, 1 unless the starting intent passes "code"; only the value 2 leads to the
     * logout after a successful change.
     */
    int joupCode=1;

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
        user = new User();
        phone =getUserInfo().get("mobile");
        uid=getUserInfo().get("uid");
        tv_phone.setText(phone);
        //获取传过来的码
        joupCode = getIntent().getIntExtra("code", 1);
    }

    @OnClick({R.id.iv_back, R.id.tv_get_yzm, R.id.bt_commit})
    private void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back://返回
                finish();
                break;
            case R.id.tv_get_yzm://获取验证码
                // A new code is requested only once the countdown has run out, so taps during the
                // countdown send nothing; the countdown starts as soon as the request is sent, not
                // when it succeeds.
                if (tv_get_yzm.isFinish()) {
                    user.yzm(phone, "1", this);//type值为忘记密码
                    tv_get_yzm.start();
                }
                break;
            case R.id.bt_commit://提交
                String str_yzm = et_yzm.getText().toString();
                String str_pwd = et_pwd.getText().toString();
                String str_tpwd = et_tpwd.getText().toString();
                // Only equality of the two fields is checked; two empty fields also match and the
                // request is sent, and no empty or length check is made on the code.
                if (str_pwd.equals(str_tpwd))
                    user.forget(phone, str_pwd, str_tpwd, str_yzm, "2", this,uid);// type为app端顾客为1,司机为2
                else
                    showToast("两次密码不一样");
                break;
        }
    }

    @Override
    public void onHttpSucceed(HttpResponse response) {
        super.onHttpSucceed(response);
        Log.e("GL", "======" + response.body());
        String url = response.url();
        Map<String, String> jsonObject = JsonParser.parseJSONObject(response.body());
        String code = jsonObject.get("code");
        String msg = jsonObject.get("msg");
        // For either request, any code other than 200 shows the server's msg and leaves the screen
        // open.
        if (code.equals("200")) {
            if (url.contains("/app/public/yzm"))                showToast("验证码发送成功,请注意查收!!");//发送短信
            if (url.contains("/App/Public/forget")) {
                String status = jsonObject.get("status");
                String data = jsonObject.get("data");
                showToast("修改成功");
                // Logout order: clear the login flag, close the activities held by
                // ActivityManager, then open LoginAty.
                if(joupCode==2){
                    setLogin(false);
                    ActivityManager.getInstance().removeAllActivity();
                    startActivity(new Intent(this,LoginAty.class));
                }
                // Runs in both modes, closing this screen after the success toast.
                finish();
            }
        } else {
            showToast(msg);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a countdown that is still running so it stops with the activity.
        if (!tv_get_yzm.isFinish()) tv_get_yzm.cancel();
    }

    @Override
    protected int setContentLayoutById() {
        return R.layout.aty_changepwd;
    }
}
