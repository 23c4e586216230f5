/*
 * Handles the reply that fills the extendConfig of PersonalDeatilActivity with
 * UserExtendConfigModel data. The body is parsed in parseNetworkResponse, validated by
 * HMRequest.checkResult, optionally cached under fullUrl, and its data is then copied into
 * PersonalDeatilActivity.extendConfig, which is reached through the class name and so is shared by
 * every instance of that screen. A reply without data, or a failed request when needCallBack is
 * set, finishes personalDetailActivity instead. onError first tries to rescue a model from the
 * exception text and route it through onResponse before falling back to logging, an optional toast
 * and cancelLoading.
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
import com.ralnevan.chujian.http.UserExtendConfigModel
import java.util.Date
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Response

class LoadDataUserExtendConfigCallback(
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
     * Returns null rather than throwing when the body cannot be read or mapped to
     * UserExtendConfigModel; the body is consumed by string(), so the logs use the local copy.
     */
    override fun parseNetworkResponse(response: Response, id: Int): HMModel? {


        try {

            val string = response.body?.string()
            Logger.t("HMRequest").w("$string")
            Logger.t("HMRequest").json("$string")
            var responseBean: HMModel? = null
            responseBean = Gson().fromJson<UserExtendConfigModel>(
                string,
                UserExtendConfigModel::class.java
            )
            return responseBean
        } catch (e: Exception) {
            Logger.e("${e.message}")
        }

        return null


    }


    override fun onError(okCall: Call, e: Exception, id: Int) {

        // Set before the parse attempt so it also holds on the early return.
        call.hasResponse = true
        // the error message may still carry a parsable model
        try {
            val bean: HMModel? = Gson().fromJson<UserExtendConfigModel>(
                e.message,
                UserExtendConfigModel::class.java
            )
            if (bean != null) {
                // onResponse then decides between storing data and finishing the screen; the error
                // handling below does not run for a recovered model.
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

        // With needCallBack the screen closes on failure unless the activity is non-null and
        // already finishing or destroyed, so it is not left open after the config failed to load.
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
                    val model = response as UserExtendConfigModel
                    // When data is null, extendConfig is not overwritten and keeps whatever it
                    // held; the screen finishes instead.
                    if (model.data != null) {
                        PersonalDeatilActivity.extendConfig = model.data
                    }
                    else{
                        personalDetailActivity.finish()
                    }
                } else if (!activity.isFinishing && !activity.isDestroyed) {
                    val model = response as UserExtendConfigModel
                    if (model.data != null) {
                        PersonalDeatilActivity.extendConfig = model.data
                    }
                    else{
                        personalDetailActivity.finish()
                    }
                }
            } else {
                Logger.t("HMRequest").e("error\nurl:$fullUrl${headerLog.element}\n${GsonUtil.instance.toJson(response)}")

                // Without needCallBack a rejected reply is only logged, so extendConfig keeps its
                // previous value and the screen stays open.
                if (needCallBack) {
                    if (activity == null) {
                        val model = response as UserExtendConfigModel
                        if (model.data != null) {
                            PersonalDeatilActivity.extendConfig = model.data
                        }
                        else{
                            personalDetailActivity.finish()
                        }
                    } else if (!activity.isFinishing && !activity.isDestroyed) {
                        val model = response as UserExtendConfigModel
                        if (model.data != null) {
                            PersonalDeatilActivity.extendConfig = model.data
                        }
                        else{
                            personalDetailActivity.finish()
                        }
                    }
                }
            }


        } catch (e: Exception) {
            // Exceptions from the cast, the assignment or finish are swallowed; the stack trace is
            // printed only in debug mode.
            if (HMApp.debugMode) e.printStackTrace()
            if (!TextUtils.isEmpty(e.message)) Logger.e("${e.message}")
        }


    }


}
