package com.ralnevan.chujian.wxapi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.hm.library.ui.resource.tiptoast.TipsToast
import com.orhanobut.logger.Logger
import com.ralnevan.chujian.app.AppConfig
import com.ralnevan.chujian.http.PaymentInfo
import com.ralnevan.chujian.ui.activity.mine.PayActivity
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * WeChat Pay entry. init (from App.initSDK) registers the app with WeChat; sendPayReq (from
 * WxPayCallback) turns the server's order into a PayReq; WeChat hands its answer to this screen,
 * and onResp passes it on: errCode 0 is paid (PayActivity.onPayDone), anything else is not.
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    companion object {
        var api: IWXAPI? = null

        fun init(context: Context) {
            api = WXAPIFactory.createWXAPI(context, AppConfig.appID_WeChat, true)
            api?.registerApp(AppConfig.appID_WeChat)
        }

        /** A null order does nothing; returns whether the request went out. */
        fun sendPayReq(payment: PaymentInfo?): Boolean {
            if (payment == null) return false
            val req = PayReq()
            req.appId = payment.appid
            req.partnerId = payment.partnerid
            req.prepayId = payment.prepayid
            req.packageValue = payment.`package`
            req.nonceStr = payment.noncestr
            req.timeStamp = payment.timestamp
            req.sign = payment.sign
            return api?.sendReq(req) ?: false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (api?.handleIntent(intent, this) != true) {
            finish()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        api?.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {}

    /** 0 = paid, -2 = cancelled by the user, anything else = failed. */
    override fun onResp(resp: BaseResp?) {
        Logger.e("WXPay onResp: errCode = ${resp?.errCode} , errStr = ${resp?.errStr}")
        when (resp?.errCode) {
            0 -> PayActivity.instance?.onPayDone()
            -2 -> TipsToast.showTipsWarning("支付已取消")
            else -> TipsToast.showTipsError("支付失败")
        }
        finish()
    }
}
