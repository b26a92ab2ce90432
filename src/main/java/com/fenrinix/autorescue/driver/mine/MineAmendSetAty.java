/*
 * Password-change form for the logged-in user. On commit, onClick reads uid and the stored
 * password from the saved user info and checks the fields in order. It stops at the first failed
 * check with a toast, then sends the request through User.changePwd with this activity as
 * callback. onHttpSucceed parses the JSON reply, opening the main screen on code "200" and showing
 * the server's msg otherwise.
 */
package com.fenrinix.autorescue.driver.mine;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.annotation.OnClick;
import com.android.annotation.ViewInject;
import com.android.json.JsonParser;
import com.android.net.HttpResponse;
import com.fenrinix.autorescue.driver.MainAty;
import com.fenrinix.autorescue.driver.R;
import com.fenrinix.autorescue.driver.api.User;
import com.fenrinix.autorescue.driver.base.BaseAty;
import com.fenrinix.autorescue.driver.utils.StatusBarUtil;

import java.util.Map;

public class MineAmendSetAty extends BaseAty {
    private User user;


    @Override
    protected void onPrepare() {
        super.onPrepare();
        // One User per screen, used to send the change request.
        user = new User();
        StatusBarUtil.setRootViewFitsSystemWindows(this, true);
        StatusBarUtil.setTranslucentStatus(this);
        if (!StatusBarUtil.setStatusBarDarkTheme(this, true)) {
            //如果不支持设置深色风格 为了兼容总不能让状态栏白白的看不清, 于是设置一个状态栏颜色为半透明,
            //这样半透明+白=灰, 状态栏的文字能看得清
            StatusBarUtil.setStatusBarColor(this, 0x55000000);
        }
        StatusBarUtil.setRootViewFitsSystemWindows(this, false);
        StatusBarUtil.setStatusBarColor(this,getResources().getColor(R.color.orange));
        StatusBarUtil.setStatusBarDarkTheme(this, false);//设置状态栏文字颜色
    }

    @Override
    protected int setContentLayoutById() {
        return R.layout.aty_mine_amend_set_pwd;
    }


    /**
     * Hold the values from the last commit attempt; each is read again from its field on every
     * tap.
     */
    private String pwd;
    private String newPwd;
    private String tNewPwd;//确认密码


    @OnClick({R.id.bt_commit, R.id.iv_back})
    private void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_commit:
                // uid and the stored password are read from the saved user info.
                String uid = getUserInfo().get("uid");
                String password = getUserInfo().get("pwd");
                pwd = et_pwd.getText().toString();
                if (TextUtils.isEmpty(pwd)) {
                    showToast("请输入原始密码");
                    return;
                }
                // The old password is checked against the locally saved value before any request
                // is sent; a missing saved value also fails, since equals(null) is false.
                if (!pwd.equals(password)) {
                    showToast("原密码输入不正常");
                    return;
                }
                newPwd = et_newPwd.getText().toString();
                if (TextUtils.isEmpty(newPwd)) {
                    showToast("请输入你的新密码");
                    return;
                }
                tNewPwd = et_t_newPwd.getText().toString();
                if (TextUtils.isEmpty(tNewPwd)) {
                    showToast("请再次输入你的新密码");
                    return;
                }

                // Exact, case-sensitive match with no trimming, so a trailing space makes the two
                // entries differ.
                if(!newPwd.equals(tNewPwd)){
                    showToast("两次密码不一样");
                    return;
                }
                // By this point all three fields are non-empty and the new passwords match; "1" is
                // passed as a fixed argument.
                user.changePwd(uid,pwd,newPwd,tNewPwd,"1",this);
                break;
            case R.id.iv_back:
                this.finish();
                break;
        }
    }

    @ViewInject(R.id.bt_commit)
    private Button bt_commit;
    @ViewInject(R.id.iv_back)
    private ImageView iv_back;
    @ViewInject(R.id.et_pwd)
    private EditText et_pwd;
    @ViewInject(R.id.et_newPwd)
    private EditText et_newPwd;
    @ViewInject(R.id.et_t_newPwd)
    private EditText et_t_newPwd;


    @Override
    public void onHttpSucceed(HttpResponse response) {
        super.onHttpSucceed(response);
        Log.e("GL",response.body());
        // The reply body is parsed into a flat string map, so code is compared as the text "200",
        // not as a number.
        Map<String,String> map = JsonParser.parseJSONObject(response.body());
        String code = map.get("code");
        String msg = map.get("msg");
        String status = map.get("status");

        if (code.equals("200")) {
            // Success opens the main screen; this activity is not finished here.
            startActivity(MainAty.class, null);
        } else {
            showToast(msg);
        }
    }
}
