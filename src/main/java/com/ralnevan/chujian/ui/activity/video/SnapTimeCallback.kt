/*
 * Handles the HTTP reply to a snap time request and stores the result in
 * VideoCallActivity.snapTimeList. parseNetworkResponse builds a SnapTimeModel from the body.
 * onResponse copies its data only when hm_valid is set and data is present, and fails silently
 * otherwise. onError tries to read the exception message as a SnapTimeModel and, if that works,
 * reuses onResponse; otherwise it logs, may toast and cancels the loading indicator. Unlike the
 * gift list callback, no warning tip is ever shown.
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
import com.ralnevan.chujian.http.SnapTimeModel
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Response
import java.util.Date

class SnapTimeCallback(val call: RequestCall, val method: Method, val fullUrl:String, val headerLog: Ref.ObjectRef<String>, val url:String,val activity: Activity?,  val needToastMsg:Boolean, val needCallBack:Boolean,
                       val cache: Boolean, val videoCallActivity: VideoCallActivity) :
    Callback<HMModel>() {
    /**
     * Returns null if reading the body or parsing throws; the raw text is logged before parsing.
     */
    override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
        try {
            val resultString = response.body?.string()
            Logger.t("HMRequest").w(resultString.toString())
            Logger.t("HMRequest").json(resultString.toString())
            return Gson().fromJson(resultString, SnapTimeModel::class.java)
        }catch (e: Exception){
            Logger.e(e.message.toString())
        }
        return null
    }

    override fun onError(c: Call, e: Exception, id: Int) {
        // Set before parsing, so the call is marked answered on every error path.
        call.hasResponse = true
        try {
            // If the error text is a JSON SnapTimeModel, it is handled as a normal reply and the
            // rest of this method is skipped.
            var data = Gson().fromJson<SnapTimeModel>(e.message, SnapTimeModel::class.java)
            if (null != data) {
                onResponse(data, id)
                Logger.t("HMRequest").e("onError : ${e.message}")
                return
            }
        }catch (e: Exception){
            Logger.e("${e.message}")
        }
        Logger.t("HMRequest").e("${Date()}\n${method}\n${fullUrl}${headerLog.element}\n${e}\n${e.message}")
        try {
            // Toast and loading cancel apply only to a live activity; needToastMsg controls just
            // the toast.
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
            if (activity == null || activity.isFinishing || activity.isDestroyed.not()) {
            }
        }
    }

    override fun onResponse(response: HMModel, id: Int) {
        try {
            call.hasResponse = true
            // A failed check still updates snapTimeList when needCallBack is set, but skips the
            // cache.
            if(!HMRequest.checkResult(needToastMsg, response, activity)){
                Logger.t("HMRequest").e("error\nurl:${fullUrl}${headerLog.element}\n${GsonUtil.instance.toJson(response)}")
                if(needCallBack) {
                    if (activity != null && (activity.isFinishing || activity.isDestroyed))
                        return
                    // An invalid reply or one without data leaves the existing snapTimeList
                    // unchanged.
                    if((response as SnapTimeModel).hm_valid.not() || response.data == null){
                        return
                    }

                    videoCallActivity.snapTimeList = response.data!!
                }
                return
            }
            // Caching by full URL happens only after checkResult passes and before the activity
            // state check, so a closed screen still gets its cache entry.
            if(cache)
                Cacher.set(fullUrl, response)
            if (activity != null && (activity.isFinishing || activity.isDestroyed))
                return
            if((response as SnapTimeModel).hm_valid.not() || response.data == null){
                return
            }

            // The null check just above makes data!! hold here; the cast to SnapTimeModel can
            // still throw, and the catch below logs it.
            videoCallActivity.snapTimeList = response.data!!
        }catch (e: Exception){
            if(HMApp.debugMode) e.printStackTrace()
            if(!TextUtils.isEmpty(e.message)) Logger.e("${e.message}")
        }
    }

}
