/*
 * Drives WeChat login through the Tencent open SDK using one shared instance. Callers first call
 * init on the companion to store the context, app id and listener. They then call register to
 * create the IWXAPI and listen for the refresh broadcast, and finally startAuth to send the
 * authorization request. Every outcome is reported to the stored listener as an ErrorCode value
 * with an optional message.
 */
package com.hm.third.login.wechat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.text.TextUtils
import com.hm.third.login.ErrorCode
import com.hm.third.login.ThridLoginListener
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WXLoginController {
    private var APP_ID: String? = null
    private var context: Context? = null
    private var listener: ThridLoginListener? = null
    /**
     * Stays null until register creates it; startAuth and handleIntent rely on it being set.
     */
    var api: IWXAPI? = null

    /**
     * 收到微信刷新广播时重新注册应用
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        // Registers the app id again on each refresh broadcast and reports the result to the
        // stored listener.
        override fun onReceive(context: Context, intent: Intent) {
            if (api == null) {
                listener?.onResult(ErrorCode.PARAMS_INVALID, "api can not be null")
                return
            }
            val b = api!!.registerApp(APP_ID)
            if (!b) {
                listener?.onResult(ErrorCode.SDK_FAILED, "registerApp error")
                return
            }
            listener?.onResult(ErrorCode.OK)
        }
    }

    fun register(listener: ThridLoginListener? = null) {
        if (TextUtils.isEmpty(APP_ID)) {
            (listener ?: this.listener)?.onResult(ErrorCode.PARAMS_INVALID, "app_id can not be empty")
            return
        }

        if (context == null) {
            (listener ?: this.listener)?.onResult(ErrorCode.PARAMS_INVALID, "context can not be null")
            return
        }

        // A null argument keeps the listener set by init instead of clearing it.
        if (listener != null) {
            this.listener = listener
        }
        try {
            api = WXAPIFactory.createWXAPI(context, APP_ID, true)
        } catch (e: Exception) {
            e.printStackTrace()
            this.listener?.onResult(ErrorCode.SDK_FAILED, "createWXAPI error:${e.message}")
            return
        }
        try {
            // A false return is not reported here; only the broadcast handler checks the
            // registration result.
            api!!.registerApp(APP_ID)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        context?.registerReceiver(broadcastReceiver, IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"))
    }

    fun startAuth(state: String? = null) {
        if (api == null) {
            listener?.onResult(ErrorCode.PARAMS_INVALID, "api can not be null")
            return
        }
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        if (!TextUtils.isEmpty(state)) {
            req.state = state!!
        }
        val sendReq = api!!.sendReq(req)
        if (!sendReq) {
            listener?.onResult(ErrorCode.SDK_FAILED, "sendReq error")
            return
        }
        // OK only means sendReq returned true; the user's answer arrives later through
        // handleIntent.
        listener?.onResult(ErrorCode.OK)
    }

    fun handleIntent(intent: Intent, handler: IWXAPIEventHandler) {
        api?.handleIntent(intent, handler)
    }

    companion object {
        var instanse: WXLoginController? = null

        fun init(context: Context, app_id: String?, listener: ThridLoginListener? = null) {
            // Each call overwrites the context, app id and listener, and a missing listener
            // argument sets the listener to null.
            if (instanse == null) {
                instanse = WXLoginController()
            }
            instanse!!.context = context
            instanse!!.APP_ID = app_id
            instanse!!.listener = listener
        }
    }

}
