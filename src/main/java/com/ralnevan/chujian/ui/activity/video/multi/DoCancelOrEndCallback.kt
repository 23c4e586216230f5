/*
 * Handles the reply to a request whose outcome ends in closing the multi-call screen. The body is
 * logged and parsed into a CallInitModel. On failure, onError first tries to read the exception
 * message as that same model and, if it parses, sends it to onResponse. Otherwise it logs the
 * request, shows the parsed error and cancels loading on a live activity. onResponse checks the
 * result, caches a passing model under fullUrl when asked, and finishes multiCallActivity unless
 * the host activity is already finishing or destroyed.
 */
package com.ralnevan.chujian.ui.activity.video.multi

import android.app.Activity
import android.text.TextUtils

import com.google.gson.Gson
import com.hm.library.app.Cacher
import com.hm.library.app.HMApp
import com.hm.library.base.BaseActivity
import com.hm.library.http.HMModel
import com.hm.library.http.HMRequest
import com.hm.library.http.Method
import com.hm.library.http.okhttp.callback.Callback
import com.hm.library.http.okhttp.request.RequestCall
import com.hm.library.util.GsonUtil
import com.orhanobut.logger.Logger
import com.ralnevan.chujian.http.CallInitModel

import java.util.Date

import kotlin.jvm.internal.Ref

import okhttp3.Call
import okhttp3.Response

/**
 * headerLog is a shared mutable holder, so the header text logged is whatever it holds when the
 * callback runs, not when the callback was built.
 */
class DoCancelOrEndCallback(
    private val call: RequestCall,
    private val method: Method,
    private val fullUrl: String,
    private val headerLog: Ref.ObjectRef<String?>,
    private val url: String,
    private val activity: Activity?,
    private val needToastMSG: Boolean,
    private val needCallBack: Boolean,
    private val cache: Boolean,
    private val multiCallActivity: MultiCallActivity
) : Callback<HMModel>() {

    override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
        try {
            // A missing body becomes the text "null", which Gson parses to a null model, so this
            // returns null rather than throwing.
            val str = StringBuilder(response.body?.string().toString())
            Logger.t("HMRequest").w(str.toString())
            Logger.t("HMRequest").json(str.toString())
            return Gson().fromJson(str.toString(), CallInitModel::class.java)
        } catch (e: Exception) {
            Logger.e("${e.message}")
        }
        return null
    }

    override fun onError(c: Call, e: Exception, id: Int) {
        // Set before any parsing, so the call counts as answered even if everything below fails.
        this.call.hasResponse = true
        // The error message may carry the server's JSON body
        try {
            // Gson returns null for a null or empty message, which falls through to the plain
            // error path below; malformed text throws and is only logged.
            val model: HMModel? = Gson().fromJson(e.message, CallInitModel::class.java)
            if (model != null) {
                // The model then goes through the same result check as a normal reply, so a server
                // error body can still close the screen.
                onResponse(model, id)
                Logger.t("HMRequest").e("onError : ${e.message}")
                return
            }
        } catch (e1: Exception) {
            Logger.e("${e1.message}")
        }
        Logger.t("HMRequest").e("${Date()}\n${method}\n${fullUrl}${headerLog.element}\n${e}\n${e.message}")
        try {
            val msg = HMRequest.parse.parseError(url, e)
            // Toasts and loading changes are skipped when the host activity is missing, finishing
            // or destroyed.
            if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                if (needToastMSG) {
                    HMRequest.showMessage(activity, msg)
                }
                if (activity is BaseActivity) {
                    activity.cancelLoading()
                }
            }
        } catch (e: Exception) {
            Logger.e("${e.message}")
        }
        if (needCallBack) {
            // With needCallBack set, the screen closes when there is no host activity or the host
            // is still alive.
            if (activity == null || (!activity.isFinishing && !activity.isDestroyed)) {
                multiCallActivity.finish()
            }
        }
    }

    override fun onResponse(hmModel: HMModel, id: Int) {
        try {
            this.call.hasResponse = true
            // checkResult, given needToastMSG and the activity, decides whether the model counts
            // as a success. A rejected model is logged in full, and the screen is closed only when
            // needCallBack is set.
            if (!HMRequest.checkResult(needToastMSG, hmModel, activity)) {
                Logger.t("HMRequest")
                    .e("error\nurl:${fullUrl}${headerLog.element}\n${GsonUtil.instance.toJson(hmModel)}")
                if (needCallBack) {
                    if (activity == null) {
                        multiCallActivity.finish()
                    } else {
                        if (activity.isFinishing || activity.isDestroyed)
                            return
                        multiCallActivity.finish()
                    }
                }
                return
            }
            // Only a model that passes the check is cached, keyed by fullUrl.
            if (cache)
                Cacher.set(fullUrl, hmModel)
            if (activity == null) {
                multiCallActivity.finish()
            } else {
                if (activity.isFinishing || activity.isDestroyed)
                    return
                multiCallActivity.finish()
            }
        } catch (e: Exception) {
            // Any exception here is swallowed: the stack trace prints only in debug mode, and a
            // message is logged only when it is non-empty.
            if (HMApp.debugMode)
                e.printStackTrace()
            if (!TextUtils.isEmpty(e.message))
                Logger.e("${e.message}")
        }
    }
}
