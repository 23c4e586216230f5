/*
 * Handles the HTTP reply to a gift list request made from VideoCallActivity. parseNetworkResponse
 * turns the raw body into a GiftListModel. onResponse hands the model's gifts to
 * GiftDialog.setGiftList, or shows a warning tip when the model is not valid. onError first tries
 * to read the exception message as a GiftListModel and, if that works, sends it through
 * onResponse; otherwise it logs the failure, may show a toast and cancels the loading indicator.
 * UI work happens only while the activity, when given, is not finishing or destroyed.
 */
package com.ralnevan.chujian.ui.activity.video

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
import com.ralnevan.chujian.http.GiftListModel
import com.ralnevan.chujian.ui.view.dialog.GiftDialog
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Response
import java.util.Date

class GiftListCallback(val call: RequestCall, val method: Method, val fullUrl:String, val headerLog: Ref.ObjectRef<String>, val url:String,val activity: Activity?,  val needToastMsg:Boolean, val needCallBack:Boolean,
                        val cache: Boolean, val videoCallActivity: VideoCallActivity) :
    Callback<HMModel>() {
    /**
     * Reads the body once, logs it as plain text and as JSON, then parses it. Returns null if
     * reading or parsing throws; a missing body gives a null string, which Gson turns into null.
     */
    override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
        try {
            val resultString = response.body?.string()
            Logger.t("HMRequest").w(resultString.toString())
            Logger.t("HMRequest").json(resultString.toString())
            return Gson().fromJson(resultString, GiftListModel::class.java)
        }catch (e: Exception){
            Logger.e(e.message.toString())
        }
        return null
    }

    override fun onError(c: Call, e: Exception, id: Int) {
        // Marked first, so the call counts as answered even when everything below fails.
        call.hasResponse = true
        try {
            // The error text may itself be a JSON reply. If it parses to a non-null model, it
            // takes the normal onResponse path and the generic error handling is skipped. Text
            // that is not JSON throws, is only logged, and falls through.
            var data = Gson().fromJson<GiftListModel>(e.message, GiftListModel::class.java)
            if (null != data) {
                onResponse(data as HMModel, id)
                Logger.t("HMRequest").e("onError : ${e.message}")
                return
            }
        }catch (e: Exception){
            Logger.e("${e.message}")
        }
        Logger.t("HMRequest").e("${Date()}\n${method}\n${fullUrl}${headerLog.element}\n${e}\n${e.message}")
        try {
            // The message is worked out even with no live activity, but it is shown only as a
            // toast on a live one.
            val errorMsg = HMRequest.parse.parseError(url, e)
            if(activity != null && activity.isFinishing.not() && activity.isDestroyed.not()){
                if(needToastMsg)
                    HMRequest.showMessage(activity, errorMsg)
                if(activity is BaseActivity)
                    activity.cancelLoading()
            }
        } catch (e: Exception) {
            Logger.e(e.message.toString())
        }
        if(needCallBack) {
            // A null activity also gets the warning, since only a present activity can be
            // finishing or destroyed.
            if (activity == null || activity.isFinishing.not() && activity.isDestroyed.not()) {
                videoCallActivity.showTipsWarning("加载礼物列表失败")
            }
        }
    }

    override fun onResponse(response: HMModel, id: Int) {
        try {
            call.hasResponse = true
            // Even when the check fails, the gift list is still applied here if needCallBack is
            // set, but the reply is not cached.
            if(!HMRequest.checkResult(needToastMsg, response, activity)){
                Logger.t("HMRequest").e("error\nurl:${fullUrl}${headerLog.element}\n${GsonUtil.instance.toJson(response)}")
                if(needCallBack) {
                    if (activity != null && (activity.isFinishing || activity.isDestroyed))
                        return
                    if((response as GiftListModel).valid.not()){
                        videoCallActivity.showTipsWarning("加载礼物列表失败")
                        return
                    }

                    // data!! throws on a reply without data; the catch below logs it, and the
                    // dialog keeps its previous list.
                    GiftDialog.setGiftList(
                        response.data!!.gift
                    )
                }
                return
            }
            // Only replies that pass checkResult are stored, keyed by the full URL.
            if(cache)
                Cacher.set(fullUrl, response)
            if (activity != null && (activity.isFinishing || activity.isDestroyed))
                return
            if((response as GiftListModel).valid.not()){
                videoCallActivity.showTipsWarning("加载礼物列表失败")
                return
            }
            GiftDialog.setGiftList(
                response.data!!.gift
            )
        }catch (e: Exception){
            if(HMApp.debugMode) e.printStackTrace()
            if(!TextUtils.isEmpty(e.message)) Logger.e("${e.message}")
        }
    }

}
