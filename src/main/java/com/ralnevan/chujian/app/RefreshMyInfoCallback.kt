/*
 * Handles the response to a request for the current user's info. parseNetworkResponse turns the
 * body into a MineInfoModel, and the library then calls either onResponse or onError. Both paths
 * share app.myInfo. A non-null info in the response overwrites it and is passed to callback.
 * Otherwise the value already stored is passed on, and nothing is delivered when none is stored.
 * When an activity is given, the callback runs only while that activity is neither finishing nor
 * destroyed.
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
import com.ralnevan.chujian.http.MineInfoModel
import com.ralnevan.chujian.http.UserInfo
import java.util.Date
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Response

class RefreshMyInfoCallback(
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
        private val callback: (UserInfo) -> Unit
) : Callback<HMModel>() {

    override fun onResponse(response: HMModel, id: Int) {
        try {
            // The call is marked as answered before anything can throw, so the request counts as
            // answered even if handling fails.
            call.setHasResponse(true)
            // When checkResult fails, the body is still searched for info, but only if
            // needCallBack is set. The method then returns before caching. On the success path
            // below, needCallBack is not checked.
            if (!HMRequest.checkResult(needToastMsg, response, activity)) {
                Logger.t("HMRequest").e("error\nurl:" + fullUrl + headerLog.element + "\n" + GsonUtil.instance.toJson(response))
                if (needCallBack) {
                    if (activity == null) {
                        // The cast relies on parseNetworkResponse having produced a MineInfoModel.
                        // A ClassCastException is caught at the end and only logged.
                        val mineInfoModel = response as MineInfoModel
                        if (mineInfoModel.data?.info != null) {
                            app.myInfo = mineInfoModel.data!!.info
                            callback.invoke(app.myInfo!!)
                        } else {
                            // With no fresh info and nothing stored there is nothing to replay, so
                            // the callback is skipped.
                            if (app.myInfo == null) {
                                return
                            }
                            callback.invoke(app.myInfo!!)
                        }
                    } else if (!activity.isFinishing && !activity.isDestroyed) {
                        val mineInfoModel = response as MineInfoModel
                        if (mineInfoModel.data?.info != null) {
                            app.myInfo = mineInfoModel.data!!.info
                            callback.invoke(app.myInfo!!)
                        } else {
                            if (app.myInfo == null) {
                                return
                            }
                            callback.invoke(app.myInfo!!)
                        }
                    }
                }
                return
            }
            // Only responses that pass checkResult are cached, keyed by the full URL including its
            // query.
            if (cache) {
                Cacher.set(fullUrl, response)
            }
            // With no activity the callback may run at any time. With an activity it runs only
            // while the screen is alive.
            if (activity == null) {
                val mineInfoModel = response as MineInfoModel
                if (mineInfoModel.data?.info != null) {
                    app.myInfo = mineInfoModel.data!!.info
                    callback.invoke(app.myInfo!!)
                } else {
                    if (app.myInfo == null) {
                        return
                    }
                    callback.invoke(app.myInfo!!)
                }
            } else if (!activity.isFinishing && !activity.isDestroyed) {
                val mineInfoModel = response as MineInfoModel
                if (mineInfoModel.data?.info != null) {
                    app.myInfo = mineInfoModel.data!!.info
                    callback.invoke(app.myInfo!!)
                } else {
                    if (app.myInfo == null) {
                        return
                    }
                    callback.invoke(app.myInfo!!)
                }
            }
        } catch (e: Exception) {
            // All failures inside onResponse end here. The stack trace is printed only in debug
            // mode, and a blank message is not logged.
            if (HMApp.debugMode) {
                e.printStackTrace()
            }
            if (!TextUtils.isEmpty(e.message)) {
                Logger.e("" + e.message)
            }
        }
    }

    /**
     * This runs before onResponse. The body is read once with string(), logged raw and as JSON,
     * then parsed. Any exception returns null instead of propagating.
     */
    @Throws(Exception::class)
    override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
        return try {
            val json = response.body?.string()
            Logger.t("HMRequest").w(json.toString())
            Logger.t("HMRequest").json(json.toString())
            val gson = Gson()
            gson.fromJson(json, MineInfoModel::class.java)
        } catch (e: Exception) {
            Logger.e(e.message.toString())
            null
        }
    }

    /**
     * An exception message may carry a JSON body. If e.message parses to a MineInfoModel, it is
     * sent through onResponse as a normal reply, and the rest of the error handling is skipped.
     */
    override fun onError(call: Call, e: Exception, id: Int) {
        this.call.setHasResponse(true)
        try {
            val model = Gson().fromJson(e.message, MineInfoModel::class.java)
            if (model != null) {
                onResponse(model, id)
                Logger.t("HMRequest").e("onError : " + e.message)
                return
            }
        } catch (ex: Exception) {
            Logger.e(ex.message.toString())
        }

        // The log holds the time, HTTP method, full URL and headers for tracing the failure.
        Logger.t("HMRequest").e(Date().toString() + "\n" + method + "\n" + fullUrl + headerLog.element + "\n" + e + "\n" + e.message)
        try {
            // parseError turns the exception into display text. The text is shown only when
            // needToastMsg is set and the activity is alive, and a BaseActivity also has its
            // loading indicator cancelled.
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

        // A failed request can only replay the stored app.myInfo. If nothing is stored, the
        // callback is never called.
        if (needCallBack) {
            if (activity == null) {
                if (app.myInfo != null) {
                    callback.invoke(app.myInfo!!)
                }
            } else if (!activity.isFinishing && !activity.isDestroyed) {
                if (app.myInfo != null) {
                    callback.invoke(app.myInfo!!)
                }
            }
        }

    }


}
