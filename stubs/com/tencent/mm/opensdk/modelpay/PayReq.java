// A stand-in for the WeChat OpenSDK, written from the app's callers (com/hm/third/login/wechat/WXLoginController.kt,
// ui/view/dialog/ShareDialog.kt, the pay screen's WXPayEntryActivity).
// Pay request, filled from the server's payment data.
package com.tencent.mm.opensdk.modelpay;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public class PayReq extends BaseReq {
    public String appId, partnerId, prepayId, packageValue, nonceStr, timeStamp, sign;
}
