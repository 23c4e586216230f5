/*
 * Receives the reply to the request that loads a call's initial data and hands that data to the
 * multi-call screen. The body is logged and parsed into a CallInitModel. On failure, onError tries
 * to parse the exception message as that model and routes it through onResponse. If that fails, it
 * logs, shows the parsed error and cancels loading on a live activity. onResponse stores the
 * model's data in multiCallActivity.initData and then calls refreshUI, so initData is in place
 * before the redraw. A null data field, or a finishing or destroyed host activity, ends handling
 * without any update.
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

class LoadDataCallback(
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
            // As in the other callbacks, a null body yields the text "null" and therefore a null
            // model.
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
        // hasResponse is set first, so the call is marked answered even when parsing the error
        // fails.
        this.call.hasResponse = true
        // The error message may carry the server's JSON body
        try {
            // A JSON error body carried in the message is treated like a normal reply and goes
            // through the result check in onResponse.
            val model: HMModel? = Gson().fromJson(e.message, CallInitModel::class.java)
            if (model != null) {
                onResponse(model, id)
                Logger.t("HMRequest").e("onError : ${e.message}")
                return
            }
        } catch (e1: Exception) {
            Logger.e("${e1.message}")
        }
        Logger.t("HMRequest").e("${Date()}\n${method}\n${fullUrl}${headerLog.element}\n${e}\n${e.message}")
        try {
            // parseError turns the url and exception into the text shown when needToastMSG is set.
            val msg = HMRequest.parse.parseError(url, e)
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
            if (activity == null || activity.isFinishing || !activity.isDestroyed) {
                // no error handler for this request
            }
        }
    }

    override fun onResponse(hmModel: HMModel, id: Int) {
        try {
            this.call.hasResponse = true
            // When checkResult rejects the model and needCallBack is set, its data is still
            // applied to the screen the same way as for a passing reply; without needCallBack the
            // method returns after logging.
            if (!HMRequest.checkResult(needToastMSG, hmModel, activity)) {
                Logger.t("HMRequest")
                    .e("error\nurl:${fullUrl}${headerLog.element}\n${GsonUtil.instance.toJson(hmModel)}")
                if (needCallBack) {
                    if (activity == null) {
                        // The cast expects the CallInitModel built by parseNetworkResponse; any
                        // other type throws ClassCastException, which the outer catch logs.
                        val callInitModel = hmModel as CallInitModel
                        // Null data returns early, leaving the screen's existing initData and UI
                        // untouched.
                        val callInitData = callInitModel.data ?: return
                        // initData is assigned before refreshUI so that the redraw reads the new
                        // data.
                        multiCallActivity.initData = callInitData
                        multiCallActivity.refreshUI()
                    } else {
                        if (activity.isFinishing || activity.isDestroyed)
                            return
                        val callInitModel = hmModel as CallInitModel
                        val callInitData = callInitModel.data ?: return
                        multiCallActivity.initData = callInitData
                        multiCallActivity.refreshUI()
                    }
                }
                return
            }
            // Only models that pass the check are cached, under fullUrl.
            if (cache)
                Cacher.set(fullUrl, hmModel)
            if (activity == null) {
                val callInitModel = hmModel as CallInitModel
                val callInitData = callInitModel.data ?: return
                multiCallActivity.initData = callInitData
                multiCallActivity.refreshUI()
            } else {
                // Once the host activity is finishing or destroyed, no data is applied and no
                // refresh happens.
                if (activity.isFinishing || activity.isDestroyed)
                    return
                val callInitModel = hmModel as CallInitModel
                val callInitData = callInitModel.data ?: return
                multiCallActivity.initData = callInitData
                multiCallActivity.refreshUI()
            }
        } catch (e: Exception) {
            // Exceptions, including a failed cast, are swallowed: the stack trace prints in debug
            // mode, and a non-empty message is logged.
            if (HMApp.debugMode)
                e.printStackTrace()
            if (!TextUtils.isEmpty(e.message))
                Logger.e("${e.message}")
        }
    }
}
