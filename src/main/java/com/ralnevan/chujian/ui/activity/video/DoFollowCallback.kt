/*
 * Handles the reply to a request made from VideoCallActivity. parseNetworkResponse turns the body
 * into a BaseModel, and onResponse checks it with HMRequest.checkResult. On a valid result,
 * onResponse marks the user as followed (isFollow and activeConcern set to 1), shows the hint as a
 * success tip and turns both follow buttons into a tick on a pink background; otherwise it shows
 * the hint as a warning. onError first tries to reuse onResponse, then falls back to logging, a
 * toast and a null warning. Both paths set requestCall.hasResponse before doing anything else.
 */
package com.ralnevan.chujian.ui.activity.video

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
import com.ralnevan.chujian.R
import com.ralnevan.chujian.http.BaseModel
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Response
import java.util.Date

class DoFollowCallback(
    private val requestCall: RequestCall,
    private val method: Method,
    private val fullUrl: String,
    private val headerLog: Ref.ObjectRef<String>,
    private val url: String,
    private val activity: Activity?,
    private val needToastMsg: Boolean,
    private val needCallBack: Boolean,
    private val cache: Boolean,
    private val videoCallActivity: VideoCallActivity

) : Callback<HMModel>() {

    /**
     * Any exception thrown inside is caught at the end and only logged, so a failure in a UI
     * update never reaches the HTTP layer.
     */
    override fun onResponse(response: HMModel, id: Int) {

        try {
            // Set first, so the flag is true even when a later step returns early or throws.
            requestCall.hasResponse = true
            // When checkResult rejects the reply, the code logs it and, if needCallBack is set,
            // still runs the same success/warning UI branch on the reply's own hm_valid flag. It
            // then returns without caching.
            if (!HMRequest.checkResult(needToastMsg, response, activity)) {
                Logger.t("HMRequest")
                    .e("error\nurl:$fullUrl${headerLog.element}\n" + GsonUtil.instance.toJson(response))
                if (needCallBack) {

                    // A null activity skips the lifecycle check and updates videoCallActivity
                    // directly.
                    if (null == activity) {
                        if (response is BaseModel && response.hm_valid) {
                            //关注成功
                            videoCallActivity.showTipsSuccess(response.hint)
                            videoCallActivity.isFollow = 1
                            videoCallActivity.userInfo?.activeConcern = 1
                            videoCallActivity.findViewById<TextView>(R.id.tv_follow).text = "√"
                            videoCallActivity.findViewById<TextView>(R.id.tv_follow)
                                .setBackgroundResource(R.drawable.round_pink)
                            videoCallActivity.findViewById<TextView>(R.id.tv_follow_voice).text =
                                "√"
                            videoCallActivity.findViewById<TextView>(R.id.tv_follow_voice)
                                .setBackgroundResource(R.drawable.round_pink)
                        } else {
                            videoCallActivity.showTipsWarning((response as BaseModel).hint)
                        }
                    } else {
                        // Drops the UI update when the passed activity is finishing or destroyed,
                        // so no views of a closing screen are touched.
                        if (activity.isFinishing || activity.isDestroyed) {
                            return
                        }
                        if (response is BaseModel && response.hm_valid) {
                            //关注成功
                            videoCallActivity.showTipsSuccess(response.hint)
                            videoCallActivity.isFollow = 1
                            videoCallActivity.userInfo?.activeConcern = 1
                            videoCallActivity.findViewById<TextView>(R.id.tv_follow).text = "√"
                            videoCallActivity.findViewById<TextView>(R.id.tv_follow)
                                .setBackgroundResource(R.drawable.round_pink)
                            videoCallActivity.findViewById<TextView>(R.id.tv_follow_voice).text =
                                "√"
                            videoCallActivity.findViewById<TextView>(R.id.tv_follow_voice)
                                .setBackgroundResource(R.drawable.round_pink)
                        } else {
                            videoCallActivity.showTipsWarning((response as BaseModel).hint)
                        }
                    }
                }
                return
            }
            // Only replies that passed checkResult are cached, keyed by the full URL.
            if (cache) {
                Cacher.set(fullUrl, response)
            }
            if (null == activity) {
                if (response is BaseModel && response.hm_valid) {
                    //关注成功
                    videoCallActivity.showTipsSuccess(response.hint)
                    videoCallActivity.isFollow = 1
                    videoCallActivity.userInfo?.activeConcern = 1
                    videoCallActivity.findViewById<TextView>(R.id.tv_follow).text = "√"
                    videoCallActivity.findViewById<TextView>(R.id.tv_follow)
                        .setBackgroundResource(R.drawable.round_pink)
                    videoCallActivity.findViewById<TextView>(R.id.tv_follow_voice).text = "√"
                    videoCallActivity.findViewById<TextView>(R.id.tv_follow_voice)
                        .setBackgroundResource(R.drawable.round_pink)
                } else {
                    videoCallActivity.showTipsWarning((response as BaseModel).hint)
                }
            } else {
                if (activity.isFinishing || activity.isDestroyed) {
                    return
                }
                if (response is BaseModel && response.hm_valid) {
                    //关注成功
                    videoCallActivity.showTipsSuccess(response.hint)
                    videoCallActivity.isFollow = 1
                    videoCallActivity.userInfo?.activeConcern = 1
                    videoCallActivity.findViewById<TextView>(R.id.tv_follow).text = "√"
                    videoCallActivity.findViewById<TextView>(R.id.tv_follow)
                        .setBackgroundResource(R.drawable.round_pink)
                    videoCallActivity.findViewById<TextView>(R.id.tv_follow_voice).text = "√"
                    videoCallActivity.findViewById<TextView>(R.id.tv_follow_voice)
                        .setBackgroundResource(R.drawable.round_pink)
                } else {
                    videoCallActivity.showTipsWarning((response as BaseModel).hint)
                }
            }
        } catch (e: Exception) {
            // The stack trace is printed only in debug mode; the message is logged unless it is
            // null or empty.
            if (HMApp.debugMode) e.printStackTrace()
            if (!TextUtils.isEmpty(e.message)) Logger.e("" + e.message)
        }
    }

    /**
     * Returns null when reading or parsing fails, after logging the exception message.
     */
    override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
        try {
            // The body is read once into a string and that string is reused for both log calls and
            // the parse, since an OkHttp body can be consumed only once.
            val string = response.body?.string()
            Logger.t("HMRequest").w(string.toString())
            Logger.t("HMRequest").json(string.toString())
            // Always parses to BaseModel, whatever type the caller expects. A null string gives a
            // null result.
            return Gson().fromJson(string, BaseModel::class.java)
        } catch (e: Exception) {
            Logger.e(e.message.toString())
        }
        return null
    }

    /**
     * Marks the call as answered even on failure, just as onResponse does.
     */
    override fun onError(call: Call, e: Exception, id: Int) {
        requestCall.hasResponse = true
        try {
            // Some failures carry a JSON body as their message. If that message parses to a
            // BaseModel, the whole error is handled as a normal reply by onResponse, and onError
            // returns.
            val fromJson = Gson().fromJson(e.message, BaseModel::class.java)
            if (null != fromJson) {
                onResponse(fromJson, id)
                Logger.t("HMRequest").e("onError : " + e.message)
                return
            }
        } catch (e: java.lang.Exception) {
            Logger.e(e.message.toString())
        }
        // Log line: current time, HTTP method, full URL with the header text, the exception and
        // its message, one per line.
        val error = "${Date()}\n$method\n$fullUrl${headerLog.element}\n$e\n${e.message}"
        Logger.t("HMRequest").e(error)
        try {
            // The user-facing text comes from HMRequest.parse for this URL. It is shown only when
            // the activity is alive and needToastMsg is set.
            val msg = HMRequest.parse.parseError(url, e)
            if (null != activity) {
                if (activity.isFinishing || activity.isDestroyed) return
                if (needToastMsg) HMRequest.showMessage.invoke(activity, msg)
                // A loading indicator is cancelled only when the activity is a BaseActivity.
                if (activity is BaseActivity) activity.cancelLoading()
            }
        } catch (e: java.lang.Exception) {
            Logger.e(e.message.toString())
        }
        // With needCallBack set, a warning with a null hint is shown on videoCallActivity, unless
        // the passed activity is closing.
        if (needCallBack) {
            if (null == activity) {
                videoCallActivity.showTipsWarning(null)
            } else {
                if (activity.isFinishing || activity.isDestroyed) return
                videoCallActivity.showTipsWarning(null)
            }
        }
    }
}
