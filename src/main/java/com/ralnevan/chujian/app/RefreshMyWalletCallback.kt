/*
 * Handles the response to a wallet request, following the same flow as the user-info callback but
 * with WalletModel and app.myWallet. parseNetworkResponse parses the body into a WalletModel, and
 * onResponse or onError then runs. A non-null wallet in the response replaces app.myWallet and is
 * passed to callback. Otherwise the wallet already stored is passed on, or nothing when none is
 * stored. An activity that is finishing or destroyed blocks the callback.
 */
package com.ralnevan.chujian.app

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
import com.ralnevan.chujian.http.WalletInfo
import com.ralnevan.chujian.http.WalletModel
import java.util.Date
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Response

class RefreshMyWalletCallback(
        private val call: RequestCall,
        private val method: Method,
        private val fullUrl: String,
        private val headerLog: Ref.ObjectRef<String>,
        private val url: String,
        private val activity: Activity?,
        private val needToastMsg: Boolean,
        private val needCallBack: Boolean,
        private val cache: Boolean,
        private val app: App,
        private val callback: (WalletInfo) -> Unit
) : Callback<HMModel>() {

    override fun onResponse(response: HMModel, id: Int) {
        try {
            // The answered flag is set first, before any cast or callback can throw.
            call.setHasResponse(true)
            // A rejected result is not cached. The callback still gets a wallet if one is
            // available, but only when needCallBack is true. Accepted results reach the callback
            // whatever needCallBack is.
            if (!HMRequest.checkResult(needToastMsg, response, activity)) {
                Logger.t("HMRequest").e("error\nurl:" + fullUrl + headerLog.element + "\n" + GsonUtil.instance.toJson(response))
                if (needCallBack) {
                    if (activity == null) {
                        // A response that is not a WalletModel throws ClassCastException here. The
                        // outer catch logs it, and no callback follows.
                        val model = response as WalletModel
                        if (model.data?.wallet != null) {
                            app.myWallet = model.data?.wallet
                            callback.invoke(app.myWallet!!)
                        } else {
                            // There is no wallet in the reply and none stored, so the method
                            // returns silently.
                            if (app.myWallet == null) {
                                return
                            }
                            callback.invoke(app.myWallet!!)
                        }
                    } else if (!activity.isFinishing && !activity.isDestroyed) {
                        val model = response as WalletModel
                        if (model.data?.wallet != null) {
                            app.myWallet = model.data?.wallet
                            callback.invoke(app.myWallet!!)
                        } else {
                            if (app.myWallet == null) {
                                return
                            }
                            callback.invoke(app.myWallet!!)
                        }
                    }
                }
                return
            }
            // Caching uses fullUrl as its key and happens only after checkResult passes.
            if (cache) {
                Cacher.set(fullUrl, response)
            }
            // A null activity means no lifecycle check. A given activity must still be alive for
            // the callback to run.
            if (activity == null) {
                val model = response as WalletModel
                if (model.data?.wallet != null) {
                    app.myWallet = model.data?.wallet
                    callback.invoke(app.myWallet!!)
                } else {
                    if (app.myWallet == null) {
                        return
                    }
                    callback.invoke(app.myWallet!!)
                }
            } else if (!activity.isFinishing && !activity.isDestroyed) {
                val model = response as WalletModel
                if (model.data?.wallet != null) {
                    app.myWallet = model.data?.wallet
                    callback.invoke(app.myWallet!!)
                } else {
                    if (app.myWallet == null) {
                        return
                    }
                    callback.invoke(app.myWallet!!)
                }
            }
        } catch (e: Exception) {
            // Exceptions from casts or from the callback itself stop here. Printing them depends
            // on debug mode, and messages are logged only when non-empty.
            if (HMApp.debugMode) {
                e.printStackTrace()
            }
            if (!TextUtils.isEmpty(e.message)) {
                Logger.e("" + e.message)
            }
        }
    }

    /**
     * Called before onResponse. The body string is consumed once, logged twice and parsed with
     * Gson. A parse failure yields null.
     */
    @Throws(Exception::class)
    override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
        return try {
            val json = response.body?.string()
            Logger.t("HMRequest").w(json.toString())
            Logger.t("HMRequest").json(json.toString())
            val gson = Gson()
            gson.fromJson(json, WalletModel::class.java)
        } catch (e: Exception) {
            Logger.e(e.message.toString())
            null
        }
    }

    /**
     * If the exception message is itself a WalletModel JSON, it is handled by onResponse, and the
     * generic error path below does not run.
     */
    override fun onError(call: Call, e: Exception, id: Int) {
        this.call.setHasResponse(true)
        try {
            val model = Gson().fromJson(e.message, WalletModel::class.java)
            if (model != null) {
                onResponse(model, id)
                Logger.t("HMRequest").e("onError : " + e.message)
                return
            }
        } catch (ex: Exception) {
            Logger.e(ex.message.toString())
        }

        // The log records the time, method, URL with headers, and the exception.
        Logger.t("HMRequest").e(Date().toString() + "\n" + method + "\n" + fullUrl + headerLog.element + "\n" + e + "\n" + e.message)
        try {
            // The message from parseError is shown only when needToastMsg is set and the activity
            // is alive. A BaseActivity also stops its loading indicator.
            val message = HMRequest.parse.parseError(url, e)
            if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                if (needToastMsg) {
                    HMRequest.showMessage.invoke(activity, message)
                }
                if (activity is BaseActivity) {
                    activity.cancelLoading()
                }
            }
        } catch (ex: Exception) {
            Logger.e(ex.message.toString())
        }

        // After a failed request, the only wallet available is the one stored in app.myWallet. If
        // it is null, callback is not called.
        if (needCallBack) {
            if (activity == null) {
                if (app.myWallet != null) {
                    callback.invoke(app.myWallet!!)
                }
            } else if (!activity.isFinishing && !activity.isDestroyed) {
                if (app.myWallet != null) {
                    callback.invoke(app.myWallet!!)
                }
            }
        }

    }

}
