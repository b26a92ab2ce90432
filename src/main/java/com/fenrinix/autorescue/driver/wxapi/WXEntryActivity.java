/*
 * Handles WeChat's reply to a sign-in request. onCreate hands the incoming intent to the SDK,
 * which calls onResp, and the activity finishes at once. onResp first exchanges the returned code
 * for an access token and openid, then fetches the profile, all on a background thread. Every
 * outcome ends in back, which posts the result code and info to the main thread.
 */
package com.fenrinix.autorescue.driver.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.fenrinix.autorescue.driver.wxutils.UserInfo;
import com.fenrinix.autorescue.driver.wxutils.WXPay;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Receives WeChat's sign-in answer, turns the code into openid and nickname and hands them to
 * the static OnBackText on the main thread.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static OnBackText onBackText;

    public interface OnBackText {
        void get(int code, UserInfo info);
    }

    public static void setOnBackText(OnBackText back) {
        onBackText = back;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, WXPay.APP_ID, false).handleIntent(getIntent(), this);
        // Finishing here leaves no visible screen; the background thread does not depend on the
        // activity.
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // A non-zero errCode is passed on unchanged, with null info and no network call.
        if (resp.errCode != 0) {
            back(resp.errCode, null);
            return;
        }
        String code = ((SendAuth.Resp) resp).code;
        new Thread(() -> {
            try {
                OkHttpClient client = new OkHttpClient();
                JSONObject token = get(client, "https://api.weixin.qq.com/sns/oauth2/access_token?appid=" + WXPay.APP_ID
                        + "&secret=" + WXPay.APP_SECRET + "&code=" + code + "&grant_type=authorization_code");
                // Each reply is checked for openid; if it is missing, WeChat's errcode is passed
                // on, or -1 when even that is absent. Network or JSON failures land in the catch
                // and also give -1.
                if (!token.has("openid")) {
                    back(token.optInt("errcode", -1), null);
                    return;
                }
                JSONObject user = get(client, "https://api.weixin.qq.com/sns/userinfo?access_token="
                        + token.optString("access_token") + "&openid=" + token.optString("openid"));
                if (!user.has("openid")) {
                    back(user.optInt("errcode", -1), null);
                    return;
                }
                UserInfo info = new UserInfo();
                info.setOpenid(user.optString("openid"));
                info.setNickname(user.optString("nickname"));
                back(0, info);
            } catch (Exception e) {
                e.printStackTrace();
                back(-1, null);
            }
        }).start();
    }

    private static JSONObject get(OkHttpClient client, String url) throws Exception {
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            // The body is read whole and closed along with the response; a body that is not JSON
            // throws here.
            return new JSONObject(response.body().string());
        }
    }

    private static void back(int code, UserInfo info) {
        new Handler(Looper.getMainLooper()).post(() -> {
            // The listener is read when the post runs, so the one set at that time receives the
            // result; with none set, the result is dropped.
            if (onBackText != null) onBackText.get(code, info);
        });
    }
}
