/*
 * Handles the response to a request that changes a friend's block state, and reports the result
 * through FriendDetailActivity. parseNetworkResponse reads the body, logs it and maps it to
 * BaseModel. onResponse checks the result with HMRequest.checkResult, caches it when asked, and
 * then calls setBlack(type) plus showTipsSuccess when hm_valid is set, or showTipsWarning
 * otherwise. onError first tries to treat the exception message as a BaseModel and pass it to
 * onResponse. UI updates run only when activity is null or neither finishing nor destroyed.
 */
package com.ralnevan.chujian.ui.activity.friend.detail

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

class FriendDetailBlackCallback(
    private val call: RequestCall,
    private val method: Method,
    private val fullUrl: String,
    private val headerLog: Ref.ObjectRef<String>,
    private val url: String,
    private val activity: Activity?,
    private val needToastMsg: Boolean,
    private val needCallBack: Boolean,
    private val cache: Boolean,
    private val friendDetailActivity: FriendDetailActivity,
    private val type: Int
) : Callback<HMModel>() {

    @Throws(Exception::class)
    override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
        try {
            // The body can be consumed only once. A null body gives a null string, which Gson maps
            // to null.
            val string = response.body?.string()
            Logger.t("HMRequest").w("$string")
            Logger.t("HMRequest").json("$string")
            // Any read or parse failure is logged and turns into a null result.
            return Gson().fromJson(string, BaseModel::class.java)
        } catch (e: Exception) {
            Logger.e("${e.message}")
        }
        return null
    }

    override fun onError(c: Call, e: Exception, id: Int) {
        call.hasResponse = true
        try {
            // A JSON error body carried in the message is handled as a normal response, and the
            // generic error path is skipped. A null or non-JSON message falls through to the
            // generic path.
            val resEntity = Gson().fromJson(e.message, BaseModel::class.java)
            if (resEntity != null) {
                onResponse(resEntity, id)
                Logger.t("HMRequest").e("onError : " + e.message)
                return
            }
        } catch (e2: Exception) {
            Logger.e("${e2.message}")
        }

        // headerLog is a shared Ref, so the header text logged is whatever it holds when this line
        // runs.
        Logger.t("HMRequest").e(Date().toString() + "\n" + method + "\n" + fullUrl + headerLog.element + "\n" + e + "\n" + e.message)
        try {
            val error = HMRequest.parse.parseError(url, e)
            // The toast and the loading cancel run only on a live activity. A failure here is
            // caught so the callback below still runs.
            if (activity != null) {
                if (!activity.isFinishing && !activity.isDestroyed) {
                    if (needToastMsg) {
                        HMRequest.showMessage(activity, error)
                    }
                    if (activity is BaseActivity) {
                        activity.cancelLoading()
                    }
                }
            }
        } catch (e2: Exception) {
            Logger.e("${e2.message}")
        }

        if (needCallBack) {
            if (activity == null || !activity.isFinishing && !activity.isDestroyed) {
                // A null hint is passed because a transport error carries no server hint.
                friendDetailActivity.showTipsWarning(null)
            }
        }
    }

    override fun onResponse(response: HMModel, id: Int) {
        try {
            call.hasResponse = true
            // When the check fails, the result is logged and caching is skipped. With needCallBack
            // set, the same hm_valid branching still runs.
            if (!HMRequest.checkResult(needToastMsg, response, activity)) {
                Logger.t("HMRequest").e("error\nurl:$fullUrl${headerLog.element}\n${GsonUtil.instance.toJson(response)}")
                if (needCallBack) {
                    if (activity == null) {
                        // The cast assumes the model came from BaseModel parsing. A
                        // ClassCastException is swallowed by the catch below.
                        if ((response as BaseModel).hm_valid) {
                            friendDetailActivity.setBlack(type)
                            friendDetailActivity.showTipsSuccess(response.hint)
                        } else
                            friendDetailActivity.showTipsWarning(response.hint)
                        return
                    }
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        if ((response as BaseModel).hm_valid) {
                            friendDetailActivity.setBlack(type)
                            friendDetailActivity.showTipsSuccess(response.hint)
                        } else
                            friendDetailActivity.showTipsWarning(response.hint)
                    }
                }
                return
            }
            // Only results that pass checkResult are cached, keyed by fullUrl.
            if (cache) {
                Cacher.set(fullUrl, response)
            }
            if (activity == null) {
                    if ((response as BaseModel).hm_valid) {
                        friendDetailActivity.setBlack(type)
                        friendDetailActivity.showTipsSuccess(response.hint)
                    } else
                        friendDetailActivity.showTipsWarning(response.hint)
                return
            }
            if (!activity.isFinishing && !activity.isDestroyed) {
                    if ((response as BaseModel).hm_valid) {
                        friendDetailActivity.setBlack(type)
                        friendDetailActivity.showTipsSuccess(response.hint)
                    } else
                        friendDetailActivity.showTipsWarning(response.hint)
            }
        } catch (e: Exception) {
            // Exceptions are swallowed. The stack trace prints only in debug mode, and the message
            // is logged only when it is non-empty.
            if (HMApp.debugMode)
                e.printStackTrace()
            if (!TextUtils.isEmpty(e.message))
                Logger.e(e.message + "")
        }

    }
}
