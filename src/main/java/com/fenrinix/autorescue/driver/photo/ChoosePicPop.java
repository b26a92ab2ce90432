/*
 * Builds the popup's three rows in code and sends each tap through choose, which calls the
 * matching listener method. The dismiss listener turns any close without a choice into a cancel.
 * The chosen flag makes sure at most one callback fires per close.
 */
package com.fenrinix.autorescue.driver.photo;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Bottom popup with 拍照 / 相册 / 取消. Closing it by the back key or a touch outside counts as 取消,
 * so the caller's onCancel always restores what it dimmed.
 */
public class ChoosePicPop extends PopupWindow {
    private OnCheckListener onCheckListener;
    /**
     * Set by every choice, so a later dismissal does not send an extra onCancel.
     */
    private boolean chosen;

    public ChoosePicPop(Activity activity) {
        super(activity);
        float dp = activity.getResources().getDisplayMetrics().density;
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.parseColor("#EEEEEE"));
        String[] names = {"拍照", "相册", "取消"};
        for (int i = 0; i < names.length; i++) {
            final int which = i;
            TextView button = new TextView(activity);
            button.setText(names[i]);
            button.setTextSize(16);
            button.setTextColor(Color.parseColor("#333333"));
            button.setGravity(Gravity.CENTER);
            button.setBackgroundColor(Color.WHITE);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (50 * dp));
            // No gap above 拍照, 1 dp above 相册 and 8 dp above 取消. The grey panel shows through these
            // gaps as a thin divider and a wider band. For example, at density 3 the gaps are 3 px
            // and 24 px.
            lp.topMargin = i == 0 ? 0 : (int) (i == 2 ? 8 * dp : dp);
            button.setOnClickListener(v -> choose(which));
            panel.addView(button, lp);
        }
        setContentView(panel);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // With a background set, focusable and outside-touchable make the back key and touches
        // outside close the popup, and that close then goes through the dismiss listener.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setFocusable(true);
        setOutsideTouchable(true);
        setOnDismissListener(() -> {
            if (!chosen) choose(2);
        });
    }

    /**
     * Index 0 maps to onCamera, 1 to onPhoto and any other index to onCancel. The flag is set even
     * when no listener is attached. Tapping a row does not close the popup by itself.
     */
    private void choose(int which) {
        chosen = true;
        if (onCheckListener == null) return;
        if (which == 0) onCheckListener.onCamera();
        else if (which == 1) onCheckListener.onPhoto();
        else onCheckListener.onCancel();
    }

    public void show(View parent) {
        // Anchors the popup to the bottom of the parent's window with no offset.
        showAtLocation(parent, Gravity.BOTTOM, 0, 0);
    }

    public void setOnCheckListener(OnCheckListener onCheckListener) {
        this.onCheckListener = onCheckListener;
    }

    public interface OnCheckListener {
        void onCamera();

        void onPhoto();

        void onCancel();
    }
}
