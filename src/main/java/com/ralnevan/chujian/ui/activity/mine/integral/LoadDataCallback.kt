/*
 * Handles the reply to the exchange-record request and feeds the IntegralExchange list back to its
 * owning activity. parseNetworkResponse turns the body into an IntegralModel and returns null on
 * any failure. onError first tries to read the exception message as an IntegralModel; if that
 * works, it routes the model through onResponse instead. Both paths mark the RequestCall as
 * answered, which lets the next loadData prune it from the activity's call list. No owner call is
 * made once the activity is finishing or destroyed.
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
import com.ralnevan.chujian.http.IntegralExchange
import com.ralnevan.chujian.http.IntegralModel
import java.util.Date
import okhttp3.Call
import okhttp3.Response

/**
 * needCallBack gates the owner calls on the failure paths, and cache decides whether a good result
 * is stored in Cacher under fullUrl.
 */
class LoadDataCallback(
    private val call: RequestCall,
    private val method: Method?,
    private val fullUrl: String,
    private val headerLog: String,
    private val url: String,
    private val activity: Activity?,
    private val needToastMSG: Boolean,
    private val needCallBack: Boolean,
    private val cache: Boolean,
    private val owner: IntegralExchangeListActivity
) :
    Callback<HMModel>() {
    @Throws(Exception::class)
    override fun parseNetworkResponse(
        response: Response,
        id: Int
    ): HMModel? {
        try {
            val responseStr =
                if (response.body != null) response.body!!.string() else null
            Logger.t("HMRequest").w(responseStr.toString())
            Logger.t("HMRequest").json(responseStr.toString())
            return Gson().fromJson(responseStr, IntegralModel::class.java)
        } catch (ex: Exception) {
            Logger.e(ex.message.toString())
            return null
        }
    }

    override fun onError(call: Call, e: Exception, id: Int) {
        this.call.setHasResponse(true)
        try {
            // A server error body may arrive as the exception message; if it parses, the normal
            // response path handles it and the toast below is skipped.
            val model =
                Gson().fromJson(e.message, IntegralModel::class.java)
            if (model != null) {
                onResponse(model, id)
                Logger.t("HMRequest").e("onError : " + e.message)
                return
            }
        } catch (ex: Exception) {
            Logger.e(ex.message.toString())
        }
        Logger.t("HMRequest").e(
            Date()
                .toString() + "\n" + method + "\n" + fullUrl + headerLog + "\n" + e + "\n" + e.message
        )
        try {
            // parseError turns the exception into a user message, which is toasted only when
            // needToastMSG is set; loading is cancelled for a BaseActivity.
            val message = HMRequest.parse.parseError(url, e)
            if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                if (needToastMSG)
                    HMRequest.showMessage.invoke(activity, message)
                if (activity is BaseActivity) {
                    activity.cancelLoading()
                }
            }
        } catch (ex: Exception) {
            Logger.e(ex.message.toString())
        }
        if (needCallBack) {
            // When the activity is gone the method returns early; otherwise a warning is shown and
            // loadCompleted receives null.
            if (activity != null && (activity.isFinishing || activity.isDestroyed)) return
            owner.showTipsWarning("请求失败")
            owner.loadCompleted(null)
        }
    }


    override fun onResponse(response: HMModel, id: Int) {
        try {
            call.setHasResponse(true)
            // A result that fails checkResult still hands whatever list the model carries to
            // loadCompleted, but only when needCallBack is set.
            if (!HMRequest.checkResult(needToastMSG, response, activity)) {
                Logger.t("HMRequest")
                    .e("error\nurl:" + fullUrl + headerLog + "\n" + GsonUtil.instance.toJson(response))
                var list: List<IntegralExchange>? = null

                if (needCallBack) {
                    if (activity != null && (activity.isFinishing || activity.isDestroyed)) return
                    // A response that is not an IntegralModel throws here and is caught below, so
                    // the owner is not notified.
                    list = (response as IntegralModel).data?.integralExchange

                    owner.loadCompleted(list)
                }
                return
            }

            // This is skipped for the exchange list, because loadData passes cache as false.
            if (cache) Cacher.set(fullUrl, response)

            var list: List<IntegralExchange>? = null

            // Unlike the failure branch, the success path notifies the owner whether or not
            // needCallBack is set.
            if (activity != null && (activity.isFinishing || activity.isDestroyed)) return
            list = (response as IntegralModel).data?.integralExchange

            owner.loadCompleted(list)

        } catch (ex: Exception) {
            // Exceptions are only logged, so loadCompleted is not called for this reply.
            if (HMApp.debugMode) ex.printStackTrace()
            if (!TextUtils.isEmpty(ex.message)) Logger.e("" + ex.message)
        }
    }
}
