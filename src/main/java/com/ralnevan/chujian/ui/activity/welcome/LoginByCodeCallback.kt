/*
 * Handles the response to a login-by-code request and passes a valid result to logoActivity.
 * parseNetworkResponse always turns the body into a UidModel, and onResponse checks it with
 * HMRequest.checkResult. On success it may cache the model under fullUrl, then cancels
 * logoActivity's loading state and calls doLogin when the model is valid. onError first tries to
 * read the exception message as UidModel JSON; if that works it sends the model through
 * onResponse. Otherwise it logs, shows a parsed error and cancels loading. Both paths set
 * call.hasResponse, and headerLog.element is read only when a log line is built.
 */
package com.ralnevan.chujian.ui.activity.welcome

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
import com.ralnevan.chujian.http.UidModel
import java.util.Date
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Response

/**
 * activity may be null; then the finishing and destroyed checks are skipped and results go
 * straight to logoActivity, while cache defaults to false so nothing is stored unless asked.
 */
class LoginByCodeCallback(private val activity: Activity?,
                          private val logoActivity: LogoActivity,
                          private val needToastMSG: Boolean,
                          private val needCallBack: Boolean,
                          private val cache: Boolean = false,
                          private val call: RequestCall,
                          private val method: Method,
                          private val fullUrl: String,
                          private val headerLog: Ref.ObjectRef<String>,
                          private val url: String) : Callback<HMModel>() {

    override fun onResponse(response: HMModel, id: Int) {
        try {
            // Set first, so the call counts as answered even if a cast below throws.
            call.hasResponse = true
            // A false result counts as a failure; the URL, the header text and the whole response
            // as JSON are logged.
            if (!HMRequest.checkResult(needToastMSG, response, activity)) {
                Logger.t("HMRequest").e(
                    "error\nurl:" + fullUrl + headerLog.element + "\n" + GsonUtil.instance.toJson(
                        response
                    )
                )
                // With needCallBack set, a rejected response still reaches logoActivity, but
                // doLogin runs only when the model's valid flag is true.
                if (needCallBack) {
                    if (activity == null) {
                        // If the response is not a UidModel this cast throws; the catch below only
                        // logs it, so cancelLoading is not reached.
                        response as UidModel
                        logoActivity.cancelLoading()
                        response.takeIf { it.valid }?.run { logoActivity.doLogin(this.data) }
                    } else {
                        // Returning here for a finishing or destroyed activity skips both
                        // cancelLoading and doLogin.
                        if (activity.isFinishing || activity.isDestroyed) return
                        response as UidModel
                        logoActivity.cancelLoading()
                        response.takeIf { it.valid }?.run { logoActivity.doLogin(this.data) }
                    }
                }
                return
            }
            // Caching happens only on the success path, keyed by the full URL.
            if (cache) {
                Cacher.set(fullUrl, response)
            }
            if (activity == null) {
                response as UidModel
                logoActivity.cancelLoading()
                response.takeIf { it.valid }?.run { logoActivity.doLogin(this.data) }
            } else {
                if (activity.isFinishing || activity.isDestroyed) return
                response as UidModel
                logoActivity.cancelLoading()
                response.takeIf { it.valid }?.run { logoActivity.doLogin(this.data) }
            }
        } catch (e: Exception) {
            // Exceptions are only logged: a stack trace in debug mode, and the message only when
            // it is not empty.
            if (HMApp.debugMode) {
                e.printStackTrace()
            }
            if (!TextUtils.isEmpty(e.message)) {
                Logger.e("" + e.message)
            }
        }

    }

    /**
     * The body is read once as a string and logged raw and as formatted JSON; any read or parse
     * exception returns null.
     */
    override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
        try {
            val json = response.body()?.string()
            Logger.t("HMRequest").w(json.toString())
            Logger.t("HMRequest").json(json.toString())
            val t: HMModel? = Gson().fromJson(json, UidModel::class.java)
            return t
        } catch (e: Exception) {
            Logger.e(e.message.toString())
        }

        return null
    }

    /**
     * The flag is set before any parsing, so it holds even if everything below fails.
     */
    override fun onError(c: Call, e: Exception, id: Int) {
        call.hasResponse = true
        try {
            // Error text that is UidModel JSON is handled like a normal response and the rest is
            // skipped; text that is not JSON throws and is caught below.
            Gson().fromJson(e.message, UidModel::class.java)?.let {
                onResponse(it, id)
                Logger.t("HMRequest").e("onError : ${e.message}")
                return
            }
        } catch (ex: java.lang.Exception) {
            Logger.e(ex.message.toString())
        }
        Logger.t("HMRequest").e(
            "" + Date().toString()
                    + "\n" + method
                    + "\n" + fullUrl + headerLog.element + "\n" + e.toString() + "\n" + e.message.toString()
        )
        try {
            val errorMessage = HMRequest.parse.parseError(url, e)
            // The message is shown only when asked for and the activity is still alive.
            if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                if (needToastMSG) {
                    HMRequest.showMessage(activity, errorMessage)
                }
                if (activity is BaseActivity) {
                    activity.cancelLoading()
                }
            }
        } catch (ex: Exception) {
            Logger.e(ex.message.toString())
        }
        // logoActivity's loading is cancelled when there is no activity or the activity is still
        // alive.
        if (needCallBack) {
            if (activity == null || (!activity.isFinishing && !activity.isDestroyed))
                logoActivity.cancelLoading()
        }
    }
}
