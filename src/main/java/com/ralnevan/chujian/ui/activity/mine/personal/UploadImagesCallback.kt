/*
 * Handles the reply to a photo-upload request. The body is parsed as a BaseModel, and a valid
 * model makes the owner show its hint and call loadPhoto. An error whose message parses as a
 * BaseModel is rerouted through onResponse; other errors are logged, optionally shown as a
 * message, and close the loading dialog of a live BaseActivity.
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
import com.ralnevan.chujian.http.BaseModel
import java.util.Date
import okhttp3.Call
import okhttp3.Response

class UploadImagesCallback(
        private val call: RequestCall,
        private val method: Method,
        private val fullUrl : String,
        private val headerLog: String?,
        private val url: String,
        private val activity: Activity?,
        private val needToastMsg: Boolean,
        private val needCallBack: Boolean,
        private val cache: Boolean ,
        private val owner : PersonalDeatilActivity
) : Callback<HMModel>(){

    /**
     * The whole body is read, logged raw and as JSON, and mapped to BaseModel; a null body yields
     * null from Gson, and any exception is logged and also yields null.
     */
    override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
        val s:String?
        try {
            s = response.body()?.string()
            Logger.t("HMRequest").w(s.toString())
            Logger.t("HMRequest").json(s.toString())
            return Gson().fromJson(s, BaseModel::class.java)
        } catch (e: Exception) {
            Logger.e(e.message.toString())
        }
        return null
    }

    /**
     * A server reply carried in the exception message is handled as a normal response, which skips
     * the generic logging and message below.
     */
    override fun onError(c: Call, e: Exception, id: Int) {
        this.call.hasResponse = true
        try {
            // A null or non-object message gives no model or throws; both fall through to the
            // generic path.
            val model = Gson().fromJson(e.message, BaseModel::class.java)
            model?.let {
                onResponse(model, id)
                Logger.t("HMRequest").e("onError : " + e.message )
                return
            }
        } catch (e2: Exception) {
            Logger.e(e2.message.toString())
        }
        Logger.t("HMRequest").e(
                "${Date().toString()}\n$method\n$fullUrl$headerLog\n$e\n${e.message}"
        )
        try {
            // The message and dialog calls run only for a live activity; a null activity skips
            // them.
            val errMsg = HMRequest.parse.parseError(url, e)
            activity?.let {
                if (!it.isFinishing && !it.isDestroyed) {
                    if (needToastMsg) {
                        HMRequest.showMessage.invoke(it, errMsg)
                    }
                    if (it is BaseActivity) it.cancelLoading()
                }
            }
        } catch (e: Exception) {
            Logger.e(e.message.toString())
        }
        if (needCallBack) {
            if (activity == null || (!activity!!.isFinishing && !activity.isDestroyed)) {

            }
        }
    }

    override fun onResponse(response: HMModel, id: Int) {
        try {
            this.call.hasResponse = true
            // A rejected reply is logged and, only with needCallBack set, still refreshes on
            // hm_valid before returning without caching.
            if (!HMRequest.checkResult(needToastMsg, response, activity)) {
                Logger.t("HMRequest").e("error" + "\n" + "url:" + fullUrl + headerLog + "\n" + GsonUtil.instance.toJson(response))
                if (needCallBack) {
                    if (activity == null || (!activity!!.isFinishing && !activity.isDestroyed)) {
                        // BaseModel is what both parse paths build; another HMModel type would
                        // throw, caught at the end.
                        val model = response as BaseModel
                        if (model.hm_valid) {
                            owner.showTipsSuccess(model.hint)
                            owner.loadPhoto()
                        }
                    }
                }
                return
            }
            // Only accepted replies are cached, keyed by the full URL.
            if (cache) {
                Cacher.set(fullUrl, response)
            }

            // A null activity still proceeds, since only owner is used for the refresh.
            if (activity == null || (!activity.isFinishing && !activity.isDestroyed)) {
                val model = response as BaseModel
                if (model.hm_valid) {
                    owner.showTipsSuccess(model.hint)
                    owner.loadPhoto()
                }

            }
        } catch (e: Exception) {
            // Any exception is swallowed: the stack trace prints only in debug mode and a
            // non-empty message is logged.
            if (HMApp.debugMode) {
                e.printStackTrace()
            }
            val msg = e.message
            if (!TextUtils.isEmpty(msg)) {
                Logger.e("" + msg!!)
            }
        }

    }
}
