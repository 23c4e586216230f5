/*
 * Handles the result of the points-detail request and hands the entries to IntegralListActivity.
 * parseNetworkResponse turns the body into an IntegralModel, or null if that fails. onResponse
 * marks the call as answered and checks the result with HMRequest.checkResult. It then passes
 * data?.integralDetail to loadCompleted whenever the activity is null or still alive. onError
 * first tries to read the exception message as an IntegralModel and redirects it to onResponse.
 * Otherwise it logs the error, shows a message, cancels loading and completes with null.
 */
package com.ralnevan.chujian.ui.activity.mine.integral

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
import com.ralnevan.chujian.http.IntegralModel

import java.util.Date

import okhttp3.Call
import okhttp3.Response

/**
 * cache stores successful responses under fullUrl. needCallBack decides whether the failure paths
 * still call loadCompleted.
 */
class IntegralLoadCallback(
        private val requestCall: RequestCall,
        private val method: Method,
        private val fullUrl: String,
        private val headerLog: String,
        private val url: String,
        private val activity: Activity?,
        private val needToastMSG: Boolean,
        private val needCallBack: Boolean,
        private val cache: Boolean,
        private val listActivity: IntegralListActivity
) : Callback<HMModel>() {

    override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
        try {
            // A missing body gives null. Gson returns null for null input, so the result is null
            // without an exception.
            val string = response.body()?.string()

            Logger.t("HMRequest").w(string.toString())
            Logger.t("HMRequest").json(string.toString())

            val gson = Gson()
            return gson.fromJson(string, IntegralModel::class.java)
        } catch (e: Exception) {
            Logger.e(e.message.toString())
            return null
        }
    }

    override fun onError(call: Call, e: Exception, id: Int) {
        // Marking the call as answered lets the next loadData remove it from the activity's call
        // list.
        requestCall!!.setHasResponse(true)

        try {
            // If the exception message parses as an IntegralModel, the error is handled exactly
            // like a normal response and the rest of this method is skipped.
            val model = Gson().fromJson(e.message, IntegralModel::class.java)
            if (model != null) {
                onResponse(model, id)
                Logger.t("HMRequest").e("onError : " + e.message)
                return
            }
        } catch (ee: Exception) {
            Logger.e(ee.message.toString())
        }

        Logger.t("HMRequest").e(Date().toString() + "\n" + method + "\n" + fullUrl + headerLog + "\n" + e + "\n" + e.message)

        try {
            val erroText = HMRequest.parse.parseError(url, e)
            // The UI is only touched while the activity is neither finishing nor destroyed.
            if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                if (needToastMSG)
                    HMRequest.showMessage(activity, erroText)
                if (activity is BaseActivity) {
                    activity.cancelLoading()
                }
            }
        } catch (ex: Exception) {
            Logger.e(ex.message.toString())
        }

        if (needCallBack) {
            // Because && binds tighter than ||, this reads: activity is null, or it is neither
            // finishing nor destroyed.
            if (activity == null || !activity.isFinishing && !activity.isDestroyed) {
                listActivity.showTipsWarning("请求失败")
                listActivity.loadCompleted(null)
            }
        }
    }

    override fun onResponse(response: HMModel, id: Int) {
        try {
            requestCall!!.setHasResponse(true)
            // Caching and the normal hand-over only happen when checkResult accepts the response.
            if (HMRequest.checkResult(needToastMSG, response, activity)) {
                if (cache) {
                    Cacher.set(fullUrl, response)
                }
                if (activity == null) {
                    // If data is null, loadCompleted receives null. A response that is not an
                    // IntegralModel throws at this cast and ends in the catch below, so no
                    // completion call is made.
                    listActivity.loadCompleted((response as IntegralModel).data?.integralDetail)
                } else if (!activity.isFinishing && !activity.isDestroyed) {
                    listActivity.loadCompleted((response as IntegralModel).data?.integralDetail)
                }
            } else {
                Logger.t("HMRequest").e("error\nurl:" + fullUrl + headerLog + "\n" + GsonUtil.instance!!.toJson(response))
                // Even when the check fails, whatever list the model carries is still handed over
                // while needCallBack is set.
                if (needCallBack) {
                    if (activity == null) {
                        listActivity.loadCompleted((response as IntegralModel).data?.integralDetail)
                    } else if (!activity.isFinishing && !activity.isDestroyed) {
                        listActivity.loadCompleted((response as IntegralModel).data?.integralDetail)
                    }
                }
            }
        } catch (e: Exception) {
            // The stack trace is printed only in debug mode. The message is logged only when it is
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
