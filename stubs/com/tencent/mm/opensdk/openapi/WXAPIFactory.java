// A stand-in for the WeChat OpenSDK, written from the app's callers (com/hm/third/login/wechat/WXLoginController.kt,
// ui/view/dialog/ShareDialog.kt, the pay screen's WXPayEntryActivity).
// There is no WeChat app here. The API records every request it is asked to send (SENT, for tests)
// and answers true; nothing comes back from WeChat, so no sign-in code arrives and no payment is made
// (a pay request stays unpaid). handleIntent finds no WeChat answer in any intent and returns false.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WXAPIFactory {
    /** Every request sent through any IWXAPI of this process, oldest first (SendAuth.Req, SendMessageToWX.Req, PayReq). */
    public static final List<BaseReq> SENT = new CopyOnWriteArrayList<>();
    /** App ids registered so far. */
    public static final List<String> REGISTERED = new CopyOnWriteArrayList<>();

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override public boolean registerApp(String id) {
                REGISTERED.add(String.valueOf(id));
                return true;
            }

            @Override public boolean sendReq(BaseReq req) {
                SENT.add(req);
                return true;
            }

            @Override public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                return false;
            }
        };
    }
}
