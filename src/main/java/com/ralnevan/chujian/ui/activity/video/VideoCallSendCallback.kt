/*
 * Handles the server reply for a message posted from a video call, and applies its effects to
 * VideoCallActivity and the app wallet. parseNetworkResponse turns the body into a
 * CommonDataModel. onResponse decides the outcome by its hm_valid flag: on success it reports true
 * through callBack, shows a success tip unless the type is TYPE_GIFT_203, clears the input for
 * text, appends the message and deducts the returned cost. onError first tries to read the
 * exception message as a CommonDataModel and hands it to onResponse; otherwise it logs, toasts and
 * shows a warning. Both paths mark the RequestCall as answered first.
 */
package com.ralnevan.chujian.ui.activity.video

import android.app.Activity
import android.text.TextUtils
import android.widget.EditText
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
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.config.MessageType
import com.ralnevan.chujian.db.model.MessageLocalData
import com.ralnevan.chujian.http.CommonDataModel
import java.util.Date
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Response

/**
 * callBack is only ever invoked with true, on a valid result; failures reach the user through
 * videoActivity tips instead. headerLog is read through its element at each log call, so it shows
 * whatever the holder contains at that moment.
 */
class VideoCallSendCallback(private val call: RequestCall,
                            private val method: Method,
                            private val fullUrl: String,
                            private val headerLog: Ref.ObjectRef<String>,
                            private val url: String,
                            private val activity: Activity?,
                            private val needToastMsg:Boolean,
                            private val needCallBack: Boolean,
                            private val cache:Boolean,
                            private val videoActivity:VideoCallActivity,
                            private val callBack:(result:Boolean) -> Unit,
                            private val info:MessageLocalData):Callback<HMModel>() {
    /**
     * Runs before onResponse. An OkHttp body can be read only once, so the same string is both
     * logged and parsed. Any read or parse exception is logged and yields null instead of
     * propagating.
     */
    override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
        try{
            val string = response.body?.string()
            Logger.t("HMRequest").w(string.toString())
            Logger.t("HMRequest").json(string.toString())
            return Gson().fromJson(string,CommonDataModel::class.java)
        }catch (e:Exception){
            Logger.e("${e.message}")
        }
        return null
    }

    override fun onError(call: Call, e: java.lang.Exception, id: Int) {
        this.call.setHasResponse(true)
        try{
            // If the message parses as a CommonDataModel, the failure is handled like a normal
            // reply and this method stops here. A null message makes Gson return null, and
            // non-JSON text throws and is caught below; both cases fall through to the plain error
            // path.
            val fromJson = Gson().fromJson(e.message, CommonDataModel::class.java)
            if (fromJson!= null)
            {
                onResponse(fromJson, id)
                Logger.t("HMRequest").e("onError : ${e.message}")
                return
            }
        }catch (e:Exception){
            Logger.e("${e.message}")
        }
        Logger.t("HMRequest").e(Date().toString() + "\n" + method + "\n" + fullUrl + headerLog.element + "\n"+e+"\n" + e.message)
        try{
            // The toast text comes from the shared HMRequest parser. Both the toast and
            // cancelLoading are skipped when the activity is null, finishing or destroyed.
            val msg = HMRequest.parse.parseError(url, e)
            if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                if (needToastMsg) {
                    HMRequest.showMessage.invoke(activity, msg)
                }
                if (activity is BaseActivity) {
                    activity.cancelLoading()
                }
            }
        }catch (e:Exception){
            Logger.e("${e.message}")
        }
        // Without needCallBack the error ends at the toast. Otherwise a warning with a null hint
        // is shown on the call screen, unless the given activity has gone away.
        if (!needCallBack)
        {
            return
        }
        if (activity != null && (activity.isFinishing || activity.isDestroyed)) {
            return
        }
        videoActivity.showTipsWarning(null)
    }

    override fun onResponse(response: HMModel, id: Int) {
        try {
            call.setHasResponse(true)
            // A failed check does not end handling: hm_valid below still decides the outcome, and
            // all four branches run the same body. A failed check only adds the error log, skips
            // caching and returns early when needCallBack is false.
            if (!HMRequest.checkResult(needToastMsg, response, activity)) {
                Logger.t("HMRequest").e("error\nurl:" + fullUrl + headerLog.element + "\n" + GsonUtil.instance.toJson(response))
                if (!needCallBack)
                {
                    return
                }
                // A null activity skips the lifecycle check, since only videoActivity is touched.
                if (activity == null){
                    // The cast throws for any other HMModel type; the catch at the end only logs
                    // it, so no tip is shown.
                    val commonDataModel = response as CommonDataModel
                    if (commonDataModel.hm_valid)
                    {
                        callBack(true)
                        if (info.type != MessageType.TYPE_GIFT_203){
                            videoActivity.showTipsSuccess("发送成功")
                        }
                        if (info.type == MessageType.TYPE_TEXT_201)
                        {
                            videoActivity.findViewById<EditText>(R.id.ed_input).setText(null)
                        }
                        videoActivity.appendMessage(info)
                        // The cost is taken off twice: from the screen's balance only when this
                        // side is the caller, and from the app wallet either way. For example,
                        // with agaric 100 and cost 30 the wallet drops to 70.
                        response.data?.let {
                            if (videoActivity.call.isCaller)
                            {
                                videoActivity.balance -= it.cost
                            }
                            if (App.instance.myWallet == null) {
                                // This return leaves onResponse itself, not just the lambda; it
                                // skips only the wallet update, which is the last step anyway.
                                return
                            }
                            Logger.e("update local balance " + App.instance.myWallet!!.agaric+" to "+(App.instance.myWallet!!.agaric - it.cost))
                            App.instance.myWallet!!.agaric -= it.cost
                        }
                    }
                    else {
                        videoActivity.showTipsWarning(commonDataModel.hint)
                    }
                    return
                }
                // UI work is dropped when the passed activity is finishing or destroyed, even
                // though the updates go to videoActivity.
                if (activity.isFinishing || activity.isDestroyed) {
                    return
                }
                val commonDataModel = response as CommonDataModel
                if (commonDataModel.hm_valid)
                {
                    callBack(true)
                    if (info.type != MessageType.TYPE_GIFT_203){
                        videoActivity.showTipsSuccess("发送成功")
                    }
                    if (info.type == MessageType.TYPE_TEXT_201)
                    {
                        videoActivity.findViewById<EditText>(R.id.ed_input).setText(null)
                    }
                    videoActivity.appendMessage(info)
                    response.data?.let {
                        if (videoActivity.call.isCaller)
                        {
                            videoActivity.balance -= it.cost
                        }
                        if (App.instance.myWallet == null) {
                            return
                        }
                        Logger.e("update local balance " + App.instance.myWallet!!.agaric+" to "+(App.instance.myWallet!!.agaric - it.cost))
                        App.instance.myWallet!!.agaric -= it.cost
                    }
                }
                else {
                    videoActivity.showTipsWarning(commonDataModel.hint)
                }
                return
            }
            // Only replies that passed checkResult are cached, keyed by fullUrl.
            if (cache){
                Cacher.set(fullUrl, response as Any?)
            }
            if (activity == null){
                val commonDataModel = response as CommonDataModel
                if (commonDataModel.hm_valid)
                {
                    callBack(true)
                    if (info.type != MessageType.TYPE_GIFT_203){
                        videoActivity.showTipsSuccess("发送成功")
                    }
                    if (info.type == MessageType.TYPE_TEXT_201)
                    {
                        videoActivity.findViewById<EditText>(R.id.ed_input).setText(null)
                    }
                    videoActivity.appendMessage(info)
                    response.data?.let {
                        if (videoActivity.call.isCaller)
                        {
                            videoActivity.balance -= it.cost
                        }
                        if (App.instance.myWallet == null) {
                            return
                        }
                        Logger.e("update local balance " + App.instance.myWallet!!.agaric+" to "+(App.instance.myWallet!!.agaric - it.cost))
                        App.instance.myWallet!!.agaric -= it.cost
                    }
                }
                else {
                    videoActivity.showTipsWarning(commonDataModel.hint)
                }
                return
            }
            if (activity.isFinishing || activity.isDestroyed) {
                return
            }
            val commonDataModel = response as CommonDataModel
            if (commonDataModel.hm_valid)
            {
                callBack(true)
                if (info.type != MessageType.TYPE_GIFT_203){
                    videoActivity.showTipsSuccess("发送成功")
                }
                if (info.type == MessageType.TYPE_TEXT_201)
                {
                    videoActivity.findViewById<EditText>(R.id.ed_input).setText(null)
                }
                videoActivity.appendMessage(info)
                response.data?.let {
                    if (videoActivity.call.isCaller)
                    {
                        videoActivity.balance -= it.cost
                    }
                    if (App.instance.myWallet == null) {
                        return
                    }
                    Logger.e("update local balance " + App.instance.myWallet!!.agaric+" to "+(App.instance.myWallet!!.agaric - it.cost))
                    App.instance.myWallet!!.agaric -= it.cost
                }
            }
            else {
                videoActivity.showTipsWarning(commonDataModel.hint)
            }
        } catch (e: Exception) {
            // Exceptions from casts, view lookups or callBack are logged and not rethrown, so a
            // failing step leaves the steps after it undone.
            if (HMApp.debugMode) {
                e.printStackTrace()
            }
            if (!TextUtils.isEmpty(e.message)) {
                Logger.e("" + e.message)
            }
        }
    }

}
