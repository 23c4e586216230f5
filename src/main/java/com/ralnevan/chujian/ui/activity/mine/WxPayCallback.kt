/*
 * Handles the server reply to the WeChat Pay recharge request that PayActivity sends, parsing it
 * into PaymentDataModel and passing data.payment to WXPayEntryActivity.sendPayReq.
 * parseNetworkResponse builds the model. onResponse checks checkResult, needCallBack and hm_valid
 * before cancelling PayActivity's loading and sending the request. onError either reroutes a JSON
 * error message into onResponse or reports the failure and clears loading.
 */
package com.ralnevan.chujian.ui.activity.mine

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
import com.ralnevan.chujian.http.PaymentDataModel
import com.ralnevan.chujian.wxapi.WXPayEntryActivity
import java.util.Date
import okhttp3.Call
import okhttp3.Response

/**
 * The fields match AliPayCallback: activity may be null, in which case only payActivity is
 * touched, and cache writes only responses that passed checkResult.
 */
class WxPayCallback(
        val call: RequestCall,
        val method: Method,
        val fullUrl: String,
        val headerLog: String,
        val url: String,
        val activity: Activity?,
        val needToastMSG: Boolean,
        val needCallBack: Boolean,
        val cache: Boolean,
        val payActivity: PayActivity) : Callback<HMModel>() {

    /**
     * Returns null rather than throwing when the body is missing or is not valid JSON for
     * PaymentDataModel; the raw text is logged first either way.
     */
    override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
        try {
            val s = response.body()?.string()
            Logger.t("HMRequest").w(s.toString())
            Logger.t("HMRequest").json(s.toString())
            return Gson().fromJson(s, PaymentDataModel::class.java)
        } catch (e: Exception) {
            Logger.e(e.message.toString())
        }

        return null
    }

    override fun onError(call: Call, e: Exception, id: Int) {
        // The call is marked answered before anything else, so PayActivity's next request can drop
        // it from its list even when this path returns early.
        this.call.hasResponse = true

        var json: HMModel? = null
        try {
            // If the exception message itself parses as PaymentDataModel, it is handled as a
            // normal response and the generic report below is skipped.
            json = Gson().fromJson(e.message, PaymentDataModel::class.java)
            if (json != null) {
                onResponse(json, id)
                Logger.t("HMRequest").e("onError : " + e.message)
                return
            }
        } catch (ex: Exception) {
            Logger.e(ex.message.toString())
        }

        Logger.t("HMRequest").e(Date().toString() + "\n" + method + "\n" + fullUrl + headerLog + "\n" + e + "\n" + e.message)
        try {
            // parseError builds the message shown when needToastMSG is set; an exception here is
            // only logged, so loading is still cleared below.
            val parsed = HMRequest.parse.parseError(url, e)
            if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                //如果需要提示错误消息
                if (needToastMSG) {
                    HMRequest.showMessage.invoke(activity, parsed)
                }
                if (activity is BaseActivity) {
                    activity.cancelLoading()
                }
            }
        } catch (e: Exception) {
            Logger.e(e.message.toString())
        }
        // Without an activity, loading is cancelled through payActivity directly; a finishing
        // activity ends the handler with nothing more done.
        if (needCallBack) {
            if (activity == null) {
                payActivity.cancelLoading()
                return
            }
            if (activity.isFinishing || activity.isDestroyed) {
                return
            }
            payActivity.cancelLoading()
        }
    }

    override fun onResponse(response: HMModel, id: Int) {
        try {
            call.hasResponse = true
            // A response rejected by checkResult is logged with its URL and headers; with
            // needCallBack it still goes through the hm_valid gate, and otherwise the method just
            // returns.
            if (!HMRequest.checkResult(needToastMSG, response, activity)) {
                //错误的情况
                Logger.t("HMRequest").e("error\nurl:" + fullUrl + headerLog + "\n" + GsonUtil.instance.toJson(response))
                if (needCallBack) {
                    if (activity == null) {
                        // A response of any other type makes this cast throw, which the catch at
                        // the end absorbs.
                        val json = response as PaymentDataModel
                        payActivity.cancelLoading()
                        if (!json.hm_valid) {
                            return
                        }
                        // sendPayReq receives data.payment, which is null when data is absent.
                        WXPayEntryActivity.sendPayReq(json.data?.payment)
                    } else {
                        if (activity.isFinishing || activity.isDestroyed) return
                        val json = response as PaymentDataModel
                        payActivity.cancelLoading()
                        if (!json.hm_valid) {
                            return
                        }
                        WXPayEntryActivity.sendPayReq(json.data?.payment)
                    }

                }
                return
            }

            // PayActivity passes cache=false, so this write does not happen for its requests.
            if (cache) {
                Cacher.set(fullUrl, response)
            }

            //正确的情况
            if (activity == null) {
                val json = response as PaymentDataModel
                payActivity.cancelLoading()
                if (!json.hm_valid) {
                    return
                }
                WXPayEntryActivity.sendPayReq(json.data?.payment)
            } else {
                // A finishing or destroyed page skips everything, leaving loading and payment
                // untouched.
                if (activity.isFinishing || activity.isDestroyed) return
                val json = response as PaymentDataModel
                payActivity.cancelLoading()
                if (!json.hm_valid) {
                    return
                }
                WXPayEntryActivity.sendPayReq(json.data?.payment)

            }

        } catch (e: java.lang.Exception) {
            if (HMApp.debugMode) {
                e.printStackTrace()
            }
            if (!TextUtils.isEmpty(e.message)) {
                Logger.e("" + e.message)
            }
        }
    }
}
