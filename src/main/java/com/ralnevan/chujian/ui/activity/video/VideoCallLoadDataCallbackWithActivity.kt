/*
 * Same request flow as the plain user-info callback (parse body to UserInfoModel, error message
 * retried as a model, result check, optional caching), but a parsed result is also pushed into a
 * VideoCallActivity. The activity gets the user info plus the block and follow flags, and its two
 * follow buttons are redrawn from the follow flag. That UI step runs whether or not the server
 * check passed, as long as the optional activity is null or still alive, and on the failed-check
 * path only when needCallBack is set. Because onError can forward to onResponse, an error whose
 * message is itself a model also updates the screen.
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
import com.ralnevan.chujian.http.UserInfo
import com.ralnevan.chujian.http.UserInfoModel
import java.util.Date
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Response

/**
 * Takes the same request context as the plain callback plus callActivity, the screen whose fields
 * and follow buttons receive the result; callActivity is updated directly, while the separate
 * activity parameter only guards those updates and drives toasts.
 */
class VideoCallLoadDataCallbackWithActivity(
    private val call: RequestCall,
    private val method: Method,
    private val fullUrl: String,
    private val headerLog: Ref.ObjectRef<String>,
    private val url: String,
    private val activity: Activity?,
    private val needToastMSG: Boolean,
    private val needCallBack: Boolean,
    private val cache: Boolean,
private val callActivity: VideoCallActivity
) : Callback<HMModel>() {
    /**
     * Reads the single-use body once into a string that feeds two log lines and the parse; any
     * failure is logged and the method returns null.
     */
    override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
        return try {
            val string = response.body()?.string()
            Logger.t("HMRequest").w(string.toString())
            Logger.t("HMRequest").json(string.toString())
            Gson().fromJson<UserInfoModel>(string, UserInfoModel::class.java)
        } catch (e: Exception) {
            Logger.e(e.message.toString())
            null
        }
    }

    override fun onError(
        c: Call,
        e: Exception,
        id: Int
    ) {
        // Marked first so the call counts as answered even if a later step throws.
        call.hasResponse = true
        try {
            // the error message may itself carry a server model
            val gson = Gson().fromJson<UserInfoModel>(e.message, UserInfoModel::class.java)
            // A model recovered from the message goes through onResponse, so the follow buttons
            // can be redrawn from an error path; a null message or non-JSON text falls through to
            // the plain error report.
            if (gson != null) {
                onResponse(gson, id)
                Logger.t("HMRequest").e("onError : " + e.message)
                return
            }
        } catch (e: Exception) {
            Logger.e(e.message.toString())
        }
        Logger.t("HMRequest")
            .e("${Date()}\n$method\n$fullUrl${headerLog.element}\n$e\n${e.message}")
        try {
            // The error text is shown only when needToastMSG is set and the activity is present
            // and alive; the loading indicator is dismissed only for BaseActivity screens.
            val errorMessage: String = HMRequest.parse.parseError(url, e)
            if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                if (needToastMSG) {
                    HMRequest.showMessage.invoke(activity, errorMessage)
                }
                if (activity is BaseActivity) {
                    activity.cancelLoading()
                }
            }
        } catch (e2: Exception) {
            Logger.e(e2.message.toString())
        }
        if (needCallBack && activity != null && !activity.isFinishing) {
            activity.isDestroyed
        }
    }

    override fun onResponse(response: HMModel, id: Int) {
        try {
            call.hasResponse = true
            // checkResult is given needToastMSG and the activity, so showing a server message is
            // left to it; a false result still reaches the UI update below when needCallBack is
            // set.
            val checkResult = HMRequest.checkResult(needToastMSG, response, activity)
            if (!checkResult) {
                Logger.t("HMRequest").e("error\nurl:" + fullUrl + headerLog.element + "\n" + GsonUtil.instance.toJson(response))
                // A model that fails the check can still carry user data; it is applied only if
                // hm_valid is true and data is present.
                if (needCallBack) {
                    if (activity == null) {
                        // The cast assumes parseNetworkResponse or onError built a UserInfoModel;
                        // any other HMModel throws ClassCastException, which the outer catch logs.
                        val data = (response as UserInfoModel)
                        if (data.hm_valid && data.data != null) {
                            // userInfo, isBlack and isFollow are written before the buttons
                            // change, so the activity's fields and its follow buttons both come
                            // from this response.
                            callActivity.userInfo = data.data as UserInfo
                            callActivity.isBlack = data.data!!.activeBlock
                            callActivity.isFollow = data.data!!.activeConcern
                            // Only the value 1 counts as followed: for isFollow 1 both buttons
                            // show "√" on a pink background, while 0 or any other value shows "+"
                            // on a blue background.
                            if (callActivity.isFollow==1){
                                callActivity.findViewById<TextView>(R.id.tv_follow).text="√"
                                callActivity.findViewById<TextView>(R.id.tv_follow).setBackgroundResource(R.drawable.round_pink)
                                callActivity.findViewById<TextView>(R.id.tv_follow_voice).text="√"
                                callActivity.findViewById<TextView>(R.id.tv_follow_voice).setBackgroundResource(R.drawable.round_pink)
                            }else{
                                // Both tv_follow and tv_follow_voice are set, so the buttons in
                                // both layouts stay in step.
                                callActivity.findViewById<TextView>(R.id.tv_follow).text="+"
                                callActivity.findViewById<TextView>(R.id.tv_follow).setBackgroundResource(R.drawable.round_blue)
                                callActivity.findViewById<TextView>(R.id.tv_follow_voice).text="+"
                                callActivity.findViewById<TextView>(R.id.tv_follow_voice).setBackgroundResource(R.drawable.round_blue)
                            }
                        }
                    } else if (!activity.isFinishing && !activity.isDestroyed) {
                        // Same update as the branch above, reached when the optional activity is
                        // still alive rather than absent.
                        val data = (response as UserInfoModel)
                        if (data.hm_valid && data.data != null) {
                            callActivity.userInfo = data.data as UserInfo
                            callActivity.isBlack = data.data!!.activeBlock
                            callActivity.isFollow = data.data!!.activeConcern
                            if (callActivity.isFollow==1){
                                callActivity.findViewById<TextView>(R.id.tv_follow).text="√"
                                callActivity.findViewById<TextView>(R.id.tv_follow).setBackgroundResource(R.drawable.round_pink)
                                callActivity.findViewById<TextView>(R.id.tv_follow_voice).text="√"
                                callActivity.findViewById<TextView>(R.id.tv_follow_voice).setBackgroundResource(R.drawable.round_pink)

                            }else{
                                callActivity.findViewById<TextView>(R.id.tv_follow).text="+"
                                callActivity.findViewById<TextView>(R.id.tv_follow).setBackgroundResource(R.drawable.round_blue)
                                callActivity.findViewById<TextView>(R.id.tv_follow_voice).text="+"
                                callActivity.findViewById<TextView>(R.id.tv_follow_voice).setBackgroundResource(R.drawable.round_blue)
                            }
                        }
                    }
                }
            } else {
                // Caching happens only for results that pass the check, under fullUrl, before the
                // screen is updated.
                if (cache) {
                    Cacher.set(fullUrl, response)
                }
                // On a passing check the UI update does not depend on needCallBack; it runs when
                // activity is null or not finishing or destroyed.
                if (activity == null) {
                    val data = (response as UserInfoModel)
                    if (data.hm_valid && data.data != null) {
                        callActivity.userInfo = data.data as UserInfo
                        callActivity.isBlack = data.data!!.activeBlock
                        callActivity.isFollow = data.data!!.activeConcern
                        if (callActivity.isFollow==1){
                            callActivity.findViewById<TextView>(R.id.tv_follow).text="√"
                            callActivity.findViewById<TextView>(R.id.tv_follow).setBackgroundResource(R.drawable.round_pink)
                            callActivity.findViewById<TextView>(R.id.tv_follow_voice).text="√"
                            callActivity.findViewById<TextView>(R.id.tv_follow_voice).setBackgroundResource(R.drawable.round_pink)

                        }else{
                            callActivity.findViewById<TextView>(R.id.tv_follow).text="+"
                            callActivity.findViewById<TextView>(R.id.tv_follow).setBackgroundResource(R.drawable.round_blue)
                            callActivity.findViewById<TextView>(R.id.tv_follow_voice).text="+"
                            callActivity.findViewById<TextView>(R.id.tv_follow_voice).setBackgroundResource(R.drawable.round_blue)
                        }
                    }
                } else if (!activity.isFinishing && !activity.isDestroyed) {
                    // The alive-activity case applies the same fields and button styles as the
                    // null case.
                    val data = (response as UserInfoModel)
                    if (data.hm_valid && data.data != null) {
                        callActivity.userInfo = data.data as UserInfo
                        callActivity.isBlack = data.data!!.activeBlock
                        callActivity.isFollow = data.data!!.activeConcern
                        if (callActivity.isFollow==1){
                            callActivity.findViewById<TextView>(R.id.tv_follow).text="√"
                            callActivity.findViewById<TextView>(R.id.tv_follow).setBackgroundResource(R.drawable.round_pink)
                            callActivity.findViewById<TextView>(R.id.tv_follow_voice).text="√"
                            callActivity.findViewById<TextView>(R.id.tv_follow_voice).setBackgroundResource(R.drawable.round_pink)

                        }else{
                            callActivity.findViewById<TextView>(R.id.tv_follow).text="+"
                            callActivity.findViewById<TextView>(R.id.tv_follow).setBackgroundResource(R.drawable.round_blue)
                            callActivity.findViewById<TextView>(R.id.tv_follow_voice).text="+"
                            callActivity.findViewById<TextView>(R.id.tv_follow_voice).setBackgroundResource(R.drawable.round_blue)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Covers a failed cast or view lookup as well; the stack trace prints only in debug
            // mode, and an empty message is not logged.
            if (HMApp.debugMode) {
                e.printStackTrace()
            }
            if (!TextUtils.isEmpty(e.message)) {
                Logger.e("" + e.message)
            }
        }
    }

}
