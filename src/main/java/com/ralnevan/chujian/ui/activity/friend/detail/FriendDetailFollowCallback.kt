/*
 * Handles the server's answer to a follow or unfollow request made from FriendDetailActivity.
 * parseNetworkResponse turns the body into a BaseModel. onError first tries to read the failure
 * message as a BaseModel, and if that works it sends it through onResponse. onResponse checks the
 * model with HMRequest.checkResult. When hm_valid is true it writes status into
 * detailActivity.userInfo.activeConcern and swaps the iv_follow icon; otherwise it shows the
 * server hint as a warning. Whenever hostActivity is non-null, screen updates happen only while it
 * is neither finishing nor destroyed.
 */
package com.ralnevan.chujian.ui.activity.friend.detail

import android.app.Activity
import android.text.TextUtils
import android.widget.ImageView

import com.google.gson.Gson
import com.hm.library.app.Cacher
import com.hm.library.app.HMApp
import com.hm.library.base.BaseActivity
import com.hm.library.expansion.then
import com.hm.library.http.HMModel
import com.hm.library.http.HMRequest
import com.hm.library.http.Method
import com.hm.library.http.okhttp.callback.Callback
import com.hm.library.http.okhttp.request.RequestCall
import com.hm.library.util.GsonUtil
import com.orhanobut.logger.Logger
import com.ralnevan.chujian.R
import com.ralnevan.chujian.http.BaseModel

import java.util.Date

import kotlin.jvm.internal.Ref

import okhttp3.Call
import okhttp3.Response

//关注
class FriendDetailFollowCallback(private val requestCall: RequestCall,
                                 private val method: Method,
                                 private val fullUrl: String,
                                 private val headerLog: Ref.ObjectRef<String>,
                                 private val url: String,
                                 private val hostActivity: Activity?,
                                 private val needToastMsg: Boolean,
                                 private val needCallBack: Boolean,
                                 private val cache: Boolean,
                                 private val detailActivity: FriendDetailActivity,
                                 private val status:Int) : Callback<HMModel>() {

    /**
     * Reads the body once as a string, since an OkHttp body can be consumed only once, logs it raw
     * and as JSON, then parses it into a BaseModel. A missing body logs "null" and Gson returns
     * null for it. Any read or parse exception is logged and also gives null.
     */
    override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
        try {
            val result = response.body?.string()

            Logger.t("HMRequest").w(result.toString())
            Logger.t("HMRequest").json(result.toString())

            return Gson().fromJson(result, BaseModel::class.java)
        } catch (e: Exception) {
            Logger.e(e.message.toString())
        }
        return null
    }

    /**
     * The failure message may itself carry a JSON server answer. So it is parsed first, and when
     * that gives a model the normal response path runs instead of the error path.
     */
    override fun onError(c: Call, e: Exception, id: Int) {
        requestCall.hasResponse=true
        try {
            // Gson returns null for a null message and may throw on text that is not a JSON
            // object; in both cases control falls through to the generic error handling below.
            val response = Gson().fromJson(e.message, BaseModel::class.java)
            if (null != response) {
                onResponse(response, id)

                Logger.t("HMRequest").e("onError : ${e.message}")
                return
            }
        } catch (ex: Exception) {
            Logger.e(ex.message.toString())
        }


        // headerLog is read through its element only now, so the log shows whatever text the
        // caller has stored there by the time the request fails.
        Logger.t("HMRequest").e("${Date()}\n$method\n$fullUrl${headerLog.element}\n$e\n${e.message}")

        try {
            // parseError turns the exception into a message for the user. It is shown only when
            // needToastMsg is set and the host is alive, and a BaseActivity host also has
            // cancelLoading called.
            val errorMessage = HMRequest.parse.parseError(url, e)

            if (hostActivity != null && !hostActivity!!.isFinishing && !hostActivity!!.isDestroyed) {
                if (needToastMsg) {
                    HMRequest.showMessage(hostActivity!!, errorMessage)
                }

                if (hostActivity is BaseActivity) {
                    hostActivity.cancelLoading()
                }
            }
        } catch (ex: Exception) {
            Logger.e(ex.message.toString())
        }

        // With needCallBack set, a warning with a null hint is shown unless a non-null host is
        // finishing or destroyed; without needCallBack the detail screen is left untouched.
        if (needCallBack) {
            if (hostActivity == null || !(hostActivity!!.isFinishing || hostActivity!!.isDestroyed)) {
                detailActivity.showTipsWarning(null)
            }
        }
    }

    /**
     * Receives both parsed server answers and failure messages that onError managed to parse as a
     * BaseModel.
     */
    override fun onResponse(response: HMModel, id: Int) {
        try {
            requestCall.hasResponse=true
            // A false result from checkResult skips caching. When needCallBack is set, the same
            // hm_valid branching as below still runs, so the follow state can still change on this
            // path.
            val valid = HMRequest.checkResult(needToastMsg, response, hostActivity)
            if (!valid) {
                Logger.t("HMRequest").e("error\nurl:$fullUrl${headerLog.element}\n${GsonUtil.instance.toJson(response)}")
                if (needCallBack) {
                    if (hostActivity == null) {
                        val baseModel = (response as BaseModel)
                        if (baseModel?.hm_valid == true) {
                            detailActivity.showTipsSuccess(baseModel.hint)
                            // status becomes the local follow state. The icon is then picked from
                            // whether it equals 1: then supplies the pink icon for 1 and the elvis
                            // fallback gives blue, so status 0 shows icon_follow_blue.
                            detailActivity.userInfo.activeConcern = status
                            detailActivity.findViewById<ImageView>(R.id.iv_follow).setImageResource(
                                    (detailActivity.userInfo.activeConcern == 1).then(R.mipmap.icon_follow_pink)
                                            ?: R.mipmap.icon_follow_blue)
                        } else {
                             detailActivity.showTipsWarning(baseModel.hint)
                        }


                    } else {
                        // A host that is finishing or destroyed gets no update, so no view lookup
                        // runs on a closed screen.
                        if (hostActivity!!.isFinishing || hostActivity!!.isDestroyed) {
                            return
                        }
                        val baseModel = (response as BaseModel)
                        if (baseModel.hm_valid) {
                            detailActivity.showTipsSuccess(baseModel.hint)
                            detailActivity.userInfo.activeConcern = status
                            detailActivity.findViewById<ImageView>(R.id.iv_follow).setImageResource(
                                    (detailActivity.userInfo.activeConcern == 1).then(R.mipmap.icon_follow_pink)
                                            ?: R.mipmap.icon_follow_blue)
                        } else {
                            detailActivity.showTipsWarning(baseModel.hint)
                        }


                    }
                }
                return
            }

            // Only responses that passed checkResult are cached, keyed by the full URL including
            // any query.
            if (cache) {
                Cacher.set(fullUrl, response)
            }


            // Without a host activity the detail screen is updated directly, with no lifecycle
            // check.
            if (hostActivity == null) {
                val baseModel = (response as BaseModel)
                if (baseModel?.hm_valid == true) {
                    detailActivity.showTipsSuccess(baseModel.hint)
                    detailActivity.userInfo.activeConcern = status
                    detailActivity.findViewById<ImageView>(R.id.iv_follow).setImageResource(
                            (detailActivity.userInfo.activeConcern == 1).then(R.mipmap.icon_follow_pink)
                                    ?: R.mipmap.icon_follow_blue)
                } else {
                    detailActivity.showTipsWarning(baseModel.hint)
                }


            } else {
                if (hostActivity!!.isFinishing || hostActivity!!.isDestroyed) {
                    return
                }
                // The cast holds for the BaseModel built by parseNetworkResponse or onError. Any
                // other HMModel throws ClassCastException, which the catch below logs.
                val baseModel = (response as BaseModel)
                if (baseModel.hm_valid) {
                    detailActivity.showTipsSuccess(baseModel.hint)
                    detailActivity.userInfo.activeConcern = status
                    detailActivity.findViewById<ImageView>(R.id.iv_follow).setImageResource(
                            (detailActivity.userInfo.activeConcern == 1).then(R.mipmap.icon_follow_pink)
                                    ?: R.mipmap.icon_follow_blue)
                } else {
                    detailActivity.showTipsWarning(baseModel.hint)
                }


            }
        } catch (e: Exception) {
            // Exceptions are swallowed: the stack trace prints only in debug mode, and the message
            // is logged only when it is non-empty.
            if (HMApp.debugMode) {
                e.printStackTrace()
            }
            if (!TextUtils.isEmpty(e.message)) {
                Logger.e("" + e.message)
            }
        }

    }

}
