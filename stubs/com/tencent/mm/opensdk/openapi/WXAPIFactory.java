// A stand-in for the WeChat OpenSDK, written from the app's callers (com/hm/third/login/wechat/WXLoginController.kt,
// ui/view/dialog/ShareDialog.kt, the pay screen's WXPayEntryActivity).
// There is no WeChat app here. The API records every request it is asked to send (SENT, for tests)
// and answers true; nothing comes back by itself, so no sign-in code arrives and no payment is made.
// WeChat answers by starting the app's wxapi entry activity with an intent; a test or a run acting as
// WeChat builds that intent with answer(...). handleIntent reads it (type, error code, and for sign-in
// the code and state) and hands it to the handler's onResp (onReq for a request), returning true; an
// intent without an answer gets false. A pay answer only reports what it was told: the server credits
// an order only when it was confirmed paid there.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WXAPIFactory {
    /** Every request sent through any IWXAPI of this process, oldest first (SendAuth.Req, SendMessageToWX.Req, PayReq). */
    public static final List<BaseReq> SENT = new CopyOnWriteArrayList<>();
    /** App ids registered so far. */
    public static final List<String> REGISTERED = new CopyOnWriteArrayList<>();
    /** The extras of WeChat's intent to the app, and its types: a sign-in answer, a pay answer, a request. */
    public static final String TYPE = "wx.type", ERR_CODE = "wx.errCode", CODE = "wx.code", STATE = "wx.state";
    public static final String AUTH = "auth", PAY = "pay", REQUEST = "request";

    /** The intent WeChat starts the app with: AUTH goes to wxapi.WXEntryActivity (with code and state), PAY to wxapi.WXPayEntryActivity. */
    public static Intent answer(Context context, String type, int errCode, String code, String state) {
        String entry = context.getPackageName() + (PAY.equals(type) ? ".wxapi.WXPayEntryActivity" : ".wxapi.WXEntryActivity");
        return new Intent().setClassName(context.getPackageName(), entry).putExtra(TYPE, type).putExtra(ERR_CODE, errCode)
            .putExtra(CODE, code).putExtra(STATE, state);
    }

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
                String type = intent == null ? null : intent.getStringExtra(TYPE);
                if (type == null) return false;
                if (REQUEST.equals(type)) { handler.onReq(new BaseReq() { }); return true; }
                SendAuth.Resp auth = new SendAuth.Resp();
                BaseResp resp = AUTH.equals(type) ? auth : new BaseResp() { };
                resp.errCode = intent.getIntExtra(ERR_CODE, -1);
                auth.code = intent.getStringExtra(CODE);
                auth.state = intent.getStringExtra(STATE);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
