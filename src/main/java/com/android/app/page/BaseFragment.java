/*
 * Base for the app's fragments, mirroring BaseActivity. onCreateView inflates the subclass layout,
 * and onViewCreated injects annotated views and then calls onPrepare. User info goes through
 * BaseActivity's shared cache. The loading dialog is borrowed from the host when the host is a
 * BaseActivity, and HTTP callbacks dismiss it.
 */
package com.android.app.page;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.annotation.ViewUtils;
import com.android.app.BaseApplication;
import com.android.net.HttpResponse;
import com.android.net.OnHttpListener;

import java.util.Map;

public abstract class BaseFragment extends Fragment implements OnHttpListener {

    protected abstract int setContentLayoutById();

    protected void onPrepare() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layout = setContentLayoutById();
        // A layout of 0 yields no view, so onViewCreated is not called and neither injection nor
        // onPrepare runs.
        return layout == 0 ? null : inflater.inflate(layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewUtils.inject(this, view);
        onPrepare();
    }

    private Context storeContext() {
        Context context = getContext();
        // Falls back to the application when the fragment is detached, so user info can still be
        // read and written after it leaves its activity.
        return context != null ? context : BaseApplication.app;
    }

    public Map<String, String> getUserInfo() {
        return BaseActivity.userInfo(storeContext());
    }

    public void setUserInfo(Map<String, String> info) {
        BaseActivity.saveUserInfo(storeContext(), info);
    }

    public void showToast(String text) {
        // A detached fragment drops the toast instead of failing on a null context.
        if (getContext() != null) Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
    }

    public void showLoadDialog() {
        // Without a BaseActivity host there is no dialog, and the call does nothing.
        if (getActivity() instanceof BaseActivity) ((BaseActivity) getActivity()).showLoadDialog();
    }

    public void dissDialog() {
        if (getActivity() instanceof BaseActivity) ((BaseActivity) getActivity()).dissDialog();
    }

    public void startActivity(Class<?> cls, Bundle bundle) {
        Intent intent = new Intent(getContext(), cls);
        if (bundle != null) intent.putExtras(bundle);
        startActivity(intent);
    }

    public void onHttpRequest() {
    }

    @Override
    public void onHttpSucceed(HttpResponse response) {
        dissDialog();
    }

    @Override
    public void onHttpFailure(HttpResponse response) {
        dissDialog();
    }
}
