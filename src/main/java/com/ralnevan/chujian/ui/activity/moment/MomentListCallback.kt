/*
 * Receives the HTTP result of a moment-list request and hands the parsed list to
 * MomentListFragment. parseNetworkResponse turns the body text into a MomentListModel. onError
 * first tries to read the exception message as the same model; if that works it reroutes to
 * onResponse, otherwise it logs, may toast the parsed error and stops the activity's loading
 * state. onResponse marks the RequestCall as answered, optionally caches the reply under fullUrl,
 * and calls fragment.loadCompleted unless the activity is finishing or destroyed. headerLog is
 * only read, to add header text to log lines.
 */
package com.ralnevan.chujian.ui.activity.moment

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
import com.ralnevan.chujian.app.AppCode
import com.ralnevan.chujian.http.MomentListModel
import java.util.Date
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Response

/**
 * 动态列表的回调
 */
class MomentListCallback(
    private val requestCall: RequestCall,
    private val method: Method,
    private val fullUrl: String,
    private val headerLog: Ref.ObjectRef<String>,
    private val url: String,
    private val activity: Activity?,
    private val needToastMsg: Boolean,
    private val needCallBack: Boolean,
    private val cache: Boolean,
    private val fragment: MomentListFragment
) : Callback<HMModel>() {

    /**
     * The body string is read once and reused for both log lines; unreadable or invalid JSON is
     * logged and yields null instead of throwing.
     */
    override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
        try {
            val responseContent = response.body()?.string()
            Logger.t("HMRequest").w("$responseContent")
            Logger.t("HMRequest").json("$responseContent")
            return Gson().fromJson(responseContent, MomentListModel::class.java)
        } catch (e: Exception) {
            Logger.e("${e.message}")
        }
        return null
    }

    override fun onError(c: Call, e: Exception, id: Int) {
        // Set before any parsing so it is true on every path out of onError, including the early
        // return below.
        requestCall.hasResponse = true
        try {
            //尝试按正常返回格式解析异常信息,成功则回调onResponse
            val exceptResponse = Gson().fromJson(e.message, MomentListModel::class.java)
            // A reply in the normal format can arrive as the exception message; when it parses,
            // onResponse gets it with the same id and the generic error handling is skipped, while
            // a blank message parses to null and falls through.
            if (exceptResponse != null) {
                onResponse(exceptResponse, id)
                Logger.t("HMRequest").e("onError : ${e.message}")
                return
            }
        } catch (e: Exception) {
            Logger.e("${e.message}")
        }
        //格式不同时记录错误并提示
        Logger.t("HMRequest").e(
            "${Date()}\n$method\n$fullUrl${headerLog.element}\n$e\n${e.message}"
        )
        try {
            // Any exception from parsing or showing the message is only logged, so the fragment
            // update below still runs.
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
        // With no activity the fragment is still told; with a finishing or destroyed one it is
        // not, and loadCompleted(null) ends the load with no data.
        if (needCallBack) {
            if (activity == null || (!activity.isFinishing && !activity.isDestroyed)){
                fragment.showTipsWarning("请求失败")
                fragment.loadCompleted(null)
            }
        }
    }

    /**
     * checkResult picks the branch; only the success branch writes to Cacher, and the failure
     * branch reaches the fragment only when needCallBack is set.
     */
    override fun onResponse(response: HMModel, id: Int) {
        try {
            requestCall.hasResponse = true
            if (HMRequest.checkResult(needToastMsg, response, activity)) {
                if (cache) {
                    Cacher[fullUrl] = response
                }
                // The return inside this block leaves onResponse entirely, so a finishing or
                // destroyed activity gets no list; a null activity takes the elvis branch, which
                // delivers the list.
                activity?.let {
                    if (activity.isFinishing || activity.isDestroyed) {
                        return
                    }
                    (response as MomentListModel).let {
                        // NO_MORE swaps the reply's data for an empty list, so a last page reaches
                        // loadCompleted as an empty list.
                        if (it.code == AppCode.NO_MORE)
                            it.data = arrayListOf()
                        fragment.loadCompleted(it.data)
                    }
                } ?: let {
                    (response as MomentListModel).let {
                        if (it.code == AppCode.NO_MORE)
                            it.data = arrayListOf()
                        fragment.loadCompleted(it.data)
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
                        (response as MomentListModel).let {
                            if (it.code == AppCode.NO_MORE)
                                it.data = arrayListOf()
                            fragment.loadCompleted(it.data)
                        }
                    } ?: let {
                        (response as MomentListModel).let {
                            if (it.code == AppCode.NO_MORE)
                                it.data = arrayListOf()
                            fragment.loadCompleted(it.data)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Exceptions from the cast or the fragment stop here: a stack trace only when
            // HMApp.debugMode is set, and a log line only when there is a message.
            if (HMApp.debugMode) e.printStackTrace()
            if (!TextUtils.isEmpty(e.message)) {
                Logger.e("${e.message}")
            }
        }
    }
}
