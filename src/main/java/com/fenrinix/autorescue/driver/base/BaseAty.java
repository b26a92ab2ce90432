/*
 * Gives every screen a TakePhoto helper, created in onCreate, and forwards activity results to it.
 * Camera and gallery results therefore come back through takeSuccess, takeFail or takeCancel.
 * Subclasses override takeSuccess to use the picture, and a failure shows the library's message as
 * a toast.
 */
package com.fenrinix.autorescue.driver.base;

import android.content.Intent;
import android.os.Bundle;

import com.android.app.page.BaseActivity;

import org.devio.takephoto.app.TakePhoto;
import org.devio.takephoto.app.TakePhotoImpl;
import org.devio.takephoto.model.TResult;

/**
 * Base of the app's screens: a BaseActivity that also takes photos through {@link #takePhoto}.
 */
public abstract class BaseAty extends BaseActivity implements TakePhoto.TakeResultListener {
    protected TakePhoto takePhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        takePhoto = new TakePhotoImpl(this, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forward the helper never sees the result of the intent it launched, so
        // takeSuccess would never fire.
        takePhoto.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void takeSuccess(TResult result) {
    }

    @Override
    public void takeFail(TResult result, String msg) {
        showToast(msg);
    }

    @Override
    public void takeCancel() {
    }
}
