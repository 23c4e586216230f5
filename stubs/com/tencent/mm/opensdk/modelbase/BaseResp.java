// A stand-in for the WeChat OpenSDK, written from the app's callers (com/hm/third/login/wechat/WXLoginController.kt,
// ui/view/dialog/ShareDialog.kt, the pay screen's WXPayEntryActivity).
// An answer from the WeChat app, as handed to IWXAPIEventHandler.onResp (errCode 0 = done, -2 = user cancelled).
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseResp {
    public int errCode;
    public String errStr;
    public String transaction;
}
