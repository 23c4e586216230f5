/*
 * Handles a request made from VideoCallActivity whose result is shown as tips. The body is parsed
 * into a BaseModel. When hm_valid holds, the constructor's type is stored in isBlack and the hint
 * is shown as a success; otherwise the hint is shown as a warning. onError first tries to read the
 * exception message as a BaseModel and passes it to onResponse. Failing that, it shows the parsed
 * error, cancels loading, and, if needCallBack is set, shows a warning without a hint.
 */
package com.ralnevan.chujian.ui.activity.video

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
import com.ralnevan.chujian.http.BaseModel
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Response
import java.util.Date

/**
 * type is written to videoCallActivity.isBlack only when a response has hm_valid set.
 */
class DoBlackCallback(
    private val call: RequestCall,
    private val method: Method,
    private val fullUrl: String,
    private val headerLog: Ref.ObjectRef<String>,
    private val url: String,
    private val activity: Activity?,
    private val needToastMSG: Boolean,
    private val needCallBack: Boolean,
    private val cache: Boolean,
    private val videoCallActivity: VideoCallActivity,
    private val type: Int
) : Callback<HMModel>() {

    /**
     * Same read-log-deserialize sequence as the status callback, targeting BaseModel; errors are
     * logged and yield null.
     */
    override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
        try {
            val s = response.body()?.string()
            Logger.t("HMRequest").w(s.toString())
            Logger.t("HMRequest").json(s.toString())
            return Gson().fromJson<BaseModel>(s, BaseModel::class.java)
        } catch (e: Exception) {
            Logger.e(e.message.toString())
        }
        return null
    }

    override fun onError(c: Call, e: Exception, id: Int) {
        call.setHasResponse(true)
        // The error message may carry a model body; handle it as a normal response if so
        try {
            // A null message gives null from Gson and falls through; text that is not JSON throws
            // and is logged.
            val userMap = Gson().fromJson<BaseModel>(e.message, BaseModel::class.java)
            if (userMap != null) {
                onResponse(userMap, id)
                Logger.t("HMRequest").e("onError : ${e.message}")
                return
            }
        } catch (er: Exception) {
            Logger.e(er.message.toString())
        }
        Logger.t("HMRequest")
            .e("${Date()}\n${method}\n${fullUrl}${headerLog.element}\n${e}\n${e.message}")
        try {
            val msg = HMRequest.parse.parseError(url, e)
            activity?.let {
                if (it.isFinishing || it.isDestroyed) {
                    // Returning here exits onError entirely, so the warning tip below is not shown
                    // for a finishing activity.
                    return
                }
                if (needToastMSG) {
                    HMRequest.showMessage.invoke(it, msg)
                }
                if (it is BaseActivity) {
                    it.cancelLoading()
                }
            }
        } catch (er: Exception) {
            Logger.e(er.message.toString())
        }
        if (needCallBack) {
            activity?.let {
                if (it.isFinishing || it.isDestroyed) {
                    return
                }
            }
            // Reached only with needCallBack set and the activity either null or still alive; null
            // is passed as the hint.
            videoCallActivity.showTipsWarning(null)
        }
    }

    override fun onResponse(response: HMModel, id: Int) {
        try {
            call.setHasResponse(true)
            // A response failing checkResult is still turned into a tip when needCallBack is set,
            // but it is never cached.
            if (!HMRequest.checkResult(needToastMSG, response, activity)) {
                Logger.t("HMRequest").e("error\nurl:${fullUrl}${headerLog.element}\n${GsonUtil.instance.toJson(response)}")
                if (needCallBack) {
                    if (activity == null) {
                        // A response that is not a BaseModel makes this cast throw, which the
                        // outer catch logs.
                        val model = response as BaseModel
                        if (model.hm_valid) {
                            // isBlack changes only on a valid response; an invalid one leaves the
                            // earlier value and only shows the warning.
                            videoCallActivity.isBlack = type
                            videoCallActivity.showTipsSuccess(model.hint)
                        } else {
                            videoCallActivity.showTipsWarning(model.hint)
                        }
                    } else {
                        if (activity.isFinishing || activity.isDestroyed) {
                            return
                        }
                        val model = response as BaseModel
                        if (model.hm_valid) {
                            videoCallActivity.isBlack = type
                            videoCallActivity.showTipsSuccess(model.hint)
                        } else {
                            videoCallActivity.showTipsWarning(model.hint)
                        }
                    }
                }
                return
            }
            // The cache is written before the activity lifecycle check.
            if (cache) {
                Cacher.set(fullUrl, response)
            }
            if (activity == null) {
                val model = response as BaseModel
                if (model.hm_valid) {
                    videoCallActivity.isBlack = type
                    videoCallActivity.showTipsSuccess(model.hint)
                } else {
                    videoCallActivity.showTipsWarning(model.hint)
                }
            } else {
                // A finishing or destroyed activity gets no tip and no isBlack update.
                if (activity.isFinishing || activity.isDestroyed) {
                    return
                }
                val model = response as BaseModel
                if (model.hm_valid) {
                    videoCallActivity.isBlack = type
                    videoCallActivity.showTipsSuccess(model.hint)
                } else {
                    videoCallActivity.showTipsWarning(model.hint)
                }
            }
        } catch (e: Exception) {
            // Any exception from the cast or the tip calls stops handling; the stack trace is
            // printed only in debugMode.
            if (HMApp.debugMode) {
                e.printStackTrace()
            }
            if (!TextUtils.isEmpty(e.message)) {
                Logger.e("${e.message}")
            }
        }
    }
}
