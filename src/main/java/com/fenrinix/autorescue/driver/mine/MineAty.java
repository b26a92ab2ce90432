/*
 * Shows the signed-in driver's profile and lets them edit it, change the avatar, and bind or
 * unbind WeChat. onPrepare reads the uid from the locally stored user info, fetches the profile
 * with its own listener, and fills the views. Choosing a gender in the dialog only changes
 * sexCode. An avatar from the camera or gallery is uploaded through Order with this activity as
 * the listener, and onHttpSucceed stores the returned id. The save button then sends that id,
 * sexCode and the typed name to User.editUser; when the reply succeeds, the local user info is
 * updated and the screen closes.
 */
package com.fenrinix.autorescue.driver.mine;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.annotation.OnClick;
import com.android.annotation.ViewInject;
import com.android.app.manager.ActivityManager;
import com.android.json.JsonParser;
import com.android.net.HttpResponse;
import com.android.net.OkHttp;
import com.android.net.OnHttpListener;
import com.android.net.RequestParams;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.fenrinix.autorescue.driver.ForgetPwdAty;
import com.fenrinix.autorescue.driver.LoginAty;
import com.fenrinix.autorescue.driver.MainAty;
import com.fenrinix.autorescue.driver.R;
import com.fenrinix.autorescue.driver.api.Order;
import com.fenrinix.autorescue.driver.api.User;
import com.fenrinix.autorescue.driver.base.BaseAty;
import com.fenrinix.autorescue.driver.photo.ChoosePicPop;
import com.fenrinix.autorescue.driver.photo.PictureSelectorActivity;
import com.fenrinix.autorescue.driver.utils.FileUtils;
import com.fenrinix.autorescue.driver.utils.HttpUtils;
import com.fenrinix.autorescue.driver.utils.StatusBarUtil;
import com.fenrinix.autorescue.driver.wxapi.WXEntryActivity;
import com.fenrinix.autorescue.driver.wxutils.WXPay;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MineAty extends BaseAty {
    @ViewInject(R.id.tv_amend)
    private TextView tv_amend;
    @ViewInject(R.id.iv_back)
    private ImageView iv_back;
    @ViewInject(R.id.iv_head)
    private ImageView iv_head;
    @ViewInject(R.id.ll_head)
    private LinearLayout ll_head;
    @ViewInject(R.id.sex)
    private LinearLayout sex;
    @ViewInject(R.id.xb)
    private TextView xb;
    @ViewInject(R.id.user_name)
    private EditText user_name;
    @ViewInject(R.id.text_phone)
    private TextView text_phone;
    @ViewInject(R.id.text_company)
    private TextView text_company;
    @ViewInject(R.id.text_type)
    private TextView text_type;
    /**
     * Uploads avatar files; because this activity is passed as the listener, upload replies come
     * back to onHttpSucceed.
     */
    private Order order;
    private String picId;
    /**
     * "1" is shown as male and "2" as female. The value is replaced by the server's value in
     * showUserInfo and by the gender dialog, and it is sent and stored when the profile is saved.
     */
    private String sexCode = "1";
    private User user;
    /**
     * Server path of the last avatar uploaded on this screen. An empty value means no new upload,
     * so a successful save leaves the stored icon unchanged.
     */
    private String icon = "";
    @ViewInject(R.id.tvBangWeiChatTi)
    TextView tvBangWeiChatTi;
    @ViewInject(R.id.bt_exit)
    private Button bt_exit;
    @ViewInject(R.id.bangWeiChatLinear)
    LinearLayout bangWeiChatLinear;
    @ViewInject(R.id.updatePwdLinear)
    LinearLayout updatePwdLinear;
    String weiXinOpenId;
    /**
     * Only "0" counts as unbound; null or any other value is treated as bound, so a click goes to
     * unbinding.
     */
    String weiChatCode;

    @Override
    protected void onPrepare() {
        super.onPrepare();
        final Activity activity = this;
        StatusBarUtil.setRootViewFitsSystemWindows(this, true);
        StatusBarUtil.setTranslucentStatus(this);
        if (!StatusBarUtil.setStatusBarDarkTheme(this, true)) {
            StatusBarUtil.setStatusBarColor(this, 0x55000000);
        }
        // These later calls override the setup above: the root view stops fitting system windows,
        // the bar takes the orange colour, and dark status icons are turned off.
        StatusBarUtil.setRootViewFitsSystemWindows(this, false);
        StatusBarUtil.setStatusBarColor(this, getResources().getColor(R.color.orange));
        StatusBarUtil.setStatusBarDarkTheme(this, false);
        order = new Order();
        user = new User();

        //获取用户信息
        Map<String, String> map = getUserInfo();
        // Taken from the locally stored user info; the same uid keys the profile fetch, the save
        // and both WeChat requests.
        String uid = map.get("uid");
        getUserInfoFromNet(uid);

        // Logout clears the login flag and closes every activity tracked by ActivityManager. It
        // then opens the login screen and finishes this one.
        bt_exit.setOnClickListener(v -> {
            setLogin(false);
            ActivityManager.getInstance().removeAllActivity();
            startActivity(LoginAty.class, null);
            finish();
        });

        //修改密码
        updatePwdLinear.setOnClickListener(v -> {
            Intent intent = new Intent(activity, ForgetPwdAty.class);
            intent.putExtra("code", 2);
            startActivity(intent);
        });

        //绑定微信
        bangWeiChatLinear.setOnClickListener(v -> {
            // Routes the click by the cached binding flag, which showUserInfo and both WeChat
            // replies keep up to date.
            if (weiChatCode != null && weiChatCode.equals("0")) {
                bangWeiChat();
            } else {
                unbindWeiChat();
            }
        });

    }

    //获取个人信息
    private void getUserInfoFromNet(String uid) {
        RequestParams params = new RequestParams();
        params.add("uid", uid);
        // Every request made from this screen sends type "2".
        params.add("type", "2");
        OkHttp okHttp = new OkHttp();
        String url = "https://rescue.example/App/report/info";
        okHttp.post(url, params, new OnHttpListener() {
            @Override
            public void onHttpSucceed(HttpResponse response) {
                // The reply can arrive after the screen has closed; returning early avoids writing
                // to destroyed views.
                if (isDestroyed()) return;//页面已关闭
                String body = response.body();
                try {
                    JSONObject jsonObject = new JSONObject(body);
                    int code = jsonObject.optInt("code");
                    // Any other code, a JSON error, or a transport failure leaves the views as the
                    // layout drew them, with no message.
                    if (code == 200) {
                        String data = jsonObject.optString("data");
                        Log.i("result", "用户信息-------" + data);
                        // The "data" field holds the profile object, which is flattened into a
                        // string map for showUserInfo.
                        Map<String, String> map = JsonParser.parseJSONObject(data);

                        showUserInfo(map);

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

    //显示返回的用户个人信息
    private void showUserInfo(Map<String, String> map) {

        RequestOptions requestOptions = RequestOptions.circleCropTransform();
        // The server returns a relative icon path, which is appended to the host; Glide crops the
        // image to a circle.
        Glide.with(this).load("https://rescue.example" + map.get("icon")).apply(requestOptions).into(iv_head);

        String username = map.get("username");
        user_name.setText(username);
        // This overwrites the default "1", so saving without opening the gender dialog sends the
        // server's value back unchanged.
        sexCode = map.get("sex");
        if (sexCode != null) {
            switch (sexCode) {
                case "1":
                    xb.setText("男");
                    break;
                case "2":
                    xb.setText("女");
                    break;
                default:
                    xb.setText("暂未设置");
                    break;
            }
        } else {
            xb.setText("暂未设置");
        }
        text_phone.setText(map.get("mobile"));
        text_type.setText("司机");
        String company = map.get("company");
        // Both a missing key and the literal text "null" result in an empty company field.
        if (company != null && !company.equals("null")) {
            this.text_company.setText(company);
        } else {
            this.text_company.setText("");
        }
        // The binding state comes from the locally stored user info, not from the profile just
        // fetched.
        weiChatCode = getUserInfo().get("bang");
        if (weiChatCode != null && weiChatCode.equals("0")) {
            tvBangWeiChatTi.setText("去绑定微信");
        } else {
            tvBangWeiChatTi.setText("微信已绑定,去解绑");
        }

    }

    //解绑微信
    private void unbindWeiChat() {
        weiXinOpenId = getUserInfo().get("openid");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", 2);
            jsonObject.put("uid", getUserInfo().get("uid"));
            showLoadDialog();
            // The 12345 request id comes back as msg.what. The handler runs on the main looper, so
            // it can update views.
            HttpUtils.getInstance().postJson("https://rescue.example/App/Public/jcbd", jsonObject.toString(), 12345, new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (msg.what == 12345) {
                        // The load dialog is closed before parsing, so a malformed reply still
                        // closes it.
                        dissDialog();
                        try {
                            JSONObject reply = new JSONObject(msg.obj.toString());
                            int code = reply.optInt("code");
                            // On success the stored "bang" flag is saved as "0", so the next click
                            // and the next visit offer binding.
                            if (code == 200) {
                                tvBangWeiChatTi.setText("去绑定微信");
                                showToast("微信解绑成功");
                                weiChatCode = "0";
                                Map<String, String> map = getUserInfo();
                                map.put("bang", weiChatCode);
                                setUserInfo(map);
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

    //绑定微信
    private void bangWeiChat() {
        WXPay wxPay = new WXPay(this);
        // Starts the WeChat login. Its result reaches the static callback registered just below,
        // where code 0 means success and info carries the openid.
        wxPay.weixinLogin();
        //微信通知
        WXEntryActivity.setOnBackText((code, info) -> {
            // Any non-zero code is ignored without a message, and no request is sent.
            if (code == 0) {


                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("openid", info.getOpenid());
                    jsonObject.put("uid", getUserInfo().get("uid"));
                    jsonObject.put("type", "2");

                    String token = getUserInfo().get("token");
                    // This call carries the stored token as a header. The 666 id comes back as
                    // msg.what, and no load dialog is shown for it.
                    HttpUtils.getInstance().postJsonWithHeader("https://rescue.example/App/Public/verify_bang", jsonObject.toString(), 666, token, new Handler(Looper.getMainLooper()) {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            if (msg.what == 666) {
                                try {
                                    JSONObject reply = new JSONObject(msg.obj.toString());
                                    int replyCode = reply.optInt("code");
                                    // On success the flag is saved as "1", so the next click
                                    // unbinds.
                                    if (replyCode == 200) {
                                        tvBangWeiChatTi.setText("微信已绑定");
                                        showToast("微信绑定成功");
                                        weiChatCode = "1";
                                        Map<String, String> map = getUserInfo();
                                        map.put("bang", weiChatCode);
                                        setUserInfo(map);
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
        });
    }


    /**
     * The annotation binds these four views to this handler.
     */
    @OnClick({R.id.sex, R.id.iv_back, R.id.tv_amend, R.id.ll_head})
    private void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_head:
                // The reply arrives in onRequestPermissionsSucceed, which opens the picture
                // picker, or in onRequestPermissionsFailed, which shows a toast.
                checkRunTimePermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA});
                break;
            case R.id.sex:
                showDialog();
                break;
            case R.id.tv_amend:
                // This "id" is stored by onHttpSucceed after a successful avatar upload; if
                // nothing was uploaded in this session, the previously stored value is sent.
                String id = getUserInfo().get("id");
                String uid = getUserInfo().get("uid"); //用户id
                String name = user_name.getText().toString();
                showLoadDialog();
                // Passing this as the listener routes the reply to onHttpSucceed, which closes the
                // screen on success.
                user.editUser(uid, id, "2", sexCode, name, this);
                break;
            case R.id.iv_back:
                // Back opens MainAty rather than finishing this activity.
                startActivity(MainAty.class, null);
                break;
        }
    }

    /**
     * Dims the whole window while the picker popup is shown (0.6), and every popup choice restores
     * it to 1.0.
     */
    private void setAlpha(float alpha) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = alpha;
        getWindow().setAttributes(lp);
    }

    @Override
    public void onRequestPermissionsSucceed(int requestCode, String[] permission, int[] grantResult) {
        super.onRequestPermissionsSucceed(requestCode, permission, grantResult);
        ChoosePicPop pop = new ChoosePicPop(this);
        pop.show(iv_head);
        setAlpha(0.6f);
        pop.setOnCheckListener(new ChoosePicPop.OnCheckListener() {
            @Override
            public void onCamera() {
                // FileUtils creates the capture intent, and onActivityResult later reads the photo
                // back through FileUtils.getImageFile, so both steps depend on FileUtils keeping
                // the same file.
                Intent intent = FileUtils.requestCamera(MineAty.this);
                startActivityForResult(intent, 7777);
                setAlpha(1.0f);
                pop.dismiss();
            }

            @Override
            public void onPhoto() {
                Intent intent = new Intent(MineAty.this, PictureSelectorActivity.class);
                startActivityForResult(intent, 8888);
                setAlpha(1.0f);
                pop.dismiss();
            }

            @Override
            public void onCancel() {
                setAlpha(1.0f);
                pop.dismiss();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 7777 marks the camera request and 8888 the gallery request, as set in onCamera and
        // onPhoto; cancelled results are ignored.
        if (requestCode == 7777 && resultCode == RESULT_OK) {
            //照片获取成功
            File imageFile = FileUtils.getImageFile();
            // The upload starts while the local file is shown at once as the new avatar, without
            // waiting for the server.
            order.uploads(imageFile, this);
            RequestOptions requestOptions = RequestOptions.circleCropTransform();
            Glide.with(this).load(imageFile.getAbsolutePath()).apply(requestOptions).into(iv_head);
        } else if (requestCode == 8888 && resultCode == RESULT_OK) {
            // The gallery returns a list of Uris under this key; an empty or missing list does
            // nothing, and only the first entry is used.
            List<Uri> uris = data.getParcelableArrayListExtra("android.intent.extra.RETURN_RESULT");
            if (uris == null||uris.size()==0) {
                return;
            }
            // The Uri's path is used directly as a file path for the upload.
            File file = new File(uris.get(0).getPath());
            order.uploads(file, this);
            RequestOptions requestOptions = RequestOptions.circleCropTransform();
            Glide.with(this).load(uris.get(0).getPath()).apply(requestOptions).into(iv_head);
        }
    }

    @Override
    public void onRequestPermissionsFailed(int requestCode, String[] permission, int[] grantResult) {
        super.onRequestPermissionsFailed(requestCode, permission, grantResult);
        showToast("你没有开启相关权限");
    }

    @Override
    public void onImageSelectSucceed(Uri uri) {
        super.onImageSelectSucceed(uri);
        String s = uri.toString();
        RequestOptions requestOptions = RequestOptions.circleCropTransform();
        Glide.with(this).load(uri).apply(requestOptions).into(iv_head);
        showLoadDialog();
        // This path uses a fresh Order, still with this activity as the listener, so its reply is
        // handled by onHttpSucceed.
        Order order = new Order();
        File file = new File(uri.getPath());
        order.uploads(file, this);

    }

    private void showDialog() {
        final Dialog dialog = new Dialog(this, R.style.Android_Theme_Dialog_Translucent_Background);
        View inflate = LayoutInflater.from(this).inflate(R.layout.dialog_sex, null, false);
        RadioButton rb_man = (RadioButton) inflate.findViewById(R.id.rb_man);
        RadioButton rb_woman = (RadioButton) inflate.findViewById(R.id.rb_woman);
        // Picking a gender updates the label and sexCode at once; nothing is sent to the server
        // until the save button is pressed.
        rb_man.setOnClickListener(v -> {
            xb.setText("男");
            sexCode = "1";
            dialog.dismiss();
        });
        rb_woman.setOnClickListener(v -> {
            xb.setText("女");
            sexCode = "2";
            dialog.dismiss();
        });
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        // The dialog is 90% of the screen width; for example, a 1080 px wide screen gives a 972 px
        // dialog.
        dialog.setContentView(inflate, new LinearLayout.LayoutParams((int) (screenWidth * 0.9f), LinearLayout.LayoutParams.WRAP_CONTENT));
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.CENTER);
        dialog.show();
    }

    @Override
    public void onHttpSucceed(HttpResponse response) {
        super.onHttpSucceed(response);
        // Upload and edit replies both arrive here, so the URL path decides which branch runs.
        String url = response.url();
        Log.e("result", "修改信息" + response.body());
        Map<String, String> map = JsonParser.parseJSONObject(response.body());
        String code = map.get("code");
        String msg = map.get("msg");
        if (code.equals("200")) {
            if (url.contains("/App/Public/uploads")) {
                String id = map.get("id");
                // Kept in the icon field so that the later edit-success branch can store it.
                icon = map.get("pic");
                Map<String, String> userInfo = getUserInfo();
                userInfo.put("id", id);
                setUserInfo(userInfo);
            }
            if (url.contains("/App/user/edit_user")) {
                Map<String, String> userInfo = getUserInfo();
                // The icon is stored only if an upload succeeded earlier on this screen.
                if (!icon.equals("")) {
                    userInfo.put("icon", icon);
                }

                userInfo.put("sex", sexCode);
                userInfo.put("nickname", user_name.getText().toString());
                setUserInfo(userInfo);
                showToast("修改成功");
                // The screen closes only after a successful edit reply, not after an upload.
                finish();
            }
        } else {
            showToast(msg);
        }
    }

    @Override
    public void onHttpFailure(HttpResponse response) {
        super.onHttpFailure(response);
        showToast("连接失败");
    }

    @Override
    protected int setContentLayoutById() {
        return R.layout.aty_mine_amend;

    }


}
