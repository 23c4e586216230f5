/*
 * Invisible screen that WeChat opens with its result. The intent goes to WXLoginController, which
 * calls back onResp, and the activity finishes at once.
 */
package com.ralnevan.chujian.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.hm.third.login.wechat.WXLoginController
import com.ralnevan.chujian.ui.activity.welcome.LogoActivity
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/**
 * 微信回调: the sign-in code goes back to LogoActivity.loginByWechat(authcode).
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WXLoginController.instanse?.handleIntent(intent, this)
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that getIntent reflects this result rather than the first
        // one.
        setIntent(intent)
        WXLoginController.instanse?.handleIntent(intent, this)
        finish()
    }

    override fun onReq(req: BaseReq?) {
    }

    override fun onResp(resp: BaseResp?) {
        // Only a successful SendAuth answer is passed on, and only when LogoActivity.instance is
        // set. Errors, cancels and other response types are dropped.
        if (resp is SendAuth.Resp && resp.errCode == 0) {
            LogoActivity.instance?.loginByWechat(resp.code)
        }
    }
}
