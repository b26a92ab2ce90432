/*
 * Settings screen with back, change-password and logout actions. onPrepare sets up the status bar,
 * and onClick picks the action from the clicked view's id. Logout clears the login flag, removes
 * all activities known to ActivityManager, opens the login screen and finishes this one.
 */
package com.fenrinix.autorescue.driver.mine;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.annotation.OnClick;
import com.android.annotation.ViewInject;
import com.android.app.manager.ActivityManager;
import com.fenrinix.autorescue.driver.LoginAty;
import com.fenrinix.autorescue.driver.R;
import com.fenrinix.autorescue.driver.base.BaseAty;
import com.fenrinix.autorescue.driver.utils.StatusBarUtil;

public class MineAmendAty extends BaseAty {

    @Override
    protected void onPrepare() {
        super.onPrepare();
        // First asks for dark status-bar text on a translucent bar, with a half-transparent
        // fallback colour. The calls after that turn off fitting system windows, set the orange
        // colour and switch the dark theme off.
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
        return R.layout.aty_mine_amend_set;
    }

    @ViewInject(R.id.ic_back)
    private ImageView ic_back;
    @ViewInject(R.id.tv_amendpwd)
    private TextView tv_amendpwd;
    @ViewInject(R.id.bt_exit)
    private Button bt_exit;
    @OnClick({R.id.ic_back, R.id.tv_amendpwd, R.id.bt_exit})
    private void onClick(View v) {
        switch (v.getId()) {
            case R.id.ic_back:
                this.finish();
                break;
            case R.id.tv_amendpwd:
                startActivity(MineAmendSetAty.class, null);
                break;
            case R.id.bt_exit:
                // The login flag is cleared before the activity stack is emptied, so the login
                // screen opens with the user already logged out.
                setLogin(false);
                ActivityManager.getInstance().removeAllActivity();
                startActivity(LoginAty.class,null);
                this.finish();
                break;
        }

    }
}
