/*
 * Handles the result of a user-info HTTP request: parseNetworkResponse turns the raw body into a
 * UserInfoModel, and then either onResponse or onError runs. onError first tries to read its
 * exception message as a model and, if that works, hands it to onResponse, so both paths can end
 * in the same result check. Both callbacks mark the shared RequestCall as answered before anything
 * else. A result is cached only when it passes the check, and any exception is logged rather than
 * rethrown.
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
import com.ralnevan.chujian.http.UserInfoModel
import java.util.Date
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Response

/**
 * Bundles the request context so the callbacks can log and report without reaching back to the
 * caller: the call to mark as answered, the method and full URL plus header text for log lines,
 * the short url for error parsing, an optional activity for toasts and loading state, and three
 * flags for toasting, callback handling and caching.
 */
class VideoCallLoadDataCallback(
    private val call: RequestCall,
    private val method: Method,
    private val fullUrl: String,
    private val headerLog: Ref.ObjectRef<String>,
    private val url: String,
    private val activity: Activity?,
    private val needToastMSG: Boolean,
    private val needCallBack: Boolean,
    private val cache: Boolean
) : Callback<HMModel>() {
    /**
     * The body can be read only once, so it is kept in one string for both log calls and the
     * parse; a read or JSON failure is logged and yields null instead of propagating.
     */
    override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
        return try {
            val string = response.body()?.string()
            Logger.t("HMRequest").w(string.toString())
            Logger.t("HMRequest").json(string.toString())
            Gson().fromJson<UserInfoModel>(string, UserInfoModel::class.java)
        } catch (e: Exception) {
            Logger.e(e.message.toString())
            null
        }
    }

    override fun onError(
        c: Call,
        e: Exception,
        id: Int
    ) {
        // Set before any parsing, so the call counts as answered even when the rest of this method
        // fails.
        call.hasResponse = true
        try {
            // the error message may itself carry a server model
            val gson = Gson().fromJson<UserInfoModel>(e.message, UserInfoModel::class.java)
            // A null message makes Gson return null, and non-JSON text throws into the catch
            // below; both fall through to the plain error report.
            if (gson != null) {
                onResponse(gson, id)
                Logger.t("HMRequest").e("onError : " + e.message)
                return
            }
        } catch (e: Exception) {
            Logger.e(e.message.toString())
        }
        Logger.t("HMRequest")
            .e("${Date()}\n$method\n$fullUrl${headerLog.element}\n$e\n${e.message}")
        try {
            // The toast and cancelLoading are skipped when the activity is absent, finishing or
            // destroyed, so a closed screen is never touched.
            val errorMessage: String = HMRequest.parse.parseError(url, e)
            if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                if (needToastMSG) {
                    HMRequest.showMessage.invoke(activity, errorMessage)
                }
                if (activity is BaseActivity) {
                    activity.cancelLoading()
                }
            }
        } catch (e2: Exception) {
            Logger.e(e2.message.toString())
        }
        if (needCallBack && activity != null && !activity.isFinishing) {
            activity.isDestroyed
        }
    }

    override fun onResponse(response: HMModel, id: Int) {
        try {
            call.hasResponse = true
            // checkResult receives needToastMSG and the activity, so the decision whether to show
            // a server message to the user is made there.
            val checkResult = HMRequest.checkResult(needToastMSG, response, activity)
            if (!checkResult) {
                Logger.t("HMRequest").e("error\nurl:" + fullUrl + headerLog.element + "\n" + GsonUtil.instance.toJson(response))
                if (needCallBack) {
                    if (activity == null) {
                    } else if (!activity.isFinishing && !activity.isDestroyed) {
                    }
                }
            } else {
                // Only results that pass the check are stored, keyed by fullUrl including its
                // query.
                if (cache) {
                    Cacher.set(fullUrl, response)
                }
                if (activity == null) {}
                else if (!activity.isFinishing && !activity.isDestroyed) {}
            }
        } catch (e: Exception) {
            // The stack trace is printed only in debug builds; the message is logged only if it is
            // non-empty.
            if (HMApp.debugMode) {
                e.printStackTrace()
            }
            if (!TextUtils.isEmpty(e.message)) {
                Logger.e("" + e.message)
            }
        }
    }

}
