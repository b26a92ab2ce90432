/*
 * Creates the WeChat API object for an activity. weixinLogin registers the app id before each
 * sign-in request and asks for the user-info scope, which the profile lookup after sign-in needs.
 */
package com.fenrinix.autorescue.driver.wxutils;

import android.app.Activity;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat sign-in; the answer arrives at wxapi.WXEntryActivity.
 */
public class WXPay {
    public static final String APP_ID = "wx_rescue_driver";
    public static final String APP_SECRET = "wx_rescue_driver_secret";
    private IWXAPI api;

    public WXPay(Activity activity) {
        this.api = WXAPIFactory.createWXAPI(activity, APP_ID, true);
    }

    public void weixinLogin() {
        api.registerApp(APP_ID);
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "rescue_driver_login";
        api.sendReq(req);
    }
}
