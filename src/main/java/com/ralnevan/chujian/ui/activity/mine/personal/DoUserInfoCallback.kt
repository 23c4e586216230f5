/*
 * Handles the reply to a request made from PersonalDeatilActivity whose body is a plain BaseModel.
 * The body is parsed to BaseModel and checked with HMRequest.checkResult, optionally cached under
 * fullUrl, and a valid model makes the screen call loadData again. Failures arrive in onError,
 * which first tries to read a model out of the exception message and hand it to onResponse, and
 * otherwise logs, toasts and cancels loading. Both paths set call.hasResponse before anything
 * else, and screen work happens only while activity is null or still alive.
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
import com.ralnevan.chujian.http.BaseModel
import java.util.Date
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Response

class DoUserInfoCallback(
    private val call: RequestCall,
    private val method: Method,
    private val fullUrl: String,
    private val headerLog: Ref.ObjectRef<*>,
    private val url: String,
    private val activity: Activity?,
    private val needToastMsg: Boolean,
    private val needCallBack: Boolean,
    private val cache: Boolean,
    private val personalDetailActivity: PersonalDeatilActivity
) : Callback<HMModel>() {


    /**
     * Reads the body once as text, logs it raw and as JSON, and maps it onto BaseModel; any read
     * or parse exception is logged and yields null instead of propagating.
     */
    override fun parseNetworkResponse(response: Response, id: Int): HMModel? {


        try {

            val string = response.body?.string()
            Logger.t("HMRequest").w("$string")
            Logger.t("HMRequest").json("$string")
            var responseBean: HMModel? = null
            responseBean = Gson().fromJson<BaseModel>(
                string,
                BaseModel::class.java
            )
            return responseBean
        } catch (e: Exception) {
            Logger.e("${e.message}")
        }

        return null


    }


    override fun onError(okCall: Call, e: Exception, id: Int) {

        // Marked first so the call counts as answered even when the method returns early below.
        call.hasResponse = true
        // the error message may still carry a parsable model
        try {
            val bean: HMModel? = Gson().fromJson<BaseModel>(
                e.message,
                BaseModel::class.java
            )
            if (bean != null) {
                // A recovered model goes through the normal success path and the error toast below
                // is skipped; a message that is not a JSON object throws inside fromJson, is
                // caught, and falls through.
                onResponse(bean, id)
                Logger.t("HMRequest").e("onError : ${e.message}")
                return
            }
        } catch (e: Exception) {
            Logger.e("${e.message}")
        }
        Logger.t("HMRequest").e("${Date()}\n$method\n$fullUrl${headerLog.element}\n$e\n${e.message}")

        try {
            // The toast and cancelLoading are only attempted for a live activity; with activity
            // null no message is shown.
            val msg = HMRequest.parse.parseError(url, e)
            if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                if (needToastMsg) {
                    HMRequest.showMessage(activity, msg)
                }
                if (activity is BaseActivity) activity.cancelLoading()
            }
        } catch (e: Exception) {
            Logger.e("${e.message}")
        }

        if (needCallBack) {
            // this request has no error callback
            if (activity == null) {
            } else if (!activity.isFinishing && !activity.isDestroyed) {
            }
        }

    }

    override fun onResponse(response: HMModel, id: Int) {


        try {

            call.hasResponse = true
            if (HMRequest.checkResult(needToastMsg, response, activity)) {
                if (cache) Cacher.set(fullUrl, response)

                // The reload runs when activity is null and when it is alive; a non-null activity
                // that is finishing or destroyed matches neither branch, so a reply arriving after
                // the user left the screen does not trigger loadData.
                if (activity == null) {
                    // A response of another type throws ClassCastException here, which the outer
                    // catch logs.
                    val model = response as BaseModel
                    if (model.hm_valid) {
                        personalDetailActivity.loadData()
                    }
                } else if (!activity.isFinishing && !activity.isDestroyed) {
                    val model = response as BaseModel
                    if (model.hm_valid) {
                        personalDetailActivity.loadData()
                    }
                }
            } else {
                Logger.t("HMRequest").e("error\nurl:$fullUrl${headerLog.element}\n${GsonUtil.instance.toJson(response)}")

                // Even a reply rejected by checkResult reloads the screen when needCallBack is set
                // and hm_valid is true.
                if (needCallBack) {
                    if (activity == null) {
                        val model = response as BaseModel
                        if (model.hm_valid) {
                            personalDetailActivity.loadData()
                        }
                    } else if (!activity.isFinishing && !activity.isDestroyed) {
                        val model = response as BaseModel
                        if (model.hm_valid) {
                            personalDetailActivity.loadData()
                        }
                    }
                }
            }


        } catch (e: Exception) {
            // Exceptions from the cast or from loadData are swallowed; the stack trace is printed
            // only in debug mode.
            if (HMApp.debugMode) e.printStackTrace()
            if (!TextUtils.isEmpty(e.message)) Logger.e("${e.message}")
        }


    }


}
