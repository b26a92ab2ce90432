// Stands in for the WeChat app + OpenSDK: an auth request is answered on this device by starting the app's
// <package>.wxapi.WXEntryActivity with the auth code of the signed-in WeChat account (system property "wechat.code"),
// or with errCode -2 (user cancelled) when no account is signed in.
package com.tencent.mm.opensdk.openapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

public class WXAPIFactory {
    private static final String ERR_CODE = "wx_resp_err_code";
    private static final String AUTH_CODE = "wx_resp_auth_code";

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new Api(context, appId);
    }

    private static class Api implements IWXAPI {
        private final Context context;
        private String appId;

        Api(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            this.appId = appId;
            return appId != null;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            if (appId == null || !(req instanceof SendAuth.Req)) return false;
            String code = System.getProperty("wechat.code");
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(context.getPackageName(), context.getPackageName() + ".wxapi.WXEntryActivity"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(ERR_CODE, code == null ? -2 : 0);
            intent.putExtra(AUTH_CODE, code);
            context.startActivity(intent);
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || !intent.hasExtra(ERR_CODE)) return false;
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.errCode = intent.getIntExtra(ERR_CODE, -2);
            resp.code = intent.getStringExtra(AUTH_CODE);
            handler.onResp(resp);
            return true;
        }
    }
}
