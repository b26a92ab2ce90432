/*
 * Signs a user in, either with a mobile number and password through User.login or through a
 * third-party login started with WXPay, whose result arrives through the callback registered on
 * WXEntryActivity. Password login reports back to onHttpSucceed, which saves the parsed user map,
 * marks the session logged in, and then either offers to link the third-party account or opens
 * MainAty. Third-party login posts the returned openid; a 202 reply opens a dialog that binds a
 * phone number with a verification code, and the login fields are then prefilled with the returned
 * password. The fields mobile, pwd, uid and userInfo carry values between these callbacks, so
 * later steps read what earlier ones stored.
 */
package com.fenrinix.autorescue.driver;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.android.annotation.OnClick;
import com.android.annotation.ViewInject;
import com.android.json.JsonParser;
import com.android.net.HttpResponse;
import com.android.net.OnHttpListener;
import com.fenrinix.autorescue.driver.api.User;
import com.fenrinix.autorescue.driver.base.BaseAty;
import com.fenrinix.autorescue.driver.utils.CountDownButton;
import com.fenrinix.autorescue.driver.utils.HttpUtils;
import com.fenrinix.autorescue.driver.wxapi.WXEntryActivity;
import com.fenrinix.autorescue.driver.wxutils.UserInfo;
import com.fenrinix.autorescue.driver.wxutils.WXPay;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passed as the HTTP listener to User.login, so password-login replies arrive in the overridden
 * onHttpSucceed below.
 */
public class LoginAty extends BaseAty {

    @ViewInject(R.id.et_mobile)
    private EditText et_mobile;
    @ViewInject(R.id.et_pwd)
    private EditText et_pwd;
    @ViewInject(R.id.tv_forget)
    private TextView tv_forget;
    @ViewInject(R.id.bt_login)
    private Button bt_login;

    /**
     * Created in onPrepare only when no session exists; the login button and sendYan both call it,
     * so they depend on that setup.
     */
    private User user;
    /**
     * Set from the id of a successful password login and sent later by bangWeiChat when linking
     * the third-party account.
     */
    private String uid;

    @Override
    protected int setContentLayoutById() {
        return R.layout.aty_login;
    }

    @Override
    protected void onPrepare() {
        super.onPrepare();
        // Checked first so a stored session skips the form; the return keeps listeners from being
        // wired on an activity that is finishing.
        if (this.isLogin()) {
            // 如果已经登录，就直接跳转到MainAty
            this.startActivity(new Intent(this, MainAty.class));
            this.finish();
            return;
        }
        this.user = new User();
        // getImei reads the device id, which needs this permission. The request is asynchronous,
        // so a login can run before it is granted; getImei then catches the SecurityException.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 1234);

        }

        // Prefills the form from stored user info, which onHttpSucceed saves together with the
        // mobile and pwd typed at login.
        this.et_mobile.setText(this.getUserInfo().get("mobile"));
        this.et_pwd.setText(this.getUserInfo().get("pwd"));

        this.bt_login.setOnClickListener(view -> {
            // Kept in fields rather than locals because onHttpSucceed and the third-party handler
            // read mobile and pwd later when building the saved user map.
            this.mobile = this.et_mobile.getText().toString();
            if (this.mobile.isEmpty()) {
                this.showToast("手机号不能为空");
                return;
            }

            this.pwd = this.et_pwd.getText().toString();
            if (this.pwd.isEmpty()) {
                this.showToast("密码不能为空");
                return;
            }

            String did = getImei(this);
            // The reply comes back to onHttpSucceed because this activity is the listener; that
            // method also closes the load dialog opened next.
            this.user.login(this.mobile.trim(), this.pwd.trim(), "2", did, this);
            this.showLoadDialog("登录中");

        });
        imageLogin.setOnClickListener(view -> {
            this.showLoadDialog("登录中");
            // Starts the third-party login, then registers the callback WXEntryActivity calls with
            // the result. Only resultCode 0 continues; any other value just closes the loading
            // dialog.
            new WXPay(this).weixinLogin();
            WXEntryActivity.setOnBackText((resultCode, userInfo) -> {
                if (resultCode==0){
                    // Kept so that bangPhone can send the same openid and nickname if the server
                    // answers 202.
                    this.userInfo=userInfo;
                    JSONObject json=new JSONObject();
                    String did = getImei(this);
                    try {
                        json.put("tel_unique",userInfo.getOpenid());
                        json.put("did",did);
                        json.put("type",2);
                        String token= getUserInfo().get("token");
                        // The what value 666 passed here is checked in handleMessage, so other
                        // messages are ignored. The main looper makes the toasts, dialogs and
                        // activity starts run on the UI thread.
                        HttpUtils.getInstance().postJsonWithHeader("https://api.example/App/Public/three", json.toString(), 666,token, new Handler(Looper.getMainLooper()){
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                                if (msg.what==666){
                                    dissDialog();
                                    try {
                                        JSONObject object =new JSONObject(msg.obj.toString());
                                        int code=object.optInt("code");
                                        if (code==200){
                                            String data=object.optString("data");
                                            Map<String,String> map=JsonParser.parseJSONObject(data);
                                            // Copies id to uid so the stored map uses the same key
                                            // as the password login path.
                                            map.put("uid",map.get("id"));
                                            // Prefers a mobile typed earlier on this screen. For
                                            // example, if nothing was typed, mobile is null and
                                            // the server's mobile is saved instead; pwd is saved
                                            // as it stands, possibly null.
                                            if (mobile==null||mobile.equals("")){
                                                mobile=map.get("mobile");
                                            }
                                            map.put("mobile",mobile);
                                            map.put("pwd",pwd);
                                            setUserInfo(map);
                                            setLogin(true);
                                            showToast("微信三方登陆成功");
                                            startActivity(MainAty.class,null);
                                            finish();
                                        }else if (code==202){
                                           showBangPhone();
                                        }else {
                                            showToast(object.optString("msg"));
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    dissDialog();
                }
            });
        });
    }

    @ViewInject(R.id.imageLogin)
    ImageView imageLogin;
    Dialog bangPhoneDialog;
    UserInfo userInfo;
    /**
     * Builds a non-cancelable dialog for binding a phone. The send button requests a code through
     * sendYan and the positive button calls bangPhone. The dialog is kept in bangPhoneDialog so
     * the response handlers can dismiss it.
     */
    final void showBangPhone() {
        View layout = getLayoutInflater().inflate(R.layout.bang_phone_number_layout, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        EditText editTextPhone = layout.findViewById(R.id.editTextPhone);
        EditText editTextYan = layout.findViewById(R.id.editTextYan);
        CountDownButton buttonSend = layout.findViewById(R.id.buttonSend);
        builder.setCancelable(false);
        builder.setView(layout);
        buttonSend.setOnClickListener(view -> {
            String phone = editTextPhone.getText().toString();
            if (!phone.equals("")) {
                // Starts the countdown and the request only for a non-empty number; an empty one
                // shows a toast instead.
                buttonSend.start();
                sendYan(phone);
            } else
                showToast("请输入电话号码");
        });
        // 手动设置按钮
        builder.setPositiveButton("绑定", (dialog, which) -> {
            String ph = editTextPhone.getText().toString();
            String yan =editTextYan.getText().toString();
            if (ph.equals("")){
                showToast("请输入手机号码");
            }else if (yan.equals("")){
                showToast("请输入验证码");
            }else {
                bangPhone(ph,yan);
            }

        }).setNegativeButton("取消", (dialog, which) -> {
        });
        // 显示提示框
        this.bangPhoneDialog = builder.create();
        this.bangPhoneDialog.show();
    }
    /**
     * Requests a verification code for the phone. A 200 reply confirms the send. A 201 reply shows
     * the server message with a prompt to log in and closes the binding dialog. Other codes and
     * failures show nothing.
     */
    private void sendYan(String phone){
        this.user.bangPhoneYzm(phone,"2", new OnHttpListener() {
            @Override
            public void onHttpSucceed(HttpResponse response) {
                String str=response.body();
                try {
                    JSONObject object=new JSONObject(str);
                    int code=object.optInt("code");
                    if (code==200){
                        showToast("验证码发送成功，请注意查收");
                    }else if (code==201){
                        String msg=object.optString("msg");
                        showToast(msg+"，请登录");
                        bangPhoneDialog.dismiss();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onHttpFailure(HttpResponse response) {

            }
        });
    }

    String mobile;
    String pwd;
    /**
     * Sends the openid and nickname from the userInfo saved in the third-party callback, together
     * with the entered phone and code, so it relies on that callback having succeeded first. The
     * phone is stored in editPhone for showGetPwd to prefill.
     */
    private void bangPhone(String phone,String yan) {
        editPhone=phone;
        JSONObject jsonObject=new JSONObject();
        try {
            jsonObject.put("tel_unique",userInfo.getOpenid());
            jsonObject.put("mobile",phone);
            jsonObject.put("yzm",yan);
            jsonObject.put("nickname",userInfo.getNickname());
            jsonObject.put("did",getImei(this));
            jsonObject.put("type",2);
            HttpUtils.getInstance().postJson("https://api.example/App/Public/bangMobile", jsonObject.toString(),4444, new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    String json=msg.obj.toString();
                    // Only a 200 reply is handled: it closes the binding dialog and shows the
                    // password prompt. Other codes leave the screen unchanged.
                    if (msg.what==4444){
                        try {
                            JSONObject reply =new JSONObject(json);
                            int code=reply.optInt("code");
                            if (code==200){
                                bangPhoneDialog.dismiss();
                                showGetPwd("123456");
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }



                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    String editPhone;
    /**
     * Shows the given password. On confirm it fills the form with editPhone and that password, so
     * the user finishes with the normal login button.
     */
    private void showGetPwd(String initialPwd) {
        new AlertDialog.Builder(this).setMessage("您的初始化密码为:"+initialPwd+",请登录！")
                .setPositiveButton("确认", (dialog, which) -> {
                    et_mobile.setText(editPhone);
                    et_pwd.setText(initialPwd);
                    dialog.dismiss();

                }).setNegativeButton("取消", (dialog, which) -> {

        }).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1234: //权限申请
                int grantResult = grantResults.length > 0 ? grantResults[0] : PackageManager.PERMISSION_DENIED;
                break;
        }
    }

    /**
     * Wired through the OnClick annotation rather than a listener set in onPrepare; tapping
     * tv_forget opens ForgetPwdAty.
     */
    @OnClick({R.id.tv_forget})
    private void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_forget:
                this.startActivity(ForgetPwdAty.class, null);
                break;
        }
    }


    /**
     * Reads the device id from the telephony service obtained from the activity itself. If the
     * permission is missing, the SecurityException is caught and the initial value is returned.
     */
    @SuppressLint("MissingPermission")
    public String getImei(Context context) {
        String did = "";
        TelephonyManager tm = (TelephonyManager) this.getSystemService(this.TELEPHONY_SERVICE);
        try {
            did = tm.getDeviceId();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        Log.i("result", "手机唯一表示-------" + did);
        return did;
    }

    /**
     * Handles the reply to the password login. On code 200 it parses data, adds uid, mobile and
     * pwd from this activity's fields, and saves the map before marking the session logged in. Any
     * other code, including a missing one, shows the server's msg.
     */
    @Override
    public void onHttpSucceed(HttpResponse response) {
        super.onHttpSucceed(response);
        Map<String, String> mapResult = JsonParser.parseJSONObject(response.body());
        Log.i("result", "result-------" + response.body());
        String code = mapResult.get("code");
        String msg = mapResult.get("msg");
        this.dissDialog();
        if (code != null && code.equals("200")) {
            String data = mapResult.get("data");
            Map<String, String> mapData = JsonParser.parseJSONObject(data);
            // Kept in a field because bangWeiChat sends it after the user chooses to link an
            // account.
            this.uid = mapData.get("id");
            String icon = mapData.get("icon");
            String nickname = mapData.get("nickname");
            mapData.put("uid", this.uid);
            mapData.put("mobile", this.mobile);
            mapData.put("icon", icon);
            mapData.put("nickname", nickname);
            mapData.put("pwd", this.pwd);
            this.setUserInfo(mapData);
            this.setLogin(true);

            // A bang of 0 offers to link the third-party account, while any other value goes
            // straight to MainAty. The session is already saved at this point, so either choice
            // leaves the user logged in.
            if (mapData.get("bang").equals("0")) {
                this.tiBangWeiChat();
            } else {
                this.startActivity(MainAty.class, null);
                this.finish();
            }
        } else {
            this.showToast(msg);
        }
    }

    /**
     * Cancel opens MainAty at once; bind opens it only after the linking request returns 200.
     */
    private void tiBangWeiChat() {
        new AlertDialog.Builder(this).setMessage("是否去绑定微信？？").setPositiveButton("绑定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                bangWeiChat();
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(MainAty.class, null);
                finish();
            }
        }).show();
    }

    /**
     * Runs the third-party login again, then posts its openid along with the uid from the password
     * login and the stored token. A resultCode other than 0, or a non-200 reply, leaves the user
     * on this screen.
     */
    private void bangWeiChat() {
        new WXPay(this).weixinLogin();
        WXEntryActivity.setOnBackText(new WXEntryActivity.OnBackText() {
            @Override
            public void get(int resultCode, UserInfo userInfo) {
                if (resultCode == 0) {
                    JSONObject json = new JSONObject();
                    // Also records the openid under the key openid in the map returned by
                    // getUserInfo.
                    getUserInfo().put("openid", userInfo.getOpenid());
                    try {
                        json.put("openid", userInfo.getOpenid());
                        json.put("uid", uid);
                        json.put("type", "2");
                        String token = getUserInfo().get("token");
                        Log.i("result", "json--------" + json.toString());

                        // Uses the same what value 666 as the third-party login request; each
                        // request gets its own Handler, so the two do not share replies.
                        HttpUtils.getInstance().postJsonWithHeader("https://api.example/App/Public/verify_bang", json.toString(), 666, token, new Handler(Looper.getMainLooper()) {
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                                if (msg.what == 666) {
                                    try {
                                        JSONObject object = new JSONObject(msg.obj.toString());
                                        int code = object.optInt("code");
                                        if (code == 200) {
                                            showToast("绑定微信成功");
                                            startActivity(MainAty.class, null);
                                            finish();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        });
    }
}
