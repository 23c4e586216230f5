// A stand-in for the WeChat OpenSDK, written from the app's callers (com/hm/third/login/wechat/WXLoginController.kt,
// ui/view/dialog/ShareDialog.kt, the pay screen's WXPayEntryActivity).
package com.tencent.mm.opensdk.openapi;

import android.content.Intent;
import com.tencent.mm.opensdk.modelbase.BaseReq;

public interface IWXAPI {
    boolean registerApp(String appId);

    boolean sendReq(BaseReq req);

    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
