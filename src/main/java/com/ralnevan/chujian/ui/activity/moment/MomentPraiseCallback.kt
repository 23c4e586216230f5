/*
 * Receives the server reply to a praise request on one moment and updates that moment's counter
 * view. parseNetworkResponse turns the body text into a BaseModel. onError first tries the
 * exception message as a BaseModel and, if it parses, passes it to onResponse; otherwise it logs,
 * may toast the parsed error, stops the activity's loading state and shows a warning. onResponse
 * marks the RequestCall answered, may cache the reply under fullUrl, and on a valid reply marks
 * itemData as liked, raises its praise count and redraws bindView. itemData is changed in place,
 * so any holder of the same MomentData sees the new count.
 */
package com.ralnevan.chujian.ui.activity.moment

import android.app.Activity
import android.text.TextUtils
import android.widget.TextView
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
import com.ralnevan.chujian.http.MomentData
import java.util.Date
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Response

/**
 * 动态点赞的回调
 */
class MomentPraiseCallback(
    private val requestCall: RequestCall,
    private val method: Method,
    private val fullUrl: String,
    private val headerLog: Ref.ObjectRef<String>,
    private val url: String,
    private val activity: Activity?,
    private val needToastMsg: Boolean,
    private val needCallBack: Boolean,
    private val cache: Boolean,
    private val fragment: MomentListFragment,
    private val itemData: MomentData,
    private val bindView: TextView
) : Callback<HMModel>() {

    /**
     * The body string is read once and reused for both log lines; unreadable or invalid JSON is
     * logged and yields null.
     */
    override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
        try {
            val responseContent = response.body()?.string()
            Logger.t("HMRequest").w("$responseContent")
            Logger.t("HMRequest").json("$responseContent")
            return Gson().fromJson(responseContent, BaseModel::class.java)
        } catch (e: Exception) {
            Logger.e("${e.message}")
        }
        return null
    }

    override fun onError(c: Call, e: Exception, id: Int) {
        // Set first so it holds on every exit from onError, including the early return after
        // rerouting.
        requestCall.hasResponse = true
        try {
            //尝试按正常返回格式解析异常信息,成功则回调onResponse
            val exceptResponse = Gson().fromJson(e.message, BaseModel::class.java)
            // A normal-format reply carried in the exception message goes through onResponse, so a
            // valid one still updates the counter; a blank message parses to null and falls
            // through.
            if (exceptResponse != null) {
                onResponse(exceptResponse, id)
                Logger.t("HMRequest").e("onError : ${e.message}")
                return
            }
        } catch (ex: Exception) {
            Logger.e("${ex.message}")
        }
        //格式不同时记录错误并提示
        Logger.t("HMRequest").e(
            "${Date()}\n$method\n$fullUrl${headerLog.element}\n$e\n${e.message}"
        )
        try {
            // Failures while parsing or showing the message are only logged, so the warning below
            // still runs.
            val errorMessage = HMRequest.parse.parseError(url, e)
            if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                if (needToastMsg) {
                    HMRequest.showMessage(activity, errorMessage)
                }
                if (activity is BaseActivity) {
                    activity.cancelLoading()
                }
            }
        } catch (e: Exception) {
            Logger.e("${e.message}")
        }
        if (needCallBack) {
            // The warning gets null rather than text, and itemData and bindView stay unchanged on
            // this path.
            if (activity == null || (!activity.isFinishing && !activity.isDestroyed))
                fragment.showTipsWarning(null)
        }
    }

    override fun onResponse(response: HMModel, id: Int) {
        try {
            requestCall.hasResponse = true
            // When checkResult rejects the reply, the else branch still applies the same hm_valid
            // check if needCallBack is set, so the counter can change on either branch.
            if (HMRequest.checkResult(needToastMsg, response, activity)) {
                if (cache) {
                    Cacher[fullUrl] = response
                }
                // The return leaves onResponse entirely, so a finishing or destroyed activity gets
                // no view update; a null activity takes the elvis branch.
                activity?.let {
                    if (activity.isFinishing || activity.isDestroyed) {
                        return
                    }
                    (response as BaseModel).let {
                        // likes is set to 1 rather than toggled, and praises goes up by one, for
                        // example 7 becomes 8 and bindView shows "8".
                        if (it.hm_valid) {
                            itemData.likes = 1
                            itemData.praises += 1
                            bindView.text = "${itemData.praises}"
                            // Only the left drawable is set, at its intrinsic bounds; top, right
                            // and bottom are cleared to null.
                            bindView.setCompoundDrawablesWithIntrinsicBounds(
                                fragment.draw_praises, null, null, null
                            )
                        } else {
                            // An invalid reply leaves itemData and the counter as they were and
                            // shows the server's msg instead.
                            fragment.showTipsWarning(it.msg)
                        }
                    }
                } ?: let {
                    (response as BaseModel).let {
                        if (it.hm_valid) {
                            itemData.likes = 1
                            itemData.praises += 1
                            bindView.text = "${itemData.praises}"
                            bindView.setCompoundDrawablesWithIntrinsicBounds(
                                fragment.draw_praises, null, null, null
                            )
                        } else {
                            fragment.showTipsWarning(it.msg)
                        }
                    }
                }
            } else {
                Logger.t("HMRequest").e(
                    "error\nurl:$fullUrl${headerLog.element}\n${GsonUtil.instance.toJson(response)}"
                )
                if (needCallBack) {
                    activity?.let {
                        if (activity.isFinishing || activity.isDestroyed) {
                            return
                        }
                        (response as BaseModel).let {
                            if (it.hm_valid) {
                               itemData.likes = 1
                                itemData.praises += 1
                                bindView.text = "${itemData.praises}"
                                bindView.setCompoundDrawablesWithIntrinsicBounds(
                                    fragment.draw_praises, null, null, null
                                )
                            } else {
                                fragment.showTipsWarning(it.msg)
                            }
                        }
                    } ?: let {
                        (response as BaseModel).let {
                            if (it.hm_valid) {
                                itemData.likes = 1
                                itemData.praises += 1
                                bindView.text = "${itemData.praises}"
                                bindView.setCompoundDrawablesWithIntrinsicBounds(
                                    fragment.draw_praises, null, null, null
                                )
                            } else {
                                fragment.showTipsWarning(it.msg)
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Exceptions from the cast, the view or the fragment end here: a stack trace only in
            // HMApp.debugMode, and a log line only when there is a message.
            if (HMApp.debugMode) e.printStackTrace()
            if (!TextUtils.isEmpty(e.message)) {
                Logger.e("${e.message}")
            }
        }
    }
}
