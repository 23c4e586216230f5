/*
 * Handles the HTTP reply to a video call connect request and tells callBack whether the call may
 * go ahead, along with the server hint. The body is parsed as CommonDataModel. A data type of -1
 * shows a warning and finishes VideoCallActivity instead of calling back, and a positive callPrice
 * is copied into call.call_price. onError first tries to treat the exception message as a JSON
 * reply. Failing that, it logs, shows a toast, ends loading, and reports false to callBack.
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
import com.ralnevan.chujian.http.CommonData
import com.ralnevan.chujian.http.CommonDataModel
import java.util.Date
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Response

class VideoCallConnectCallback(
    private val requestCall: RequestCall,
    private val method: Method,
    private val fullUrl: String,
    private val headerLog: Ref.ObjectRef<*>,
    private val url: String,
    private val activity: Activity?,
    private val needToastMsg: Boolean,
    private val needCallBack: Boolean,
    private val cache: Boolean,
    private val videoCallActivity: VideoCallActivity,
    private val callBack: (Boolean, String?) -> Unit,
) : Callback<HMModel>() {

    override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
        try {
            val json = response.body?.string()
            Logger.t("HMRequest").w("$json")
            Logger.t("HMRequest").json("$json")
            return Gson().fromJson(json, CommonDataModel::class.java)
        } catch (e: Exception) {
            Logger.e("" + e.message)
        }
        return null
    }

    override fun onError(call: Call, e: Exception, id: Int) {

        requestCall.hasResponse = true
        try {
            // JSON of CommonDataModel shape in the error message is handled as a normal reply
            // through onResponse.
            val response = Gson().fromJson(e.message, CommonDataModel::class.java)
            if (response != null) {
                onResponse(response, id)
                Logger.t("HMRequest").e("onError : " + e.message)
                return
            }
        } catch (ex: Exception) {
            Logger.e("" + ex.message)
        }
        Logger.t("HMRequest").e("${Date()}\n$method\n$fullUrl${headerLog.element}\n$e\n${e.message}")
        try {
            val msg = HMRequest.parse.parseError(url, e)
            if (activity != null && (!activity.isFinishing && !activity.isDestroyed)) {
                if (needToastMsg) HMRequest.showMessage.invoke(activity, msg)
                if (activity is BaseActivity) activity.cancelLoading()
            }
        } catch (ex: Exception) {
            Logger.e("" + ex.message)
        }

        // The failure is reported as false with no message. A null activity also passes this
        // check.
        if (needCallBack && (activity == null || (!activity.isFinishing && !activity.isDestroyed)))
            callBack.invoke(false, null)
    }

    override fun onResponse(response: HMModel, id: Int) {
        try {
            requestCall.hasResponse = true
            val result = HMRequest.checkResult(needToastMsg, response, activity)
            if (!result) {
                Logger.t("HMRequest").e("error\nurl:$fullUrl${headerLog.element}\n${GsonUtil.instance.toJson(response)}")
                // With needCallBack set, a rejected reply still reaches the type checks and
                // callBack. Only accepted replies are cached.
                if (!needCallBack) return
            } else {
                if (cache) Cacher.set(fullUrl, response)
            }
            // A finishing or destroyed activity ends handling here, while a null activity
            // continues.
            if (activity != null && (activity.isFinishing || activity.isDestroyed)) return
            val customer = response as CommonDataModel
            // For type -1, callBack is never invoked; the screen shows the hint and closes.
            if (customer.data?.type == -1) {
                videoCallActivity.showTipsWarning(customer.hint)
                videoCallActivity.finish()
            } else {
                try {
                    if (customer.data != null) {
                        // Only a positive price overwrites call_price, so 0 or a negative price
                        // keeps the current one.
                        if ((customer.data as CommonData).callPrice > 0)
                            videoCallActivity.call.call_price = (customer.data as CommonData).callPrice
                    }
                } catch (ex: Exception) {
                }
                // The result is true only for a valid reply with data of type below 2. For
                // example, type 0 or 1 gives true, type 2 gives false, and null data gives false.
                // The hint is passed either way.
                callBack.invoke(customer.hm_valid && customer.data != null && (customer.data as CommonData).type < 2, customer.hint)
            }
        } catch (e: Exception) {
            if (HMApp.debugMode) e.printStackTrace()
            if (!TextUtils.isEmpty(e.message)) Logger.e("" + e.message)
        }
    }
}
