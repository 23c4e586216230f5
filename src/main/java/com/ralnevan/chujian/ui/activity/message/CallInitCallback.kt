/*
 * Handles the reply to a call-setup request started from a chat screen. A successful or valid
 * reply fills in call details and opens VideoCallActivity. An invalid one shows the server hint. A
 * transport failure shows a generic warning. Along the way it overwrites app-wide cost texts, the
 * wallet balance and the VideoCallActivity.hasAuth flag.
 */
package com.ralnevan.chujian.ui.activity.message

import android.app.Activity
import android.text.TextUtils

import com.google.gson.Gson
import com.hm.library.app.Cacher
import com.hm.library.app.HMApp
import com.hm.library.base.BaseActivity
import com.hm.library.expansion.then
import com.hm.library.http.HMModel
import com.hm.library.http.HMRequest
import com.hm.library.http.Method
import com.hm.library.http.okhttp.callback.Callback
import com.hm.library.http.okhttp.request.RequestCall
import com.hm.library.util.ArgumentUtil
import com.hm.library.util.GsonUtil
import com.orhanobut.logger.Logger
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.config.MessageType
import com.ralnevan.chujian.http.CallInitModel
import com.ralnevan.chujian.ui.activity.video.VideoCallActivity
import com.ralnevan.chujian.ui.bean.CallInfoData
import com.ralnevan.chujian.ui.helper.MessageHelper

import java.util.Date

import kotlin.jvm.internal.Ref

import okhttp3.Call
import okhttp3.Response

import org.jetbrains.anko.startActivity

/**
 * Each instance serves one request: call is flagged as answered on both paths, fullUrl and
 * headerLog feed log lines and the cache key, ssid and mode go into the CallInfoData that is
 * built, and chatActivity receives every loading, tip and navigation call.
 */
class CallInitCallback(
    private val call: RequestCall,
    private val method: Method,
    private val fullUrl: String,
    private val headerLog: Ref.ObjectRef<String>,
    private val url: String,
    private val activity: Activity?,
    private val needToastMSG: Boolean,
    private val needCallBack: Boolean,
    private val cache: Boolean,
    private val chatActivity: ChatActivity,
    private val ssid: String,
    private val mode: Int
    ) : Callback<HMModel>() {
    override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
        try {
            // The body is read once here. Any failure while reading or parsing is logged and turns
            // into a null result rather than an exception.
            val objRaw = response.body?.string()
            Logger.t("HMRequest").w(objRaw.toString())
            Logger.t("HMRequest").json(objRaw.toString())
            // Gson returns null for a null body string, so a missing body also yields null.
            return Gson().fromJson(objRaw, CallInitModel::class.java)
        } catch (e: Exception) {
            Logger.e(e.message.toString())
        }
        return null
    }

    /**
     * Runs for transport or parse failures. It first checks whether the error message itself is a
     * CallInitModel JSON payload and, if so, treats it as a normal reply.
     */
    override fun onError(c: Call, e: Exception, id: Int) {
        // Set before any branch, so the request counts as answered even when this method ends
        // early.
        call.hasResponse = true

        try {
            // A non-JSON message makes Gson throw, which the catch below logs, so control falls
            // through to the generic error handling.
            val outcome = Gson().fromJson(e.message, CallInitModel::class.java)
            if (outcome != null){
                // The parsed payload goes through the full onResponse path, including checkResult,
                // caching and opening the call screen.
                onResponse(outcome, id)
                Logger.t("HMRequest").e("onError : " + e.message)
                return
            }
        } catch (e: Exception) {
            Logger.e(e.message.toString())
        }

        // The log entry holds the time, HTTP method, URL, recorded headers and the exception.
        Logger.t("HMRequest").e(
            "${Date()}\n$method\n$fullUrl" +
                    "${headerLog.element}\n" +
                    "$e\n" +
                    e.message
        )
        try {
            // The parsed error text is shown only if the host is still alive and needToastMSG is
            // set. A BaseActivity host also has its loading indicator cancelled.
            val message = HMRequest.parse.parseError(url, e)
            activity?.let { host ->
                if (!host.isFinishing && !host.isDestroyed) {
                    if (needToastMSG) HMRequest.showMessage(host, message)
                    if (host is BaseActivity) host.cancelLoading()
                }
            }
        } catch (e: Exception) {
            Logger.e(e.message.toString())
        }
        // The let block evaluates to Unit even when the host is finishing, so the run fallback
        // fires only when activity is null. A finishing host gets no warning at all.
        if (needCallBack) {
            activity?.let { simple ->
                if (!simple.isFinishing && !simple.isDestroyed) {
                    chatActivity.cancelLoading()
                    chatActivity.showTipsWarning(null)
                }
            }
                ?: run {
                    chatActivity.cancelLoading()
                    chatActivity.showTipsWarning(null)
                }
        }
    }

    /**
     * Both the accepted path and the rejected path with needCallBack lead to the same hm_valid
     * handling. Only an accepted reply reaches the cache step.
     */
    override fun onResponse(response: HMModel, id: Int) {
        try {
            call.hasResponse = true
            // checkResult gets needToastMSG and activity, so any toast for a rejected reply comes
            // from it, not from this class.
            if (!HMRequest.checkResult(needToastMSG, response, activity)) {
                Logger.t("HMRequest")
                    .e("error\nurl:$fullUrl${headerLog.element}\n${GsonUtil.instance.toJson(response)}")
                if (needCallBack) {
                    activity?.let {
                        if (!it.isFinishing && !it.isDestroyed) {
                            // The cast throws if the model is another HMModel subtype. That
                            // exception is caught at the end of onResponse and only logged, after
                            // which no UI change happens.
                            response as CallInitModel
                            chatActivity.cancelLoading()
                            if (response.hm_valid) {
                                // The call is created with this user's uid and a single-element
                                // array holding the chat partner's uid.
                                val callInfo = CallInfoData(ssid, true, mode, App.instance.uid, arrayOf(chatActivity.getChatUid()))
                                // A null userInfo throws here and is caught below. Loading is
                                // already cancelled by then, so the user sees neither a call nor a
                                // tip.
                                val userInfo = App.instance.userInfo!!
                                callInfo.setCallFrom(userInfo.uid, userInfo.nickName, userInfo.headUrl)
                                // The price comes from the voice price when mode equals
                                // call_Mode_Voice. Otherwise the elvis falls back to the video
                                // price when then yields null.
                                callInfo.setCallTo(chatActivity.getChatUid(), chatActivity.getChatName(), chatActivity.getChatHead(), (mode == MessageHelper.call_Mode_Voice).then(chatActivity.getVoicePrice()) ?: chatActivity.getVideoPrice())

                                if (null != response.data) {
                                    val videoCallInfo = response.data
                                    // These assignments overwrite app-wide MessageType values, and
                                    // each is skipped when its field is null, so earlier values
                                    // survive.
                                    if (null != videoCallInfo?.text) MessageType.COST_TEXT = videoCallInfo.text!!

                                    if (null != videoCallInfo?.addr) MessageType.COST_LOCATION = videoCallInfo.addr!!

                                    if (null != videoCallInfo?.expression) MessageType.COST_EXPRESSION = videoCallInfo.expression!!

                                    // The balance is written only when both the reply carries one
                                    // and myWallet exists.
                                    if (null != videoCallInfo?.balance) App.instance.myWallet?.agaric = videoCallInfo.balance!!

                                    // For example, an authLevel of 2 gives true, while 0 or a
                                    // missing value gives false.
                                    VideoCallActivity.hasAuth = videoCallInfo?.authLevel?.let { it > 0 } ?: false
                                }

                                // The built CallInfoData is handed to VideoCallActivity under the
                                // ArgumentUtil.OBJ key.
                                chatActivity.startActivity<VideoCallActivity>(ArgumentUtil.OBJ to callInfo)
                            } else chatActivity.showTipsWarning(response.hint)
                        }
                    }
                        ?: chatActivity.let {
                            // Reached only when activity is null, so chatActivity acts as the host
                            // with no lifecycle check.
                            response as CallInitModel
                            it.cancelLoading()
                            if (response.hm_valid) {
                                val callInfo = CallInfoData(ssid, true, mode, App.instance.uid, arrayOf(chatActivity.getChatUid()))
                                val userInfo = App.instance.userInfo!!
                                callInfo.setCallFrom(userInfo.uid, userInfo.nickName, userInfo.headUrl)
                                callInfo.setCallTo(chatActivity.getChatUid(), chatActivity.getChatName(), chatActivity.getChatHead(), (mode == MessageHelper.call_Mode_Voice).then(chatActivity.getVoicePrice()) ?: chatActivity.getVideoPrice())

                                if (null != response.data) {
                                    val videoCallInfo = response.data
                                    if (null != videoCallInfo?.text) MessageType.COST_TEXT = videoCallInfo.text!!

                                    if (null != videoCallInfo?.addr) MessageType.COST_LOCATION = videoCallInfo.addr!!

                                    if (null != videoCallInfo?.expression) MessageType.COST_EXPRESSION = videoCallInfo.expression!!

                                    if (null != videoCallInfo?.balance) App.instance.myWallet?.agaric = videoCallInfo.balance!!

                                    VideoCallActivity.hasAuth = videoCallInfo?.authLevel?.let { it > 0 } ?: false
                                }

                                it.startActivity<VideoCallActivity>(ArgumentUtil.OBJ to callInfo)
                            } else it.showTipsWarning(response.hint)
                        }
                }
                // Returning here keeps a rejected reply out of the cache.
                return
            }
            // The reply is cached under the full URL only after checkResult accepts it.
            if (cache) Cacher.set(fullUrl, response)
            activity?.let {
                // A finishing or destroyed host stops all UI work, and the fallback below does not
                // run in that case either.
                if (!it.isFinishing && !it.isDestroyed) {
                    response as CallInitModel
                    chatActivity.cancelLoading()
                    if (response.hm_valid) {
                        val callInfo = CallInfoData(ssid, true, mode, App.instance.uid, arrayOf(chatActivity.getChatUid()))
                        val userInfo = App.instance.userInfo!!
                        callInfo.setCallFrom(userInfo.uid, userInfo.nickName, userInfo.headUrl)
                        callInfo.setCallTo(chatActivity.getChatUid(), chatActivity.getChatName(), chatActivity.getChatHead(), (mode == MessageHelper.call_Mode_Voice).then(chatActivity.getVoicePrice()) ?: chatActivity.getVideoPrice())

                        if (null != response.data) {
                            val videoCallInfo = response.data
                            if (null != videoCallInfo?.text) MessageType.COST_TEXT = videoCallInfo.text!!

                            if (null != videoCallInfo?.addr) MessageType.COST_LOCATION = videoCallInfo.addr!!

                            if (null != videoCallInfo?.expression) MessageType.COST_EXPRESSION = videoCallInfo.expression!!

                            if (null != videoCallInfo?.balance) App.instance.myWallet?.agaric = videoCallInfo.balance!!

                            VideoCallActivity.hasAuth = videoCallInfo?.authLevel?.let { it > 0 } ?: false
                        }

                        chatActivity.startActivity<VideoCallActivity>(ArgumentUtil.OBJ to callInfo)
                    } else chatActivity.showTipsWarning(response.hint)
                }
            }
                ?: chatActivity.let {
                    // Same steps as the host branch, used when no activity was supplied.
                    response as CallInitModel
                    it.cancelLoading()
                    if (response.hm_valid) {
                        val callInfo = CallInfoData(ssid, true, mode, App.instance.uid, arrayOf(chatActivity.getChatUid()))
                        val userInfo = App.instance.userInfo!!
                        callInfo.setCallFrom(userInfo.uid, userInfo.nickName, userInfo.headUrl)
                        callInfo.setCallTo(chatActivity.getChatUid(), chatActivity.getChatName(), chatActivity.getChatHead(), (mode == MessageHelper.call_Mode_Voice).then(chatActivity.getVoicePrice()) ?: chatActivity.getVideoPrice())

                        if (null != response.data) {
                            val videoCallInfo = response.data
                            if (null != videoCallInfo?.text) MessageType.COST_TEXT = videoCallInfo.text!!

                            if (null != videoCallInfo?.addr) MessageType.COST_LOCATION = videoCallInfo.addr!!

                            if (null != videoCallInfo?.expression) MessageType.COST_EXPRESSION = videoCallInfo.expression!!

                            if (null != videoCallInfo?.balance) App.instance.myWallet?.agaric = videoCallInfo.balance!!

                            VideoCallActivity.hasAuth = videoCallInfo?.authLevel?.let { it > 0 } ?: false
                        }

                        it.startActivity<VideoCallActivity>(ArgumentUtil.OBJ to callInfo)
                    } else it.showTipsWarning(response.hint)
                }
        } catch (e: Exception) {
            // Any failure in onResponse ends up here. The stack trace is printed only in debug
            // mode, and the message is logged when it is not empty.
            if (HMApp.debugMode) e.printStackTrace()
            if (!TextUtils.isEmpty(e.message)) Logger.e("" + e.message)
        }
    }
}
