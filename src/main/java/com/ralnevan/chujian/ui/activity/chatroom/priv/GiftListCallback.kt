/*
 * Fetches the room's gift list and stores it in the shared GiftDialog.giftList field.
 * parseNetworkResponse turns the response body into a GiftListModel, and the HTTP library then
 * hands that model to onResponse or calls onError. Both paths first set call.hasResponse. A
 * successful, valid model has its data.gift list copied into GiftDialog.giftList, and when cache
 * is set it is also stored in Cacher under fullUrl. Failures are logged and, depending on
 * needToastMSG and needCallBack, shown to the user through HMRequest.showMessage or a warning tip
 * on roomActivity.
 */
package com.ralnevan.chujian.ui.activity.chatroom.priv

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
import java.util.Date
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Response

/**
 * Loads the gift list for the voice room and hands it to [GiftDialog].
 */
class GiftListCallback(
    private val call: RequestCall,
    private val method: Method,
    private val fullUrl: String,
    private val headerLog: Ref.ObjectRef<String>,
    private val url: String,
    private val activity: Activity?,
    private val needToastMSG: Boolean,
    private val needCallBack: Boolean,
    private val cache: Boolean,
    private val roomActivity: VoiceRoomActivity
) : Callback<HMModel>() {
    /**
     * Reads the body as a string once, logs it both raw and as JSON, then maps it with Gson; any
     * exception, such as malformed JSON, is logged and yields null instead of a model.
     */
    override fun parseNetworkResponse(
        response: Response,
        id: Int
    ): HMModel? {
        return try {
            val string = response.body()?.string()
            Logger.t("HMRequest").w(string.toString())
            Logger.t("HMRequest")
                .json(string.toString())
            Gson().fromJson(string, GiftListModel::class.java)
        } catch (e: Exception) {
            Logger.e("${e.message}")
            null
        }
    }

    override fun onError(
        call: Call,
        e: Exception,
        id: Int
    ) {
        // Set before any other work, so the request counts as answered even if everything below
        // fails.
        this.call.hasResponse = true
        try {
            // The exception message may itself be a JSON body; if Gson maps it to a model, it goes
            // through onResponse and the error path stops here, while non-JSON text throws and
            // falls through to the catch.
            val model = Gson().fromJson(e.message, GiftListModel::class.java)
            if (model != null) {
                onResponse(model, id)
                Logger.t("HMRequest").e("onError : ${e.message}")
                return
            }
        } catch (e: Exception) {
            Logger.e("${e.message}")
        }
        Logger.t("HMRequest").e(
            "${Date()}\n$method\n$fullUrl$headerLog\n$e\n${e.message}"
        )
        try {
            val msg = HMRequest.parse.parseError(url, e)
            // The toast and cancelLoading only run while the activity is neither finishing nor
            // destroyed.
            if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                if (needToastMSG) {
                    HMRequest.showMessage.invoke(
                        activity, msg
                    )
                }
                if (activity is BaseActivity)
                    activity.cancelLoading()
            }
        } catch (e: Exception) {
            Logger.e("${e.message}")
        }
        if (needCallBack) {
            // Unlike the block above, a null activity still shows the tip, because roomActivity is
            // held separately.
            if (activity == null || (!activity.isFinishing && !activity.isDestroyed)) {
                roomActivity.showTipsWarning("加载礼物列表失败")
            }
        }
    }

    override fun onResponse(
        response: HMModel,
        id: Int
    ) {
        try {
            this.call.hasResponse = true
            // When the result check fails, nothing is cached; with needCallBack set, a valid model
            // still fills giftList, and an invalid one shows the warning tip.
            if (!HMRequest.checkResult(
                    needToastMSG,
                    response,
                    activity
                )
            ) {
                Logger.t("HMRequest").e(
                    "error\nurl:$fullUrl$headerLog\n"
                            + GsonUtil.instance.toJson(response)
                )
                if (needCallBack) {
                    GiftDialog.giftList = if (activity == null) {
                        val model =
                            response as GiftListModel
                        if (model.valid) {
                            // If data is null, the !! throws and the catch at the end logs it,
                            // leaving giftList unchanged.
                            model.data!!.gift
                        } else {
                            roomActivity.showTipsWarning("加载礼物列表失败")
                            return
                        }
                    } else {
                        // A finishing or destroyed activity returns here before giftList is
                        // assigned.
                        if (activity.isFinishing || activity.isDestroyed) return
                        val model =
                            response as GiftListModel
                        if (model.valid) {
                            model.data!!.gift
                        } else {
                            roomActivity.showTipsWarning("加载礼物列表失败")
                            return
                        }
                    }
                }
                return
            }
            // Only responses that pass checkResult are cached, keyed by the full URL.
            if (cache) Cacher.set(fullUrl, response)
            GiftDialog.giftList = if (activity == null) {
                val model =
                    response as GiftListModel
                if (model.valid) {
                    model.data!!.gift
                } else {
                    roomActivity.showTipsWarning("加载礼物列表失败")
                    return
                }
            } else {
                if (activity.isFinishing || activity.isDestroyed) return
                val model =
                    response as GiftListModel
                if (model.valid) {
                    model.data!!.gift
                } else {
                    roomActivity.showTipsWarning("加载礼物列表失败")
                    return
                }
            }
        } catch (e: Exception) {
            // The stack trace prints only in debug mode, and an empty message is not logged.
            if (HMApp.debugMode)
                e.printStackTrace()
            if (!TextUtils.isEmpty(e.message)) Logger.e("${e.message}")
        }
    }
}
