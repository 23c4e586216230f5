// A stand-in for the WeChat OpenSDK, written from the app's callers (com/hm/third/login/wechat/WXLoginController.kt,
// ui/view/dialog/ShareDialog.kt, the pay screen's WXPayEntryActivity).
package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {
    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
