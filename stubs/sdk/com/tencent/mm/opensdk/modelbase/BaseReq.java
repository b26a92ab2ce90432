// Stands in for the WeChat OpenSDK (see openapi.WXAPIFactory).
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
}
