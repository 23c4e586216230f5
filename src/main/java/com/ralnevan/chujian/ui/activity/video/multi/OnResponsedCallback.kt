/*
 * Fetches a user's profile for a message and, once it arrives, fills in the message's display data
 * before handing the message to the multi-call screen. The body is logged and parsed into a
 * UserInfoModel. On failure, onError tries to read the exception message as such a model and
 * reroutes it to onResponse; otherwise it logs, shows the parsed error and cancels loading on a
 * live activity. onResponse requires hm_valid and non-null data, sets a fresh ContentLocalData on
 * msg, copies the nickname and head URL into it and calls multiCallActivity.onResponsed. The same
 * msg object is changed in place and then passed on.
 */
package com.ralnevan.chujian.ui.activity.video.multi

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
import com.ralnevan.chujian.db.model.ContentLocalData
import com.ralnevan.chujian.db.model.MessageLocalData
import com.ralnevan.chujian.http.UserInfoModel

import java.util.Date

import kotlin.jvm.internal.Ref

import okhttp3.Call
import okhttp3.Response

/**
 * msg is held for the life of the callback and filled in place, so the caller's object receives
 * the nick and head once a usable reply arrives.
 */
class OnResponsedCallback(
    private val call: RequestCall,
    private val method: Method,
    private val fullUrl: String,
    private val headerLog: Ref.ObjectRef<String?>,
    private val url: String,
    private val activity: Activity?,
    private val needToastMSG: Boolean,
    private val needCallBack: Boolean,
    private val cache: Boolean,
    private val multiCallActivity: MultiCallActivity,
    private val msg: MessageLocalData
) : Callback<HMModel>() {

    override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
        try {
            val str = StringBuilder(response.body?.string().toString())
            Logger.t("HMRequest").w(str.toString())
            Logger.t("HMRequest").json(str.toString())
            // UserInfoModel is the target type here, and every cast in onResponse relies on this
            // parse.
            return Gson().fromJson(str.toString(), UserInfoModel::class.java)
        } catch (e: Exception) {
            Logger.e("${e.message}")
        }
        return null
    }

    override fun onError(c: Call, e: Exception, id: Int) {
        // Marked answered before parsing, so the flag is set even if the error handling below
        // throws.
        this.call.hasResponse = true
        // The error message may carry the server's JSON body
        try {
            // Gson yields null for a null or empty message, which falls through to the logging and
            // toast path; unparsable text throws and is only logged.
            val model: HMModel? = Gson().fromJson(e.message, UserInfoModel::class.java)
            if (model != null) {
                onResponse(model, id)
                Logger.t("HMRequest").e("onError : ${e.message}")
                return
            }
        } catch (e1: Exception) {
            Logger.e("${e1.message}")
        }
        Logger.t("HMRequest").e("${Date()}\n${method}\n${fullUrl}${headerLog.element}\n${e}\n${e.message}")
        try {
            // This local msg shadows the msg field, so the message object is not touched on the
            // error path.
            val msg = HMRequest.parse.parseError(url, e)
            if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                if (needToastMSG) {
                    HMRequest.showMessage(activity, msg)
                }
                if (activity is BaseActivity) {
                    activity.cancelLoading()
                }
            }
        } catch (e: Exception) {
            Logger.e("${e.message}")
        }
        if (needCallBack) {
            if (activity == null || activity.isFinishing || !activity.isDestroyed) {
                // no error handler for this request
            }
        }
    }

    override fun onResponse(hmModel: HMModel, id: Int) {
        try {
            this.call.hasResponse = true
            // A model rejected by checkResult is logged. With needCallBack set, it still fills msg
            // exactly as an accepted one would; without it, the method returns.
            if (!HMRequest.checkResult(needToastMSG, hmModel, activity)) {
                Logger.t("HMRequest")
                    .e("error\nurl:${fullUrl}${headerLog.element}\n${GsonUtil.instance.toJson(hmModel)}")
                if (needCallBack) {
                    if (activity == null) {
                        val userInfoModel = hmModel as UserInfoModel
                        // When hm_valid is false, processing stops before msg is touched, so the
                        // message keeps its previous data.
                        if (!userInfoModel.hm_valid)
                            return
                        val userInfoData = userInfoModel.data ?: return
                        // A new ContentLocalData is set on msg before nick and head are written
                        // through _data().
                        msg.setForceData(ContentLocalData())
                        msg._data().nick = userInfoData.nickName
                        msg._data().head = userInfoData.headUrl
                        // onResponsed receives the same msg instance that was just updated.
                        multiCallActivity.onResponsed(msg)
                    } else {
                        if (activity.isFinishing || activity.isDestroyed)
                            return
                        val userInfoModel = hmModel as UserInfoModel
                        if (!userInfoModel.hm_valid)
                            return
                        val userInfoData = userInfoModel.data ?: return
                        msg.setForceData(ContentLocalData())
                        msg._data().nick = userInfoData.nickName
                        msg._data().head = userInfoData.headUrl
                        multiCallActivity.onResponsed(msg)
                    }
                }
                return
            }
            // Only a model that passes the check is cached, keyed by fullUrl.
            if (cache)
                Cacher.set(fullUrl, hmModel)
            if (activity == null) {
                val userInfoModel = hmModel as UserInfoModel
                if (!userInfoModel.hm_valid)
                    return
                val userInfoData = userInfoModel.data ?: return
                msg.setForceData(ContentLocalData())
                msg._data().nick = userInfoData.nickName
                msg._data().head = userInfoData.headUrl
                multiCallActivity.onResponsed(msg)
            } else {
                // A finishing or destroyed host activity stops processing before msg is updated or
                // handed on.
                if (activity.isFinishing || activity.isDestroyed)
                    return
                val userInfoModel = hmModel as UserInfoModel
                if (!userInfoModel.hm_valid)
                    return
                val userInfoData = userInfoModel.data ?: return
                msg.setForceData(ContentLocalData())
                msg._data().nick = userInfoData.nickName
                msg._data().head = userInfoData.headUrl
                multiCallActivity.onResponsed(msg)
            }
        } catch (e: Exception) {
            // A failed cast or any other exception is swallowed, so onResponsed is not called for
            // that reply; the stack trace prints only in debug mode.
            if (HMApp.debugMode)
                e.printStackTrace()
            if (!TextUtils.isEmpty(e.message))
                Logger.e("${e.message}")
        }
    }
}
