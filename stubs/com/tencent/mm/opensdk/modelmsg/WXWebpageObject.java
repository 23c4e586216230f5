// A stand-in for the WeChat OpenSDK, written from the app's callers (com/hm/third/login/wechat/WXLoginController.kt,
// ui/view/dialog/ShareDialog.kt, the pay screen's WXPayEntryActivity).
package com.tencent.mm.opensdk.modelmsg;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;
}
