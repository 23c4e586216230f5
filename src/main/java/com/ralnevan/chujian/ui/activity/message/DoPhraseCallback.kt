/*
 * Handles the server reply to a request for chat phrases. The reply body is parsed into a
 * StringListModel. When the model reports valid, its content list is stored in the shared
 * ChatActivity.phraseList and the phrase dialog opens on chatActivity. parseNetworkResponse runs
 * first and hands its model to onResponse. onError first tries to read the exception message as a
 * model and, if that works, passes it to onResponse. Otherwise it logs the request, shows the
 * parsed error and ends the loading state while the activity is alive. Both paths set
 * call.hasResponse to true.
 */
package com.ralnevan.chujian.ui.activity.message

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
import com.ralnevan.chujian.http.StringListModel
import java.util.Date
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Response

/**
 * fullUrl and headerLog feed the log lines, and fullUrl is also the cache key. url is only passed
 * to the error parser. activity may be null, and then no lifecycle check is made before updating
 * chatActivity.
 */
class DoPhraseCallback(private val call: RequestCall, private val method: Method, private val fullUrl: String, private val headerLog: Ref.ObjectRef<String>, private val url: String, private val activity: Activity?, private val needToastMsg: Boolean, private val needCallBack: Boolean, private val cache: Boolean, val chatActivity: ChatActivity) : Callback<HMModel>() {

    /**
     * The body is read once into a string, which is logged twice and then parsed. Any failure
     * here, including malformed JSON, is logged and turned into a null model instead of being
     * thrown.
     */
    override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
        try {
            val string = response.body()?.string()
            Logger.t("HMRequest").w(string.toString())// 输出返回信息的文本
            Logger.t("HMRequest").json(string.toString())// 输出返回信息的Json格式
            return Gson().fromJson(string, StringListModel::class.java)
        } catch (e: Exception) {
            Logger.e(e.message.toString())
            return null
        }
    }

    override fun onError(c: Call, e: Exception, id: Int) {
        call.hasResponse = true
        try {
            // The error message may itself hold a JSON reply. A message that is not JSON throws
            // and is caught below, and then the normal error handling runs.
            val kotlinModel = Gson().fromJson(e.message, StringListModel::class.java)
            if (kotlinModel != null) {
                onResponse(kotlinModel, id)
                Logger.t("HMRequest").e("onError : " + e.message)
                return
            }
        } catch (e1: Exception) {
            Logger.e(e1.message.toString())
        }
        Logger.t("HMRequest").e(Date().toString() + "\n" + method + "\n" + fullUrl + headerLog.element + "\n" + e + "\n" + e.message )
        try {
            val parseError = HMRequest.parse.parseError(url, e)
            // UI work only happens on a live activity, so a finishing or destroyed screen gets no
            // toast and no cancelLoading call.
            if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                if (needToastMsg) {
                    HMRequest.showMessage.invoke(activity, parseError)
                }
                if (activity is BaseActivity) {
                    activity.cancelLoading()
                }
            }
        } catch (e1: Exception) {
            Logger.e(e1.message.toString())
        }
        if (needCallBack && (activity == null || activity.isFinishing || !activity.isDestroyed)) {

        }
    }

    override fun onResponse(response: HMModel, id: Int) {
        try {
            call.hasResponse = true
            // When checkResult rejects the reply, the model is logged with its URL and headers and
            // is never cached. The phrase list is still applied if needCallBack is set and the
            // model is valid.
            if (!HMRequest.checkResult(needToastMsg, response, activity)) {
                Logger.t("HMRequest").e("error\nurl:" + (fullUrl + headerLog.element) + "\n" + GsonUtil.instance.toJson(response))
                if (needCallBack) {
                    if (activity == null) {
                        val kotlinModel = response as StringListModel
                        if (!kotlinModel.valid){
                            return
                        }
                        // phraseList lives on ChatActivity itself, not on the chatActivity
                        // instance, so this assignment is visible to every ChatActivity. The
                        // dialog is then shown with that same list.
                        ChatActivity.phraseList = kotlinModel.data!!.content
                        chatActivity.showPhraseDialog(ChatActivity.phraseList)
                    } else if (!activity.isFinishing && !activity.isDestroyed) {
                        val kotlinModel = response as StringListModel
                        if (!kotlinModel.valid){
                            return
                        }
                        ChatActivity.phraseList = kotlinModel.data!!.content
                        chatActivity.showPhraseDialog(ChatActivity.phraseList)
                    }
                }
                return
            }
            // An accepted reply is cached under fullUrl before the valid check, so a reply whose
            // valid flag is false is still stored.
            if (cache) {
                Cacher.set(fullUrl, response)
            }
            // A null activity skips the lifecycle check. A live activity must be neither finishing
            // nor destroyed before the list and dialog are updated.
            if (activity == null) {
                val kotlinModel = response as StringListModel
                if (!kotlinModel.valid){
                    return
                }
                ChatActivity.phraseList = kotlinModel.data!!.content
                chatActivity.showPhraseDialog(ChatActivity.phraseList)
            } else if (!activity.isFinishing && !activity.isDestroyed) {
                val kotlinModel = response as StringListModel
                if (!kotlinModel.valid){
                    return
                }
                ChatActivity.phraseList = kotlinModel.data!!.content
                chatActivity.showPhraseDialog(ChatActivity.phraseList)
            }
        } catch (e: Exception) {
            if (HMApp.debugMode) {
                e.printStackTrace()
            }
            if (!TextUtils.isEmpty(e.message)) {
                Logger.e("" + e.message)
            }
        }
    }

}
