/*
 * Activity extending BaseActivity whose only member returns 0 as its content layout id.
 */
package com.fenrinix.autorescue.driver.mine;

import com.android.app.page.BaseActivity;

//修改密码
public class UpdatePwdActivity extends BaseActivity {

    @Override
    protected int setContentLayoutById() {
        return 0;
    }
}
