/*
 * Base for the app's screens. onCreate registers the activity with ActivityManager, sets the
 * layout named by the subclass and injects annotated views; onPrepare then runs from onPostCreate.
 * The class also keeps a login flag and a user-info map in DataStorage, and a reusable loading
 * dialog that HTTP callbacks dismiss. It offers helpers for starting activities and swapping a
 * fragment into the subclass's container. Its runtime-permission check reports through overridable
 * success and failure hooks.
 */
package com.android.app.page;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.annotation.ViewUtils;
import com.android.app.manager.ActivityManager;
import com.android.json.JsonParser;
import com.android.net.HttpResponse;
import com.android.net.OnHttpListener;
import com.android.utils.DataStorage;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public abstract class BaseActivity extends AppCompatActivity implements OnHttpListener {
    /**
     * Separates this class's permission requests from others in onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 0x7a11;
    private static final String USER_INFO = "UserInfo";
    private static final String LOGIN = "IsLogin";

    /**
     * The cached user info and the application context it was loaded from; both are shared with
     * BaseFragment and guarded by the class lock in userInfo and saveUserInfo.
     */
    private static Context userInfoOwner;
    private static Map<String, String> userInfo;

    /**
     * Created on the first showLoadDialog and reused afterwards.
     */
    private ProgressDialog loadDialog;

    /**
     * Returning 0 skips setContentView.
     */
    protected abstract int setContentLayoutById();

    /**
     * Id of the view that addFragment replaces into; the default 0 names no view, so subclasses
     * that call addFragment override it.
     */
    protected int setFragmentContainerViewById() {
        return 0;
    }

    protected void onPrepare() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityManager.getInstance().addActivity(this);
        int layout = setContentLayoutById();
        if (layout != 0) setContentView(layout);
        // Injection searches the whole decor view, so it runs after setContentView to find the
        // layout's ids.
        ViewUtils.inject(this, getWindow().getDecorView());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate and onStart, when the injected views exist and the layout is
        // attached.
        onPrepare();
    }

    @Override
    protected void onDestroy() {
        // Closes a showing dialog before the window goes away.
        dissDialog();
        ActivityManager.getInstance().removeActivity(this);
        super.onDestroy();
    }

    /** The user info shared by every activity and fragment, loaded once per application. */
    static synchronized Map<String, String> userInfo(Context context) {
        Context owner = context.getApplicationContext();
        // Reloads when nothing is cached or a different application context asks, so the cache
        // matches the store it came from. Callers get the shared map itself: a put on it changes
        // the cache for everyone until saveUserInfo persists it.
        if (userInfo == null || userInfoOwner != owner) {
            userInfoOwner = owner;
            userInfo = JsonParser.parseJSONObject(DataStorage.getInstance(owner).getString(USER_INFO, "{}"));
        }
        return userInfo;
    }

    static synchronized void saveUserInfo(Context context, Map<String, String> info) {
        userInfoOwner = context.getApplicationContext();
        // The cache keeps a copy of info, with null becoming an empty map; null values are removed
        // only from the copy that is written as JSON.
        userInfo = info == null ? new HashMap<>() : new HashMap<>(info);
        Map<String, String> saved = new HashMap<>(userInfo);
        saved.values().removeIf(Objects::isNull);
        DataStorage.getInstance(userInfoOwner).setString(USER_INFO, new JSONObject(saved).toString());
    }

    public Map<String, String> getUserInfo() {
        return userInfo(this);
    }

    public void setUserInfo(Map<String, String> info) {
        saveUserInfo(this, info);
    }

    public boolean isLogin() {
        // The flag is stored as "1" or "0"; anything else, including an absent key, reads as
        // logged out.
        return "1".equals(DataStorage.getInstance(this).getString(LOGIN, "0"));
    }

    public void setLogin(boolean login) {
        DataStorage.getInstance(this).setString(LOGIN, login ? "1" : "0");
    }

    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public void showLoadDialog() {
        showLoadDialog("加载中...");
    }

    public void showLoadDialog(String text) {
        if (loadDialog == null) {
            loadDialog = new ProgressDialog(this);
            // A touch outside the dialog does not dismiss it.
            loadDialog.setCanceledOnTouchOutside(false);
        }
        loadDialog.setMessage(text);
        // Calling again while the dialog is showing only updates its message.
        if (!loadDialog.isShowing()) loadDialog.show();
    }

    public void dissDialog() {
        if (loadDialog != null && loadDialog.isShowing()) loadDialog.dismiss();
    }

    public void startActivity(Class<?> cls, Bundle bundle) {
        startActivity(intent(cls, bundle));
    }

    public void startActivityForResult(Class<?> cls, Bundle bundle, int requestCode) {
        startActivityForResult(intent(cls, bundle), requestCode);
    }

    private Intent intent(Class<?> cls, Bundle bundle) {
        Intent intent = new Intent(this, cls);
        if (bundle != null) intent.putExtras(bundle);
        return intent;
    }

    /** Replaces the content of the fragment container with a new instance of cls. */
    public void addFragment(Class<? extends Fragment> cls, Bundle bundle) {
        // Goes through the fragment factory so a factory set on the manager is used; with the
        // default factory, cls needs a no-argument constructor.
        Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), cls.getName());
        if (bundle != null) fragment.setArguments(bundle);
        // commitAllowingStateLoss lets the swap happen even after state was saved, but then the
        // swap may be lost on restore.
        getSupportFragmentManager().beginTransaction().replace(setFragmentContainerViewById(), fragment).commitAllowingStateLoss();
    }

    public void checkRunTimePermissions(String[] permissions) {
        for (String permission : permissions) {
            // The first permission not yet granted triggers one request for the whole array; the
            // answer arrives in onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, permissions, PERMISSIONS_REQUEST_CODE);
                return;
            }
        }
        // When every permission is already granted, success is reported at once with a zero-filled
        // array, and 0 equals PERMISSION_GRANTED for each entry.
        int[] grantResults = new int[permissions.length];
        onRequestPermissionsSucceed(PERMISSIONS_REQUEST_CODE, permissions, grantResults);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSIONS_REQUEST_CODE) return;
        // An empty result counts as failure; otherwise a single denial fails the whole request, so
        // results [0, -1] give false.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) granted &= result == PackageManager.PERMISSION_GRANTED;
        if (granted) {
            onRequestPermissionsSucceed(requestCode, permissions, grantResults);
        } else {
            onRequestPermissionsFailed(requestCode, permissions, grantResults);
        }
    }

    public void onRequestPermissionsSucceed(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onRequestPermissionsFailed(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onHttpRequest() {
    }

    @Override
    public void onHttpSucceed(HttpResponse response) {
        // Each reply closes the loading dialog; subclasses call super to keep this.
        dissDialog();
    }

    @Override
    public void onHttpFailure(HttpResponse response) {
        dissDialog();
    }

    public void onImageSelectSucceed(Uri uri) {
    }

    public void onImageSelectFailed(String message) {
    }
}
