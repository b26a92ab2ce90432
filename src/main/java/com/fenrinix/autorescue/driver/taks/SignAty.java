/*
 * Lets the user draw a signature on a pad and hands the path of the saved PNG back to the activity
 * that started this page. onPrepare sets the pad's background, stroke width and pen colour, and
 * wires the clear link to reset them. The save button writes the pad to a file named by the
 * current time, but only after the pad has been touched. The back arrow closes the page without
 * setting a result.
 */
package com.fenrinix.autorescue.driver.taks;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.annotation.OnClick;
import com.android.annotation.ViewInject;
import com.android.io.IOUtils;
import com.android.utils.DateUtils;
import com.fenrinix.autorescue.driver.R;
import com.fenrinix.autorescue.driver.base.BaseAty;
import com.fenrinix.autorescue.driver.utils.LinePathView;

import java.io.File;
import java.io.IOException;

/**
 * 签名页面
 */
public class SignAty extends BaseAty {
    @ViewInject(R.id.iv_lineback)
    private ImageView iv_lineback;
    @ViewInject(R.id.lp_view)
    private LinePathView lp_view;
    @ViewInject(R.id.btn_save)
    private Button btn_save;
    @ViewInject(R.id.tv_Clear)
    private TextView tv_Clear;

    @Override
    protected void onPrepare() {
        super.onPrepare();
        lp_view.setBackColor(Color.WHITE);
        lp_view.setPaintWidth(20);
        lp_view.setPenColor(Color.BLACK);
        // Clears the pad and then sets the same back colour, width and pen colour as above. Keep
        // these three values matching those above.
         tv_Clear.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 lp_view.clear();
                 lp_view.setBackColor(Color.WHITE);
                 lp_view.setPaintWidth(20);
                 lp_view.setPenColor(Color.BLACK);
             }
         });
    }
    @OnClick({
            R.id.btn_save,
            R.id.iv_lineback
    })
    private void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_lineback: {
                // Closing here never calls setResult, so the caller gets RESULT_CANCELED and no
                // path.
                finish();
                break;
            }
            case R.id.btn_save:{
                // An untouched pad creates no file: a toast asks for a signature and the page
                // stays open.
                if (lp_view.getTouched()) {
                    // The name carries the time down to the second, so two saves within the same
                    // second get the same file name.
                    File file = IOUtils.createFile("Sign", DateUtils.now("yyyy_MM_dd_HH_mm_ss") + ".png");
                    try {
                        lp_view.save(file.getAbsolutePath(), true, 10);
                        Intent intent=new Intent();
                        intent.putExtra("path",file.getAbsolutePath());
                        // The caller reads the saved image path from the "path" extra. If saving
                        // throws, no result is set, a toast says so and the page stays open.
                        setResult(RESULT_OK,intent);
                        finish();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(this,"签名保存失败",Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this,"您没有签名~",Toast.LENGTH_SHORT).show();
                }
                break;
            }

        }
    }
    @Override
    protected int setContentLayoutById() {
        // The layout must hold every view injected above, because the fields are bound by id.
        return R.layout.dialog_line_path;
    }
}
