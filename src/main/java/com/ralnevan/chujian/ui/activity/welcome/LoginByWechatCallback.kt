/*
 * Handles the HTTP reply to a login request for LogoActivity, reading every body as a UidModel and
 * passing the data of a valid one to LogoActivity.doLogin. parseNetworkResponse turns the raw body
 * into the model. onResponse checks it with HMRequest.checkResult, may cache it under fullUrl,
 * then hands it on. onError first tries to read the exception message as a UidModel and sends it
 * back through onResponse, and otherwise shows an error message. Both paths mark the shared
 * RequestCall as answered and close LogoActivity's loading state, while activity only decides
 * whether the callback still acts.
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
 * headerLog is a Ref holder whose element is appended to every log line. activity may be null, in
 * which case no lifecycle check is made. needCallBack decides whether a rejected or failed reply
 * still reaches logoActivity.
 */
class LoginByWechatCallback(
    private val call: RequestCall,
    private val method: Method,
    private val fullUrl: String,
    private val headerLog: Ref.ObjectRef<String>,
    private val url: String,
    private val activity: Activity?,
    private val needToastMSG: Boolean,
    private val needCallBack: Boolean,
    private val cache: Boolean,
    private val logoActivity: LogoActivity
) : Callback<HMModel>() {

    override fun onResponse(response: HMModel, id: Int) {
        try {
            // Calls flagged this way are the ones OnekeyLoginListener removes from
            // BaseActivity.hmRequstCallList before it tracks a new call.
            call.setHasResponse(true)

            // When checkResult rejects the model, which may show its message if needToastMSG is
            // set, the error is logged. With needCallBack, a valid model still reaches doLogin;
            // only the caching step below is skipped.
            if (!HMRequest.checkResult(needToastMSG, response, activity)) {
                Logger.t("HMRequest").e("error\nurl:" + fullUrl + headerLog.element + "\n" + GsonUtil.instance.toJson(response))
                if (needCallBack) {
                    if (activity == null) {
                        // A model that is not a UidModel throws ClassCastException here, which the
                        // outer catch only logs, so the loading state stays shown.
                        response as UidModel
                        logoActivity.cancelLoading()
                        if (response.valid) {
                            logoActivity.doLogin(response.data)
                        }
                    } else {
                        // A finishing or destroyed activity gets no UI work, so a late reply does
                        // nothing.
                        if (!activity.isFinishing && !activity.isDestroyed) {
                            response as UidModel
                            logoActivity.cancelLoading()
                            if (response.valid) {
                                logoActivity.doLogin(response.data)
                            }
                        }
                    }
                }
                return
            }

            // Only models that passed checkResult are cached, keyed by fullUrl.
            if (cache) {
                Cacher.set(fullUrl, response)
            }
            if (activity == null) {
                response as UidModel
                logoActivity.cancelLoading()
                if (response.valid) {
                    logoActivity.doLogin(response.data)
                }
            } else {
                if (!activity.isFinishing && !activity.isDestroyed) {
                    response as UidModel
                    logoActivity.cancelLoading()
                    if (response.valid) {
                        logoActivity.doLogin(response.data)
                    }
                }
            }
        } catch (ex: Exception) {
            // Any exception ends here, including a failed cast or one thrown by doLogin. Stack
            // traces print only in debug mode, and the message is logged only if it is not empty.
            if (HMApp.debugMode) {
                ex.printStackTrace()
            }
            if (!TextUtils.isEmpty(ex.message)) {
                Logger.e("" + ex.message)
            }
        }

    }

    /**
     * The body is read once as a string, logged both raw and as JSON, and parsed as UidModel. A
     * null body gives a null model, and malformed JSON is logged and returns null.
     */
    override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
        try {
            val result = response.body()?.string()
            Logger.t("HMRequest").w(result.toString())
            Logger.t("HMRequest").json(result.toString())
            return Gson().fromJson(result, UidModel::class.java)
        } catch (e: Exception) {
            Logger.e(e.message.toString())
        }
        return null
    }

    /**
     * The call is flagged as answered first, so it counts as finished even if the rest throws.
     */
    override fun onError(c: Call, e: Exception, id: Int) {
        call.setHasResponse(true)
        try {
            // A message that parses as a UidModel is handled as a normal reply, and the generic
            // error path is skipped. Plain text makes Gson throw, which is logged and falls
            // through, and a null message parses to null.
            val u = Gson().fromJson(e.message, UidModel::class.java)
            if (u != null) {
                onResponse(u, id)
                Logger.t("HMRequest").e("onError : " + e.message)
                return

            }
        } catch (e: Exception) {
            Logger.e(e.message.toString())
        }


        Logger.t("HMRequest").e(Date().toString() + "\n" + method + "\n" + fullUrl + headerLog.element + "\n" + e + "\n" + e.message)
        try {
            // parseError turns the exception into a user message. It is shown only with
            // needToastMSG and a live activity, and a BaseActivity also has its loading closed.
            val errStr = HMRequest.parse.parseError(url, e)
            if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                if (needToastMSG) HMRequest.showMessage(activity, errStr)
                if (activity is BaseActivity) {
                    activity.cancelLoading()
                }
            }
        } catch (ex: Exception) {
            Logger.e(ex.message.toString())
        }

        // Separately from the block above, logoActivity's loading is closed when needCallBack is
        // set and the activity is null or still alive.
        if (needCallBack) {
            if (activity == null || !activity.isFinishing && !activity.isDestroyed) {
                logoActivity.cancelLoading()
            }
        }
    }

}
