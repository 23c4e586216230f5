/*
 * Handles the HTTP reply to a call-start request made from FriendDetailActivity. The body is
 * parsed into a CallInitModel, and a model with hm_valid set opens VideoCallActivity with a
 * CallInfoData built from the current user and the friend shown by detailActivity. Errors whose
 * message is itself model JSON are passed to onResponse, so both paths reach the same call-start
 * logic; other errors go through HMRequest's error message and then showTipsWarning(null). Before
 * launching, the reply's data overwrites shared static state: the MessageType cost values, the
 * wallet balance and VideoCallActivity.hasAuth. onError and onResponse both first mark the
 * RequestCall as answered, and UI work is skipped once a given activity is finishing or destroyed.
 */
package com.ralnevan.chujian.ui.activity.friend.detail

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
import com.ralnevan.chujian.http.CallInitData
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
 * 底层Http请求回调
 */
internal class FriendDetailCallCallback(private val call: RequestCall, private val method: Method, private val fullUrl: String, private val headerLog: Ref.ObjectRef<*>, private val url: String,private val activity: Activity?, private val needToastMSG: Boolean, private val needCallBack: Boolean, private val cache: Boolean,private val detailActivity: FriendDetailActivity, private val ssid: String, private val type: Int) : Callback<HMModel>() {

    /**
     * Reads the body once as text, logs it both as plain text and as JSON, and deserialises it
     * straight into CallInitModel. Any read or parse exception is logged and null is returned
     * instead.
     */
    override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
        try {
            // A missing body gives null content, which Gson turns into a null model rather than
            // throwing.
            val content = response.body?.string()
            Logger.t("HMRequest").w(content.toString())
            Logger.t("HMRequest").json(content.toString())
            return Gson().fromJson(content, CallInitModel::class.java)
        } catch (e: Exception) {
            Logger.e("" + e.message)
        }
        return null
    }

    /**
     * Sends a failed request either back into onResponse or down the generic error path, never
     * both.
     */
    override fun onError(call: Call, e: Exception, id: Int) {

        /* 设置已应标识 */
        this.call.setHasResponse(true)

        try {
            // The failure's message may carry the server's JSON reply. When it parses into a
            // non-null model, normal response handling runs and this method returns, so the error
            // report below is skipped. A plain-text message throws here, is logged and falls
            // through.
            val mCallInitModel = Gson().fromJson(e.message, CallInitModel::class.java)
            if (mCallInitModel != null) {

                onResponse(mCallInitModel, id)
                Logger.t("HMRequest").e("onError : " + e.message)
                return
            }
        } catch (never: Exception) {
            Logger.e("" + never.message)
        }

        // Logs the time, HTTP method, full URL with the header text held in headerLog, and the
        // exception, for tracing.
        Logger.t("HMRequest").e(Date().toString() + "\n" + method + "\n" + fullUrl + headerLog.element + "\n" + e.toString() + "\n" + e.message)

        try {
            // Turns the exception into a user-facing message. The toast and the loading cancel
            // only touch the activity while it is still alive, and any failure here is only
            // logged.
            val message = HMRequest.parse.parseError(url, e)

            if (activity != null) {
                if (!activity.isFinishing && !activity.isDestroyed) {
                    if (needToastMSG) {
                        HMRequest.showMessage.invoke(activity, message)
                    }
                    if (activity is BaseActivity) {
                        // Dismisses a BaseActivity's loading indicator whether or not a toast was
                        // shown.
                        activity.cancelLoading()
                    }
                }
            }
        } catch (never: Exception) {
            Logger.e("" + never.message)
        }

        // Callers that asked for no callback stop here, after any toast.
        if (!needCallBack) {
            return
        }

        /* 页面已关闭时不回调 */
        if (activity != null) {
            // With no activity given, the warning is always shown; with one, only while it is
            // alive. Null is passed because there is no server hint on this path.
            if (activity.isFinishing || activity.isDestroyed) {
                return
            }
        }

        /* 回调完成 */
        detailActivity.showTipsWarning(null)

    }

    /**
     * All work sits in one try. A reply that is not a CallInitModel fails the cast, and a missing
     * App user info fails the !! check; either way control ends in the catch below and nothing is
     * launched.
     */
    override fun onResponse(response: HMModel, id: Int) {
        try {
            /* 设置已应标识 */
            this.call.setHasResponse(true)
            /* 检测数据是否正确 */
            if (!HMRequest.checkResult(needToastMSG, response, activity)) {
                // Reached when HMRequest.checkResult rejects the model, which may already have
                // shown its own toast when needToastMSG is set. This branch skips caching but
                // otherwise runs the same call-start logic as the success path, so a model with
                // hm_valid true still opens the call screen.
                Logger.t("HMRequest").e("error\nurl:" + fullUrl + headerLog.element + "\n" + GsonUtil.instance.toJson(response))
                if (!needCallBack) {
                    return
                }

                /* 设置回调成功 */
                if (activity == null) {
                    // With no activity there is no liveness check, and the launch goes through
                    // detailActivity directly.
                    val r = response as CallInitModel
                    if (r.hm_valid) {
                        // The callee list is a one-element array holding the friend's userId. The
                        // caller side is filled from the logged-in user in App.
                        val callInfoData = CallInfoData(ssid, true, type, App.instance.uid, arrayOf(detailActivity.getUserInfo().userId))
                        val userInfo = App.instance.userInfo!!
                        callInfoData.setCallFrom(userInfo.uid, userInfo.nickName, userInfo.headUrl)
                        // The callee price comes from then(...) on whether type is the voice mode.
                        // videoPrice is used whenever that yields null.
                        callInfoData.setCallTo(detailActivity.getUserInfo().userId, detailActivity.getUserInfo().nickname, detailActivity.getUserInfo().headUrl, then(type == MessageHelper.call_Mode_Voice, detailActivity.getUserInfo().audioPrice) ?: detailActivity.getUserInfo().videoPrice)
                        if (null != r.data) {
                            val d = r.data as CallInitData
                            if (null != d.text) {
                                // Each cost value is overwritten only when the reply carries it,
                                // so absent fields keep their previous global values.
                                MessageType.COST_TEXT = d.text!!
                            }
                            if (null != d.addr) {
                                MessageType.COST_LOCATION = d.addr!!
                            }
                            if (null != d.expression) {
                                MessageType.COST_EXPRESSION = d.expression!!
                            }
                            if (null != d.balance) {
                                // The balance is applied only if a wallet object already exists;
                                // otherwise it is dropped.
                                App.instance.myWallet?.agaric = d.balance!!
                            }
                            // A null authLevel counts as 0. For example, authLevel 2 sets hasAuth
                            // true, while 0 or null sets it false.
                            VideoCallActivity.hasAuth = (d.authLevel ?: 0) > 0
                        }
                        detailActivity.startActivity<VideoCallActivity>(ArgumentUtil.OBJ to callInfoData)
                    } else {
                        // A model without hm_valid shows the server's hint instead of starting the
                        // call.
                        detailActivity.showTipsWarning(r.hint)
                    }

                } else {
                    // With an activity, nothing happens once it is finishing or destroyed, not
                    // even the hint.
                    if (activity.isFinishing || activity.isDestroyed) {
                        return
                    }
                    // Builds the call info and updates the shared statics exactly as in the
                    // activity-less branch above.
                    val r = response as CallInitModel
                    if (r.hm_valid) {
                        val callInfoData = CallInfoData(ssid, true, type, App.instance.uid, arrayOf(detailActivity.getUserInfo().userId))
                        val userInfo = App.instance.userInfo!!
                        callInfoData.setCallFrom(userInfo.uid, userInfo.nickName, userInfo.headUrl)
                        callInfoData.setCallTo(detailActivity.getUserInfo().userId, detailActivity.getUserInfo().nickname, detailActivity.getUserInfo().headUrl, then(type == MessageHelper.call_Mode_Voice, detailActivity.getUserInfo().audioPrice) ?: detailActivity.getUserInfo().videoPrice)
                        if (null != r.data) {
                            val d = r.data as CallInitData
                            if (null != d.text) {
                                MessageType.COST_TEXT = d.text!!
                            }
                            if (null != d.addr) {
                                MessageType.COST_LOCATION = d.addr!!
                            }
                            if (null != d.expression) {
                                MessageType.COST_EXPRESSION = d.expression!!
                            }
                            if (null != d.balance) {
                                App.instance.myWallet?.agaric = d.balance!!
                            }
                            VideoCallActivity.hasAuth = (d.authLevel ?: 0) > 0
                        }
                        detailActivity.startActivity<VideoCallActivity>(ArgumentUtil.OBJ to callInfoData)
                    } else {
                        detailActivity.showTipsWarning(r.hint)
                    }
                }
                // Returns here so that a rejected reply is never cached.
                return
            }
            /* 设置缓存 */
            if (cache) {
                // Only replies that passed checkResult are cached, keyed by the full URL.
                Cacher.set(fullUrl, response)
            }

            /* 设置回调成功 */
            if (activity == null) {
                // Success path: the call-start handling is identical to the rejected path above.
                val r = response as CallInitModel
                if (r.hm_valid) {
                    val callInfoData = CallInfoData(ssid, true, type, App.instance.uid, arrayOf(detailActivity.getUserInfo().userId))
                    val userInfo = App.instance.userInfo!!
                    callInfoData.setCallFrom(userInfo.uid, userInfo.nickName, userInfo.headUrl)
                    callInfoData.setCallTo(detailActivity.getUserInfo().userId, detailActivity.getUserInfo().nickname, detailActivity.getUserInfo().headUrl, then(type == MessageHelper.call_Mode_Voice, detailActivity.getUserInfo().audioPrice) ?: detailActivity.getUserInfo().videoPrice)
                    if (null != r.data) {
                        val d = r.data as CallInitData
                        if (null != d.text) {
                            MessageType.COST_TEXT = d.text!!
                        }
                        if (null != d.addr) {
                            MessageType.COST_LOCATION = d.addr!!
                        }
                        if (null != d.expression) {
                            MessageType.COST_EXPRESSION = d.expression!!
                        }
                        if (null != d.balance) {
                            App.instance.myWallet?.agaric = d.balance!!
                        }
                        VideoCallActivity.hasAuth = (d.authLevel ?: 0) > 0
                    }
                    detailActivity.startActivity<VideoCallActivity>(ArgumentUtil.OBJ to callInfoData)
                } else {
                    detailActivity.showTipsWarning(r.hint)
                }

            } else {
                // Skips the launch and the hint if the given activity has gone away meanwhile.
                if (activity.isFinishing || activity.isDestroyed) {
                    return
                }
                val r = response as CallInitModel
                if (r.hm_valid) {
                    val callInfoData = CallInfoData(ssid, true, type, App.instance.uid, arrayOf(detailActivity.getUserInfo().userId))
                    val userInfo = App.instance.userInfo!!
                    callInfoData.setCallFrom(userInfo.uid, userInfo.nickName, userInfo.headUrl)
                    callInfoData.setCallTo(detailActivity.getUserInfo().userId, detailActivity.getUserInfo().nickname, detailActivity.getUserInfo().headUrl, then(type == MessageHelper.call_Mode_Voice, detailActivity.getUserInfo().audioPrice) ?: detailActivity.getUserInfo().videoPrice)
                    if (null != r.data) {
                        val d = r.data as CallInitData
                        if (null != d.text) {
                            MessageType.COST_TEXT = d.text!!
                        }
                        if (null != d.addr) {
                            MessageType.COST_LOCATION = d.addr!!
                        }
                        if (null != d.expression) {
                            MessageType.COST_EXPRESSION = d.expression!!
                        }
                        if (null != d.balance) {
                            App.instance.myWallet?.agaric = d.balance!!
                        }
                        VideoCallActivity.hasAuth = (d.authLevel ?: 0) > 0
                    }
                    detailActivity.startActivity<VideoCallActivity>(ArgumentUtil.OBJ to callInfoData)
                } else {
                    detailActivity.showTipsWarning(r.hint)
                }
            }
        } catch (e: Exception) {
            // Stack traces print only in debug mode. The message is logged when non-empty, and the
            // failure is otherwise swallowed, so the user gets no feedback.
            if (HMApp.debugMode) {
                e.printStackTrace()
            }

            val message = e.message
            if (!TextUtils.isEmpty(message)) {
                Logger.e("" + message)
            }
        }

    }
}
