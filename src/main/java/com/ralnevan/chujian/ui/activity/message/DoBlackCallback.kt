/*
 * Handles the HTTP result of a request started from ChatActivity, turning the response body or an
 * error into a BaseModel and reporting the outcome through ChatActivity tips. parseNetworkResponse
 * reads and parses the body. onResponse runs HMRequest.checkResult, optionally caches the result,
 * and calls setBlack(type) with a success tip when hm_valid is true, or shows a warning tip
 * otherwise. onError first tries to read the exception message as a BaseModel and hands it to
 * onResponse if that works; otherwise it logs, shows the parsed error and shows a warning tip.
 * Both paths set call.hasResponse first.
 */
package com.ralnevan.chujian.ui.activity.message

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
import java.util.Date
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Response

class DoBlackCallback(val call: RequestCall, val method: Method, val fullUrl: String, val headerLog: Ref.ObjectRef<String>, val url: String, val activity: Activity?, val needToastMsg: Boolean, val needCallBack: Boolean, val cache:Boolean, val chatActivity:ChatActivity, val type: Int) : Callback<HMModel>() {

    /**
     * Reads the body once as a string and logs it both raw and as JSON before mapping it to
     * BaseModel. Any exception, including malformed JSON, is logged and gives null rather than
     * propagating.
     */
    override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
        return try {
            val string = response.body()?.string()
            Logger.t("HMRequest").w(string.toString())
            Logger.t("HMRequest").json(string.toString())
            Gson().fromJson(string, BaseModel::class.java)
        } catch (e: Exception) {
            Logger.e(e.message.toString())
            null
        }
    }

    override fun onError(c: Call, e: Exception, id: Int) {
        call.hasResponse = true
        try {
            // Some errors carry a server JSON body as their message; if it parses to a non-null
            // model, the normal response path handles it and the generic handling below is
            // skipped.
            val result: HMModel? = Gson().fromJson(e.message, BaseModel::class.java)
            if (result != null) {
                onResponse(result, id)
                Logger.t("HMRequest").e("onError : " + e.message)
                return
            }
        } catch (ex: java.lang.Exception) {
            Logger.e(ex.message.toString())
        }
        Logger.t("HMRequest").e(Date().toString() + "\n" + method + "\n" + fullUrl + headerLog.element + "\n" + e + "\n" + e.message.toString())
        try {
            val ex = HMRequest.parse.parseError(url, e)
            // The toast and cancelLoading run only while the activity is neither finishing nor
            // destroyed, so no UI is touched on a dead window.
            if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                if (needToastMsg) {
                    HMRequest.showMessage.invoke(activity, ex)
                }
                if (activity is BaseActivity) {
                    activity.cancelLoading()
                }
            }
        } catch (ex: Exception) {
            Logger.e(ex.message.toString())
        }
        // With no activity the warning is always shown; with a finishing or destroyed activity
        // nothing is shown; otherwise the same warning follows.
        if (needCallBack) {
            // 不是Activity触发的
            if (null == activity) {
                chatActivity.showTipsWarning(null)
                return
            } else {
                if (activity.isFinishing || activity.isDestroyed) {
                    return
                }
            }
            chatActivity.showTipsWarning(null)
        }
    }

    override fun onResponse(response: HMModel, id: Int) {
        try {
            call.hasResponse = true
            // Caching under fullUrl happens only when checkResult accepts the response, so
            // rejected results are never stored.
            if (HMRequest.checkResult(needToastMsg, response, activity)) {
                if (cache) {
                    Cacher.set(fullUrl, response)
                }

                // 不是Activity触发的
                if (null == activity) {
                    // The cast assumes a BaseModel; any other HMModel type throws
                    // ClassCastException, which the catch below only logs.
                    if ((response as BaseModel).hm_valid) {
                        chatActivity.setBlack(type)
                        chatActivity.showTipsSuccess(response.hint)
                    } else {
                        chatActivity.showTipsWarning(response.hint)
                    }
                    return
                } else {
                    if (activity.isFinishing || activity.isDestroyed) {
                        return
                    }
                }
                if ((response as BaseModel).hm_valid) {
                    chatActivity.setBlack(type)
                    chatActivity.showTipsSuccess(response.hint)
                } else {
                    chatActivity.showTipsWarning(response.hint)
                }
            } else {
                // A response rejected by checkResult is still routed by hm_valid, but only when
                // needCallBack is set.
                Logger.t("HMRequest").e("error\nurl:" + fullUrl + headerLog.element + "\n" + GsonUtil.instance.toJson(response))
                if (needCallBack) {
                    // 不是Activity触发的
                    if (null == activity) {
                        if ((response as BaseModel).hm_valid) {
                            chatActivity.setBlack(type)
                            chatActivity.showTipsSuccess(response.hint)
                        } else {
                            chatActivity.showTipsWarning(response.hint)
                        }
                        return
                    } else {
                        if (activity.isFinishing || activity.isDestroyed) {
                            return
                        }
                    }
                    if ((response as BaseModel).hm_valid) {
                        chatActivity.setBlack(type)
                        chatActivity.showTipsSuccess(response.hint)
                    } else {
                        chatActivity.showTipsWarning(response.hint)
                    }
                }
            }
        } catch (e: Exception) {
            // Every failure in this method is swallowed; the stack trace prints only in debug
            // mode, and a message is logged only if it is not empty.
            if (HMApp.debugMode) {
                e.printStackTrace()
            }
            if (!TextUtils.isEmpty(e.message)) {
                Logger.e(e.message.toString())
            }
        }
    }
}
