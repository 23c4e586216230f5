/*
 * Reacts to the result of a one-key login attempt on LogoActivity. On a success code with a
 * non-empty OneKeyLoginController token, it releases the controller, shows loading and sends the
 * token with App's common params to the smart-register URL. The OkHttp request is built from
 * HMRequest's method, headers and timeouts and tracked on the activity. The reply is parsed as
 * UidModel, and a valid one goes to LogoActivity.doLogin. On any other code, the retry flag splits
 * the path: a first attempt turns WIFI off and starts the one-key login again, while a repeat
 * failure shows the message.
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
import com.hm.library.http.okhttp.OkHttpUtils
import com.hm.library.http.okhttp.callback.Callback
import com.hm.library.util.GsonUtil
import com.hm.onekey.login.OKLoginListener
import com.hm.onekey.login.OneKeyLoginController
import com.orhanobut.logger.Logger
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.http.HttpUrl
import com.ralnevan.chujian.http.UidModel
import com.ralnevan.chujian.util.WifiUtil
import java.util.Date
import okhttp3.Call
import okhttp3.Response

/**
 * retry marks an attempt made after switching WIFI off, as the loginByOnekey(true) call below
 * starts one.
 */
class OnekeyLoginListener(private val activity: LogoActivity, private val retry: Boolean) :
    OKLoginListener {

    override fun onResult(code: Int, msg: String?) {
        // Codes 0 and 1011 both take the request path. A success code with an empty token does
        // nothing, not even closing loading.
        if (code == 0 || code == 1011) {
            if (!OneKeyLoginController.token.isNullOrEmpty()) {


                // The token is read again after destory through token!!, which throws if it has
                // become null.
                OneKeyLoginController.destory()

                activity.showLoading()

                // The anonymous callback below reads these locals. Caching is off and needCallBack
                // is fixed to true for this request.
                val params = App.instance.createParams()
                params["token"] = OneKeyLoginController.token!!

                val url = HttpUrl.login_smartRegister
                val requestActivity: Activity? = activity
                val method = HMRequest.method
                val header = HMRequest.header
                val needToastMSG = HMRequest.baseNeedToastMSG
                val needCallBack = true
                val cache = false

                // GET builds a query request. Every other method posts, with the flag set only for
                // POST_JSON.
                val builder = when (method) {
                    Method.GET -> OkHttpUtils.get()
                    else -> OkHttpUtils.post(method == Method.POST_JSON)
                }
                for (key in params.keys) {
                    // A null param value is sent as the text "null", because toString on a null
                    // value gives that string.
                    builder.addParams(key, params[key].toString())
                }

                // Headers a=1 and b=2 give "\nheader:a=1&b=2&" before trimming and
                // "\nheader:a=1&b=2" after. With no headers, the trim cuts the colon and leaves
                // "\nheader".
                var headerLog = "\nheader:"
                for (key in header.keys) {
                    builder.addHeader(key, header[key])
                    headerLog = headerLog + key + "=" + header[key] + "&"
                }
                // drop the trailing separator
                headerLog = headerLog.substring(0, headerLog.length - 1)

                // The User-Agent is added outside the loop, so it never appears in headerLog.
                builder.addHeader("User-Agent", HMApp.deviceInfo.toString())

                // fullUrl, which joins url and params, is used for logging. The request itself is
                // built from the bare url, with the params attached through the builder.
                val fullUrl = HMRequest.getFullURL(url, params)
                Logger.t("HMRequest").w(Date().toString() + "\n" + method + "\nurl:" + fullUrl + headerLog)

                val call = builder.url(url).build()
                call.connTimeOut(HMRequest.connTimeOut)
                call.readTimeOut(HMRequest.readTimeOut)
                call.writeTimeOut(HMRequest.writeTimeOut)

                // The is-check also rules out null. The call is tracked only while the activity is
                // alive, and an exception during pruning is swallowed, so it does not stop the
                // request.
                if (requestActivity != null && requestActivity is BaseActivity) {
                    if (!requestActivity.isFinishing && !requestActivity.isDestroyed) {
                        try {
                            // forget calls that already got a response, then track this one
                            val callList = requestActivity.hmRequstCallList
                            // Walking from the end keeps the indexes of items not yet visited
                            // stable while removing. For example, removing index 3 of 5 leaves
                            // indexes 0 to 2 unchanged.
                            for (i in callList.size - 1 downTo 0) {
                                if (callList[i].hasResponsed()) {
                                    callList.removeAt(i)
                                }
                            }
                            requestActivity.hmRequstCallList.add(call)
                        } catch (e: Exception) {
                        }
                    }
                }

                // The request id passed with this callback is 0.
                call.execute(object : Callback<HMModel>() {

                    override fun onResponse(response: HMModel, id: Int) {
                        try {
                            call.setHasResponse(true)

                            // requestActivity holds the non-null activity, so only the lifecycle
                            // tests matter. A rejected model that is still valid goes on to
                            // doLogin.
                            if (!HMRequest.checkResult(needToastMSG, response, requestActivity)) {
                                Logger.t("HMRequest").e("error\nurl:" + fullUrl + headerLog + "\n" + GsonUtil.instance.toJson(response))
                                if (needCallBack) {
                                    if (requestActivity == null || !requestActivity.isFinishing && !requestActivity.isDestroyed) {
                                        // A non-UidModel throws here and is caught below, leaving
                                        // loading shown.
                                        response as UidModel
                                        activity.cancelLoading()
                                        if (response.valid) {
                                            activity.doLogin(response.data)
                                        }
                                    }
                                }
                                return
                            }

                            // cache is false, so nothing is stored here.
                            if (cache) {
                                Cacher.set(fullUrl, response)
                            }
                            if (requestActivity == null || !requestActivity.isFinishing && !requestActivity.isDestroyed) {
                                response as UidModel
                                activity.cancelLoading()
                                if (response.valid) {
                                    activity.doLogin(response.data)
                                }
                            }
                        } catch (ex: Exception) {
                            if (HMApp.debugMode) {
                                ex.printStackTrace()
                            }
                            if (!TextUtils.isEmpty(ex.message)) {
                                Logger.e("" + ex.message)
                            }
                        }
                    }

                    // Every body is read as UidModel. A parse failure is logged and yields null.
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

                    override fun onError(c: Call, e: Exception, id: Int) {
                        // The call is flagged before parsing, so it counts as answered even when
                        // the rest throws.
                        call.setHasResponse(true)
                        try {
                            // Error text that parses as a UidModel is handled as a normal reply,
                            // and the generic path below is skipped.
                            val model = Gson().fromJson(e.message, UidModel::class.java)
                            if (model != null) {
                                onResponse(model, id)
                                Logger.t("HMRequest").e("onError : " + e.message)
                                return
                            }
                        } catch (ex: Exception) {
                            Logger.e(ex.message.toString())
                        }

                        Logger.t("HMRequest").e(Date().toString() + "\n" + method + "\n" + fullUrl + headerLog + "\n" + e + "\n" + e.message)
                        try {
                            // The message from parseError is shown only when needToastMSG is set,
                            // and a BaseActivity also gets its loading closed.
                            val errStr = HMRequest.parse.parseError(url, e)
                            if (requestActivity != null && !requestActivity.isFinishing && !requestActivity.isDestroyed) {
                                if (needToastMSG) HMRequest.showMessage(requestActivity, errStr)
                                if (requestActivity is BaseActivity) {
                                    requestActivity.cancelLoading()
                                }
                            }
                        } catch (ex: Exception) {
                            Logger.e(ex.message.toString())
                        }

                        // needCallBack is always true here, so LogoActivity's loading is closed
                        // whenever the activity is alive.
                        if (needCallBack) {
                            if (requestActivity == null || !requestActivity.isFinishing && !requestActivity.isDestroyed) {
                                activity.cancelLoading()
                            }
                        }
                    }
                }, 0)
            }
        } else {
            // The first failure switches WIFI off through the application context. Only when
            // switchWifi reports success does it retry after 3000 ms and return before the warning
            // below.
            if (!retry) {
                // first failure: turn off WIFI and try again over mobile data
                if (WifiUtil.switchWifi(activity.application, false)) {
                    activity.runDelayed({ activity.loginByOnekey(true) }, 3000L)
                    return

                }
            } else {
                activity.showTips(msg)
            }
            // Both a second failure and a first attempt whose WIFI switch failed end here: loading
            // closes and a warning tip appears after 1500 ms.
            activity.cancelLoading()
            activity.runDelayed({ activity.showTipsWarning("首次使用请关闭WIFI并开启流量") }, 1500L)
        }
    }
}
