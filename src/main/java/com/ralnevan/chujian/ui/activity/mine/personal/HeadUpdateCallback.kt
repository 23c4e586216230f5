/*
 * Handles the reply to a request that changes the user's headUrl, and reports the outcome on
 * PersonalDeatilActivity. parseNetworkResponse turns the raw body into a BaseModel, and then
 * onResponse or onError reacts to it. Every reply that reaches the hm_valid check is handled the
 * same way: when hm_valid is true it shows the hint as a success tip, stores name as the user's
 * headUrl and calls loadData; otherwise it shows the hint as a warning. The screen is only updated
 * when activity is null or is neither finishing nor destroyed.
 */
package com.ralnevan.chujian.ui.activity.mine.personal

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
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.http.BaseModel
import java.util.Date
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Response

/**
 * headerLog is read through its element only when logging, so a value set on it after construction
 * still shows in the log lines. name is the value written into headUrl on success.
 */
class HeadUpdateCallback(private val call: RequestCall, private val method: Method, private val fullUrl: String, private val headerLog: Ref.ObjectRef<String>, private val url: String,
                         private val activity: Activity?, private val needToastMsg: Boolean, private val needCallBack: Boolean, private val cache: Boolean, private val personalActivity: PersonalDeatilActivity,private val name:String) : Callback<HMModel>() {

    /**
     * Reads the whole body once into string and reuses it for both log lines and for Gson. If
     * reading or parsing throws, it logs the message and returns null.
     */
    override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
        try {
            val string = response.body()?.string()
            Logger.t("HMRequest").w(string.toString())
            Logger.t("HMRequest").json(string.toString())
            return Gson().fromJson(string, BaseModel::class.java)
        } catch (e: Exception) {
            Logger.e(e.message.toString())
        }

        return null
    }

    override fun onError(c: Call, e: Exception, id: Int) {
        // Marks the call as answered before anything else, the same as onResponse does.
        call.hasResponse = true

        try {
            // An error whose message is itself a BaseModel JSON is treated as a normal reply. Gson
            // returns null for a null message, so that case falls through to the generic error
            // path below.
            val response = Gson().fromJson(e.message, BaseModel::class.java)
            if (response != null) {
                onResponse(response, id)
                Logger.t("HMRequest").e("onError : " + e.message)
                return
            }
        } catch (e1: Exception) {
            Logger.e(e1.message.toString())
        }

        val timePrefix = Date().toString() + "\n"
        Logger.t("HMRequest").e(timePrefix + method + "\n" + fullUrl + headerLog.element + "\n" + e + "\n" + e.message)
        var errorMessage: String? = ""

        try {
            // parseError builds the user text. The toast and cancelLoading are skipped when the
            // activity is gone. A throw here is only logged, so the needCallBack step below still
            // runs.
            errorMessage = HMRequest.parse.parseError(url, e)
            if (!(activity == null || activity.isFinishing || activity.isDestroyed)) {
                if (needToastMsg) {
                    HMRequest.showMessage.invoke(activity, errorMessage)
                }
                if(activity is BaseActivity){
                    activity.cancelLoading()
                }
            }
        } catch (e1: Exception) {
            Logger.e(e1.message.toString())
        }

        if (needCallBack) {
            if (activity == null || !activity.isFinishing && !activity.isDestroyed) {
                personalActivity.cancelLoading()
                // Passing null shows a warning without a server hint, because no BaseModel could
                // be parsed from the error.
                personalActivity.showTipsWarning(null)
            }
        }

    }

    override fun onResponse(response: HMModel, id: Int) {
        try {
            call.hasResponse = true
            // When checkResult returns false, the reply is logged. With needCallBack set, it still
            // goes through the same hm_valid handling as a successful reply, but it is not cached.
            if (!HMRequest.checkResult(needToastMsg, response, activity)) {
                //服务器返回错误
                Logger.t("HMRequest").e("error\nurl:" + fullUrl + headerLog.element + "\n" + GsonUtil.instance.toJson(response))
                if (needCallBack) {
                    if (activity == null) {
                        // The cast expects a BaseModel from parseNetworkResponse or onError. A
                        // failed cast lands in the outer catch and is only logged.
                        val response = response as BaseModel
                        personalActivity.cancelLoading()
                        if (response.hm_valid) {
                            personalActivity.showTipsSuccess(response.hint)
                            // The !! throws if userInfo is null. The catch below takes that throw
                            // after the success tip has already been shown, so loadData is then
                            // skipped.
                            App.instance.userInfo!!.headUrl = name
                            personalActivity.loadData()
                        }else{
                            personalActivity.showTipsWarning(response.hint)
                        }
                    } else if (!activity.isFinishing && !activity.isDestroyed) {
                        val response = response as BaseModel
                        personalActivity.cancelLoading()
                        if (response.hm_valid) {
                            personalActivity.showTipsSuccess(response.hint)
                            App.instance.userInfo!!.headUrl = name
                            personalActivity.loadData()
                        }else{
                            personalActivity.showTipsWarning(response.hint)
                        }                    }
                }
                return
            }

            // Only replies that pass checkResult are cached, with fullUrl as the key.
            if (cache)
                Cacher.set(fullUrl, response)
            //返回成功时调用回调函数
            if (activity == null) {
                val response = response as BaseModel
                personalActivity.cancelLoading()
                if (response.hm_valid) {
                    personalActivity.showTipsSuccess(response.hint)
                    App.instance.userInfo!!.headUrl = name
                    personalActivity.loadData()
                }else{
                    personalActivity.showTipsWarning(response.hint)
                }            } else if (!activity.isFinishing && !activity.isDestroyed) {
                val response = response as BaseModel
                personalActivity.cancelLoading()
                if (response.hm_valid) {
                    personalActivity.showTipsSuccess(response.hint)
                    App.instance.userInfo!!.headUrl = name
                    personalActivity.loadData()
                }else{
                    personalActivity.showTipsWarning(response.hint)
                }            }

        } catch (e: Exception) {
            // The stack trace is printed only in debugMode. The message is logged only when it is
            // not empty.
            if (HMApp.debugMode) {
                e.printStackTrace()
            }
            if (!TextUtils.isEmpty(e.message)) {
                Logger.e("" + e.message)
            }
        }

    }
}
