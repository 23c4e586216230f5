/*
 * Handles the HTTP reply to a request whose answer carries a call length. When the reply is valid
 * and has a positive length, that length is written into videoCallActivity.call.chat_time,
 * simpleHint is set on the stored message, and the call is saved through MessageHelper. onError
 * first tries to read the exception message as a LengthModel and, if that works, passes it through
 * onResponse as a normal reply. Otherwise it logs the failure, shows a toast if asked, and ends
 * the loading indicator on a live BaseActivity. Both paths set requestCall.hasResponse before
 * doing any other work.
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
import com.ralnevan.chujian.db.model.MessageLocalData
import com.ralnevan.chujian.http.LengthData
import com.ralnevan.chujian.http.LengthModel
import com.ralnevan.chujian.ui.helper.MessageHelper
import java.util.Date
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Response

class VideoCallCancelOrEndCallback(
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
    private val simpleHint: String?,
    private val info: MessageLocalData,
) : Callback<HMModel>() {

    /**
     * The body string is read once, since OkHttp consumes it on read, and parsed as LengthModel.
     * Any read or parse failure is logged and gives null.
     */
    override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
        try {
            val json = response.body?.string()
            Logger.t("HMRequest").w("$json")
            Logger.t("HMRequest").json("$json")
            return Gson().fromJson(json, LengthModel::class.java)
        } catch (e: Exception) {
            Logger.e("" + e.message)
        }
        return null
    }

    override fun onError(call: Call, e: Exception, id: Int) {

        // Set first so the request counts as answered even when the error is handled further down.
        requestCall.hasResponse = true
        try {
            // An error message that is itself JSON of LengthModel shape is treated as a real
            // reply, which skips the toast and loading cleanup below.
            val response = Gson().fromJson(e.message, LengthModel::class.java)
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
            // UI work runs only for an activity that exists and is neither finishing nor
            // destroyed. A null activity gets no toast and no loading cleanup.
            if (activity != null && (!activity.isFinishing && !activity.isDestroyed)) {
                if (needToastMsg) HMRequest.showMessage.invoke(activity, msg)
                if (activity is BaseActivity) activity.cancelLoading()
            }
        } catch (ex: Exception) {
            Logger.e("" + ex.message)
        }

        if (needCallBack && activity != null && (!activity.isFinishing && !activity.isDestroyed)) {

        }
    }

    override fun onResponse(response: HMModel, id: Int) {
        try {
            requestCall.hasResponse = true
            // checkResult decides whether the reply counts as accepted; needToastMsg and activity
            // are passed through to it.
            val result = HMRequest.checkResult(needToastMsg, response, activity)
            if (!result) {
                Logger.t("HMRequest").e("error\nurl:$fullUrl${headerLog.element}\n${GsonUtil.instance.toJson(response)}")
                // A rejected reply is dropped unless the caller asked for callbacks. If they did,
                // it can still update and save the call below.
                if (!needCallBack) {
                    return
                }
                // Unlike the error path, a null activity passes this check, so the call can be
                // saved without a screen.
                if (activity == null || (!activity.isFinishing && !activity.isDestroyed)) {
                    val customer = response as LengthModel
                    // Only a valid reply whose data has a length above zero is saved. For example,
                    // length 90 sets chat_time to 90, while length 0 leaves the call untouched.
                    if (customer.hm_valid && customer.data != null && (customer.data as LengthData).length > 0) {
                        try {
                            videoCallActivity.call.chat_time = (customer.data as LengthData).length

                            // The hint is set before data_json is rebuilt, so the serialized data
                            // carries it. A failure here returns without saving the call.
                            info._data().hint = simpleHint
                            info.data_json = info.dataToJson()
                        } catch (ex: Exception) {
                            return
                        }
                        try {
                            // Save errors are swallowed, so a failed save does not reach the outer
                            // handler.
                            MessageHelper.saveCall(info, videoCallActivity.call)
                        } catch (ex: Exception) {
                        }
                    }
                }

                return
            }

            // Only accepted replies are cached, keyed by fullUrl. Rejected ones returned earlier.
            if (cache) Cacher.set(fullUrl, response)
            if (activity == null || (!activity.isFinishing && !activity.isDestroyed)) {
                val customer = response as LengthModel
                if (customer.hm_valid && customer.data != null && (customer.data as LengthData).length > 0) {
                    try {
                        videoCallActivity.call.chat_time = (customer.data as LengthData).length

                        info._data().hint = simpleHint
                        info.data_json = info.dataToJson()
                    } catch (ex: java.lang.Exception) {
                        return
                    }
                    try {
                        MessageHelper.saveCall(info, videoCallActivity.call)
                    } catch (ex: java.lang.Exception) {
                    }
                }
            }
        } catch (e: Exception) {
            // Stack traces are printed only in debug mode; the message is logged whenever it is
            // non-empty.
            if (HMApp.debugMode) e.printStackTrace()
            if (!TextUtils.isEmpty(e.message)) Logger.e("" + e.message)
        }
    }
}
