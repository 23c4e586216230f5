/*
 * Parses a gift-list response and passes the gift list to GiftDialog, or shows a warning and
 * closes the ChatActivity when the list cannot be used. parseNetworkResponse turns the body into a
 * GiftListModel, and the library then hands it to onResponse. onError first tries to read the
 * exception message as a GiftListModel and, if that works, sends it through onResponse too. Both
 * paths set call.hasResponse before doing anything else. The activity's isFinishing and
 * isDestroyed state decides whether the UI is touched at all.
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
import com.ralnevan.chujian.http.GiftListData
import com.ralnevan.chujian.http.GiftListModel
import com.ralnevan.chujian.ui.view.dialog.GiftDialog
import java.util.Date
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Response

/**
 * 礼物列表请求回调
 */
class LoadGiftCallback(
    private val call: RequestCall,
    private val method: Method,
    private val fullUrl: String,
    private val headerLog: Ref.ObjectRef<String>,
    private val url: String,
    private val activity: Activity?,
    private val needToastMSG: Boolean,
    private val needCallBack: Boolean,
    private val cache: Boolean,
    private val chatActivity: ChatActivity
) : Callback<HMModel>() {

    /**
     * The body is read into alertData once, then logged as plain text and as JSON. A null body is
     * logged as "null". A parse failure or any other exception is logged and gives null.
     */
    override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
        try {
            var alertData: String?
            alertData = response.body()?.string().also { it ->
                Logger.t("HMRequest").w(it.toString())
                Logger.t("HMRequest").json(it.toString())
            }
            return Gson().fromJson(alertData, GiftListModel::class.java)
        } catch (e: Exception) {
            Logger.e(e.message.toString())
        }
        return null
    }

    /**
     * If e.message parses to a non-null model, onResponse handles it and returns here, so the
     * error logging and toast below are skipped.
     */
    override fun onError(call: Call, e: Exception, id: Int) {
        this.call.hasResponse = true
        // 错误信息可能携带返回的数据
        try {
            val result: HMModel? = Gson().fromJson(e.message, GiftListModel::class.java)
            if (result != null) {
                onResponse(result, id)
                Logger.t("HMRequest").e("onError : ${e.message}")
                return
            }
        } catch (e: Exception) {
            Logger.e(e.message.toString())
        }

        // The header log is appended right after the URL with no separator, so any formatting has
        // to come from headerLog itself.
        val logStr = "${Date()}\n$method\n$fullUrl${headerLog.element}\n$e\n${e.message}"
        Logger.t("HMRequest").e(logStr)
        try {
            val msg = HMRequest.parse.parseError(url, e)
            // The toast and cancelLoading run only while the activity is alive. Any exception they
            // throw is swallowed.
            if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                if (needToastMSG) HMRequest.showMessage.invoke(activity, msg)
                if (activity is BaseActivity) activity.cancelLoading()
            }
        } catch (e: Exception) {
            Logger.e(e.message.toString())
        }
        when {
            needCallBack -> {
                // A null activity still gets the warning and the ChatActivity is closed. An
                // activity that is finishing or destroyed is left alone.
                if(activity == null || (!activity.isFinishing && !activity.isDestroyed)) {
                    chatActivity.apply {
                        showTipsWarning("加载礼物列表失败")
                        finish()
                    }
                }
            }
        }
    }

    /**
     * Both result branches extract the gift list the same way. A failed check goes on only when
     * needCallBack is set. A passed check caches the response first.
     */
    override fun onResponse(response: HMModel, id: Int) {
        try {
            call.hasResponse = true
            if (!HMRequest.checkResult(needToastMSG, response, activity)) {
                val logStr = "error\nurl:$fullUrl${headerLog.element}\n${GsonUtil.instance.toJson(response)}"
                Logger.t("HMRequest").e(logStr)
                if (needCallBack) {
                    // Three cases: activity null means validate the response; activity alive means
                    // validate the same way; activity finishing means return without updating
                    // GiftDialog.
                    val giftList = if (activity == null) {
                        response as GiftListModel
                        // An invalid model shows the warning and closes the chat. If the model is
                        // valid but data is null, `!!` throws, and the outer catch only logs it.
                        if (!response.valid) {
                            chatActivity.apply {
                                showTipsWarning("加载礼物列表失败")
                                finish()
                            }
                            return
                        } else response.data!!.gift
                    } else if (!activity.isFinishing && !activity.isDestroyed) {
                        response as GiftListModel
                        if (!response.valid) {
                            chatActivity.apply {
                                showTipsWarning("加载礼物列表失败")
                                finish()
                            }
                            return
                        } else response.data!!.gift
                    } else return
                    GiftDialog.setGiftList(giftList)
                }
            } else {
                // The whole response is cached under fullUrl before its validity is checked.
                if (cache) Cacher.set(fullUrl, response)
                val giftList = if (activity == null) {
                    response as GiftListModel
                    if (!response.valid) {
                        chatActivity.apply {
                            showTipsWarning("加载礼物列表失败")
                            finish()
                        }
                        return
                    } else response.data!!.gift
                } else if (!activity.isFinishing && !activity.isDestroyed) {
                    response as GiftListModel
                    if (!response.valid) {
                        chatActivity.apply {
                            showTipsWarning("加载礼物列表失败")
                            finish()
                        }
                        return
                    } else response.data!!.gift
                } else return
                GiftDialog.setGiftList(giftList)
            }
        } catch (e: Exception) {
            // A cast failure or null data ends up here. The stack trace is printed only in debug
            // mode, and a non-empty message is always logged.
            when {
                HMApp.debugMode -> e.printStackTrace()
            }
            when {
                TextUtils.isEmpty(e.message).not() -> Logger.e("" + e.message)
            }
        }
    }
}
