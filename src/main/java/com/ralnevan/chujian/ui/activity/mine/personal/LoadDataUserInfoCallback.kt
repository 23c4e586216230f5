/*
 * Handles the UserInfoModel reply that feeds PersonalDeatilActivity.myInfo and then redraws the
 * screen. parseNetworkResponse maps the body to UserInfoModel, and onResponse checks it with
 * HMRequest.checkResult and optionally caches it under fullUrl. On a valid model with data it
 * stores the data in myInfo, which is reached through the class name, sets hasLoadData, calls
 * refreshUI and cancels the progress indicator, in that order. An invalid or empty model, and a
 * failed request when needCallBack is set, finish personalDetailActivity instead. onError tries to
 * recover a model from the exception message and pass it to onResponse before falling back to
 * logging and an optional toast.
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
import com.ralnevan.chujian.http.UserInfoModel
import java.util.Date
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Response

class LoadDataUserInfoCallback(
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
     * Returns null rather than throwing when the body cannot be read or mapped to UserInfoModel;
     * the body is consumed by string(), so the logs use the local copy.
     */
    override fun parseNetworkResponse(response: Response, id: Int): HMModel? {


        try {

            val string = response.body?.string()
            Logger.t("HMRequest").w("$string")
            Logger.t("HMRequest").json("$string")
            var responseBean: HMModel? = null
            responseBean = Gson().fromJson<UserInfoModel>(
                string,
                UserInfoModel::class.java
            )
            return responseBean
        } catch (e: Exception) {
            Logger.e("${e.message}")
        }

        return null


    }


    override fun onError(okCall: Call, e: Exception, id: Int) {

        // Set before the parse attempt so it also holds when a recovered model returns early.
        call.hasResponse = true
        // the error message may still carry a parsable model
        try {
            val bean: HMModel? = Gson().fromJson<UserInfoModel>(
                e.message,
                UserInfoModel::class.java
            )
            if (bean != null) {
                // A recovered model can still close the screen through onResponse if it lacks data
                // or hm_valid is false.
                onResponse(bean, id)
                Logger.t("HMRequest").e("onError : ${e.message}")
                return
            }
        } catch (e: Exception) {
            Logger.e("${e.message}")
        }
        // Reached when the message is null, is not a JSON object, or maps to null.
        Logger.t("HMRequest").e("${Date()}\n$method\n$fullUrl${headerLog.element}\n$e\n${e.message}")

        try {
            // parseError turns the exception into the text for the toast; a failure here is logged
            // and does not stop the needCallBack step below.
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

        // With needCallBack a failed profile load closes the screen unless the activity is
        // non-null and already finishing or destroyed.
        if (needCallBack) {
            if (activity == null) {
                personalDetailActivity.finish()
            } else if (!activity.isFinishing && !activity.isDestroyed) {
                personalDetailActivity.finish()
            }

        }

    }

    override fun onResponse(response: HMModel, id: Int) {


        try {

            call.hasResponse = true
            if (HMRequest.checkResult(needToastMsg, response, activity)) {
                // Only replies that pass checkResult are cached, keyed by fullUrl.
                if (cache) Cacher.set(fullUrl, response)

                if (activity == null) {
                    val model = response as UserInfoModel
                    // Both hm_valid and a non-null data are required; for example hm_valid true
                    // with data null takes the else branch and closes the screen.
                    if (model.hm_valid && model.data != null) {
                        // The !! is satisfied by the null check on the line above.
                        PersonalDeatilActivity.myInfo = model.data!!
                        // myInfo and hasLoadData are assigned before refreshUI is called, so
                        // anything refreshUI reads from them is already updated, and the progress
                        // indicator is dismissed last.
                        personalDetailActivity.hasLoadData = true
                        personalDetailActivity.refreshUI()
                        personalDetailActivity.cancelLoadProgerss()
                    }
                    else{
                        personalDetailActivity.finish()
                    }
                } else if (!activity.isFinishing && !activity.isDestroyed) {
                    val model = response as UserInfoModel
                    if (model.hm_valid && model.data != null) {
                        PersonalDeatilActivity.myInfo = model.data!!
                        personalDetailActivity.hasLoadData = true
                        personalDetailActivity.refreshUI()
                        personalDetailActivity.cancelLoadProgerss()
                    }
                    else{
                        personalDetailActivity.finish()
                    }
                }
            } else {
                Logger.t("HMRequest").e("error\nurl:$fullUrl${headerLog.element}\n${GsonUtil.instance.toJson(response)}")

                // Without needCallBack a rejected reply is only logged, leaving myInfo and
                // hasLoadData unchanged and the screen open.
                if (needCallBack) {
                    if (activity == null) {
                        val model = response as UserInfoModel
                        if (model.hm_valid && model.data != null) {
                            PersonalDeatilActivity.myInfo = model.data!!
                            personalDetailActivity.hasLoadData = true
                            personalDetailActivity.refreshUI()
                            personalDetailActivity.cancelLoadProgerss()
                        }
                        else{
                            personalDetailActivity.finish()
                        }
                    } else if (!activity.isFinishing && !activity.isDestroyed) {
                        val model = response as UserInfoModel
                        if (model.hm_valid && model.data != null) {
                            PersonalDeatilActivity.myInfo = model.data!!
                            personalDetailActivity.hasLoadData = true
                            personalDetailActivity.refreshUI()
                            personalDetailActivity.cancelLoadProgerss()
                        }
                        else{
                            personalDetailActivity.finish()
                        }
                    }
                }
            }


        } catch (e: Exception) {
            // Exceptions from the cast, refreshUI or finish are swallowed; the stack trace is
            // printed only in debug mode, and an empty message is not logged.
            if (HMApp.debugMode) e.printStackTrace()
            if (!TextUtils.isEmpty(e.message)) Logger.e("${e.message}")
        }


    }


}
