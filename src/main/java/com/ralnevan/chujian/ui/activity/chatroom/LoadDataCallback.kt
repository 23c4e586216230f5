/*
 * Handles the HTTP result of a chat room list request and pushes it into a ChatRoomListActivity.
 * parseNetworkResponse turns the raw body into a VoiceRoomModel, or null on failure. onResponse
 * checks the model with HMRequest.checkResult, caches it when asked, and drives the list activity
 * through cancelLoadProgerss, an optional showTipsWarning, setData, refreshUI and loadCompleted,
 * in that order. onError first tries to read the exception message as a VoiceRoomModel and, if
 * that works, reuses onResponse; otherwise it logs, shows a parsed error message and gives the
 * list an empty result. Both entry points mark the shared RequestCall as answered.
 */
package com.ralnevan.chujian.ui.activity.chatroom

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
import com.ralnevan.chujian.http.VoiceRoomModel
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Response
import java.util.Date

class LoadDataCallback : Callback<HMModel> {
    var call: RequestCall

    var method: Method

    var fullUrl: String

    /**
     * Its element is appended after fullUrl in error logs and is read at log time, so a value set
     * after construction still appears.
     */
    var headerLog: Ref.ObjectRef<String>

    var url: String

    /**
     * When null, successful results update the list without a lifecycle check, and error toasts
     * and cancelLoading are skipped.
     */
    var activity: Activity?

    var needToastMsg: Boolean

    /**
     * Gates list updates only on failed checks and unrecoverable errors; a response that passes
     * checkResult updates the list whatever this holds.
     */
    var needCallBack: Boolean

    /**
     * When true, a response that passes checkResult is stored in Cacher under fullUrl.
     */
    var cache: Boolean

    var listActivity: ChatRoomListActivity

    constructor(
        call: RequestCall,
        method: Method,
        fullUrl: String,
        headerLog: Ref.ObjectRef<String>,
        url: String,
        activity: Activity?,
        needToastMsg: Boolean,
        needCallBack: Boolean,
        cache: Boolean,
        listActivity: ChatRoomListActivity
    ) {
        this.call = call
        this.method = method
        this.fullUrl = fullUrl
        this.headerLog = headerLog
        this.url = url
        this.activity = activity
        this.needToastMsg = needToastMsg
        this.needCallBack = needCallBack
        this.cache = cache
        this.listActivity = listActivity
    }

    override fun onResponse(response: HMModel, id: Int) {
        try {
            // Set before anything that can throw, so the call counts as answered even if the
            // updates below fail.
            call.hasResponse = true
            val checkResult = HMRequest.checkResult(needToastMsg, response, activity)
            if (!checkResult) {
                Logger.t("HMRequest").e("error\nurl:$fullUrl${headerLog.element}\n${GsonUtil.instance.toJson(response)}")
                if (needCallBack) {
                    // skip the UI update only when a known activity is already going away
                    activity?.let { if (it.isFinishing || it.isDestroyed) return }

                    // A response of any other type throws here, and the catch below logs it, so
                    // the list is left unchanged.
                    response as VoiceRoomModel
                    listActivity.cancelLoadProgerss()
                    if (!response.hm_valid) listActivity.showTipsWarning(response.hint)

                    listActivity.setData(response.data)
                    listActivity.refreshUI()
                    listActivity.loadCompleted(response.data?.roomList)
                }
                return
            }
            if (cache) Cacher.set(fullUrl, response)
            // With no activity there is no lifecycle to check, so the list is updated directly.
            if (activity == null) {

                response as VoiceRoomModel
                listActivity.cancelLoadProgerss()
                if (!response.hm_valid) listActivity.showTipsWarning(response.hint)
                listActivity.setData(response.data)
                listActivity.refreshUI()
                listActivity.loadCompleted(response.data?.roomList)
            } else {

                if (activity!!.isFinishing || activity!!.isDestroyed) return

                response as VoiceRoomModel
                listActivity.cancelLoadProgerss()
                if (!response.hm_valid) listActivity.showTipsWarning(response.hint)
                listActivity.setData(response.data)
                listActivity.refreshUI()
                listActivity.loadCompleted(response.data?.roomList)
            }
        } catch (e: Exception) {
            // Exceptions stop here: the stack trace is printed only in debug mode, and the message
            // is logged only when it is non-empty.
            if (HMApp.debugMode) e.printStackTrace()
            if (!TextUtils.isEmpty(e.message)) {
                Logger.e("" + e.message)
            }
        }
    }

    override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
        return try {
            // The body can be read only once; a null body gives a null string, and Gson returns
            // null for null input.
            val string = response.body()?.string()
            Logger.t("HMRequest").w(string.toString())
            Logger.t("HMRequest").json(string.toString())
            Gson().fromJson(string, VoiceRoomModel::class.java)
        } catch (e: Exception) {
            Logger.e(e.message.toString())
            null
        }
    }

    override fun onError(c: Call, e: Exception, id: Int) {
        call.hasResponse = true
        try {
            // If the message holds model JSON, onResponse handles it, including caching and the
            // needCallBack rules; a null message parses to null and falls through.
            val db = Gson().fromJson(e.message, VoiceRoomModel::class.java)
            if (db != null) {
                onResponse(db, id)
                Logger.t("HMRequest").e("onError : " + e.message);
                return
            }
        } catch (e: Exception) {
            Logger.e(e.message.toString())
        }
        Logger.t("HMRequest").e("${Date()}\n$method\n$fullUrl${headerLog.element}\n$e\n${e.message}")
        try {
            // The mapped message is shown only when needToastMsg is set, and loading is dismissed
            // only for a BaseActivity.
            val msg = HMRequest.parse.parseError(url, e)
            activity?.let {
                if (it.isFinishing || it.isDestroyed) return
                if (needToastMsg) HMRequest.showMessage.invoke(it, msg)
                if (it is BaseActivity) it.cancelLoading()
            }
        } catch (e: Exception) {
            Logger.e(e.message.toString())
        }
        // On failure the list gets a fixed warning and null data, and loadCompleted(null) reports
        // that no rooms arrived.
        if (needCallBack) {
            activity?.let { if (it.isFinishing || it.isDestroyed) return }
            listActivity.cancelLoadProgerss()
            listActivity.showTipsWarning("请求失败")
            listActivity.setData(null)
            listActivity.refreshUI()
            listActivity.loadCompleted(null)
        }


    }
}
