/*
 * Handles the server reply to a request that deletes one entry from a MomentListFragment list.
 * parseNetworkResponse reads the body as text, logs it and converts it with Gson into a BaseModel.
 * It returns null if any step throws. The library passes that result to onResponse(Any?), which
 * hands it to the typed onResponse. onError first tries to read the exception message as a
 * BaseModel and, if that works, takes the same path. Otherwise it logs the error, may show a
 * message, stops the activity's loading state and may show a fragment warning. A reply whose
 * hm_valid is true removes the adapter item at position.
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
import com.ralnevan.chujian.http.BaseModel

import java.util.Date

import kotlin.jvm.internal.Ref

import okhttp3.Call
import okhttp3.Response

/**
 * position is the adapter index captured when the request was built, and it is used unchanged when
 * the reply arrives.
 */
class DoDeleteCallback(private val call: RequestCall, private val method: Method, private val fullUrl: String, private val headerLog: Ref.ObjectRef<*>, private val url: String, private val activity: Activity?,
                       private val needToastMSG: Boolean, private val needCallBack: Boolean, private val cache: Boolean, private val fragment: MomentListFragment, private val position: Int) : Callback<Any?>(){

    override fun onResponse(response: Any?, id: Int) {
        // Casts the library's untyped result to HMModel so that normal replies and replies
        // recovered in onError share one handler.
        onResponse(response as HMModel, id)
    }

    override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
        try{
            // If body() is null, string is null; Gson.fromJson then returns null instead of
            // throwing.
            val string = response.body()?.string()
            Logger.t("HMRequest").w(string.toString())
            Logger.t("HMRequest").json(string.toString())
            // Parses into BaseModel, the concrete type whose hm_valid and hint fields onResponse
            // reads.
            return Gson().fromJson<HMModel>(string, BaseModel::class.java)
        }catch (e:Exception){
            Logger.e(e.message.toString())
            return null
        }
    }

    override fun onError(c: Call, e: Exception, id: Int) {
        // Marks the call as answered before any branch runs, as onResponse also does.
        this.call.setHasResponse(true)
        // the error message may itself carry a model from the server
        try{
            // A null or non-JSON message makes fromJson return null or throw, and both cases fall
            // through to the generic handling below.
            val bean = Gson().fromJson<HMModel>(e.message, BaseModel::class.java)
            if(bean != null){
                onResponse(bean, id)
                Logger.t("HMRequest").e("onError : ${e.message}")
                return
            }
        }catch (ex:Exception){
            Logger.e(ex.message.toString())
        }

        Logger.t("HMRequest").e("${Date()}\n${method}\n${fullUrl}${headerLog.element}\n$e\n${e.message}")
        try {
            val message = HMRequest.parse.parseError(url, e)
            // UI work runs only when an activity exists and is neither finishing nor destroyed, so
            // a null activity gets no toast and no loading change.
            if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                if (needToastMSG) {
                    HMRequest.showMessage(activity, message)
                }
                if (activity is BaseActivity) {
                    activity.cancelLoading()
                }
            }
        }catch (ex:Exception){
            Logger.e(ex.message.toString())
        }
        if(needCallBack){
            // Unlike the block above, a null activity still lets the fragment warning show.
            if(activity == null || (!activity.isFinishing && !activity.isDestroyed)) {
                // Passes null because no server hint is available on this path.
                fragment.showTipsWarning(null)
            }
        }
    }

    fun onResponse(response: HMModel, id: Int){
        try {
            call.setHasResponse(true)
            // Whichever way checkResult decides, the fragment is updated from hm_valid; on the
            // failure side this happens only when needCallBack is set.
            if(!HMRequest.checkResult(needToastMSG, response, activity)) {
                Logger.t("HMRequest").e("error\nurl:${fullUrl}${headerLog.element}\n${GsonUtil.instance.toJson(response)}")
                if (needCallBack) {
                    if (activity == null || (!activity.isFinishing && !activity.isDestroyed)) {
                        (response as BaseModel).let {
                            if (it.hm_valid) {
                                try {
                                    // Exceptions from removeAt, for example an index that is no
                                    // longer in range, are swallowed so the handler finishes.
                                    fragment.adapter?.removeAt(position)
                                }catch (e:Exception){}
                            } else {
                                fragment.showTipsWarning(it.hint)
                            }
                        }
                    }
                }
            }else {
                if (cache) {
                    // Only replies that pass checkResult are cached, keyed by fullUrl.
                    Cacher[fullUrl] = response
                }
                if (activity == null || (!activity.isFinishing && !activity.isDestroyed)) {
                    (response as BaseModel).let {
                        if (it.hm_valid) {
                            try {
                                fragment.adapter?.removeAt(position)
                            }catch (e:Exception){}
                        } else {
                            fragment.showTipsWarning(it.hint)
                        }
                    }
                }
            }
        } catch (x: Exception) {
            // Any exception in this handler, including a failed BaseModel cast, is only logged,
            // and the stack trace is printed only in debug mode.
            if (HMApp.debugMode) {
                x.printStackTrace()
            }
            if (!TextUtils.isEmpty(x.message)) {
                Logger.e("" + x.message)
            }
        }
    }
}
