/*
 * Handles the server reply to sending one chat message, parsing it into a CommonDataModel. When
 * hm_valid is true, it reports true through callBack, shows a success tip unless the message is a
 * gift, and clears the input box for text messages. It then appends info to the chat and subtracts
 * the returned cost from the in-memory wallet balance. An invalid model reports false and shows
 * the server's hint as a warning. onError first tries to read the exception message as a model.
 * Failing that, it logs the request, toasts the parsed error, ends loading and, when needCallBack
 * applies, reports false with an empty warning. The same success and failure steps appear in four
 * branches, covering a null or live activity and an accepted or rejected checkResult.
 */
package com.ralnevan.chujian.ui.activity.message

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
 * info is the locally built message that is appended to the chat on success. callBack receives
 * true on success and false on any failure path, and it is only called while the activity is null
 * or alive.
 */
class DoSendCallback(private val call: RequestCall, private val method: Method, private val fullUrl: String, private val headerLog: Ref.ObjectRef<String>, private val url: String, private val activity: Activity?, private val needToastMsg: Boolean, private val needCallBack: Boolean, private val cache: Boolean, val chatActivity: ChatActivity, private val callBack: (Boolean) -> Unit, val info: MessageLocalData) : Callback<HMModel>() {

    /**
     * The body is read once, logged as text and as JSON, and parsed. Any exception yields a null
     * model.
     */
    override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
        try {
            val string = response.body()?.string()
            Logger.t("HMRequest").w(string.toString())// 输出返回信息的文本
            Logger.t("HMRequest").json(string.toString())// 输出返回信息的Json格式
            return Gson().fromJson(string, CommonDataModel::class.java)
        } catch (e: Exception) {
            Logger.e(e.message.toString())
            return null
        }
    }

    override fun onError(c: Call, e: Exception, id: Int) {
        call.hasResponse = true
        try {
            // If the exception message is a JSON reply, it goes through onResponse exactly like a
            // normal reply, and the rest of this method is skipped.
            val kotlinModel = Gson().fromJson(e.message, CommonDataModel::class.java)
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
        // A failed request notifies the caller only when needCallBack is set and the activity is
        // null or still alive. The warning gets null, because there is no server hint here.
        if (needCallBack && (activity == null || !activity.isFinishing && !activity.isDestroyed)) {
            callBack.invoke(false)
            chatActivity.showTipsWarning(null)
        }
    }

    override fun onResponse(response: HMModel, id: Int) {
        try {
            call.hasResponse = true
            // A reply rejected by checkResult is logged and never cached. Its success or failure
            // steps run only when needCallBack is set, whereas an accepted reply below runs them
            // whatever needCallBack is.
            if (!HMRequest.checkResult(needToastMsg, response, activity)) {
                Logger.t("HMRequest").e("error\nurl:" + (fullUrl + headerLog.element) + "\n" + GsonUtil.instance.toJson(response))
                if (needCallBack) {
                    if (activity == null) {
                        val kotlinModel = response as CommonDataModel
                        // hm_valid alone decides success. A model that passed checkResult can
                        // still take the failure branch and report false.
                        if (kotlinModel.hm_valid) {
                            callBack.invoke(true)
                            // Gift messages get no success tip, but every valid message type is
                            // still appended and charged.
                            if (info.type != MessageType.TYPE_GIFT_203){
                                chatActivity.showTipsSuccess("发送成功")
                            }
                            // Only text messages clear the input field, so other types leave any
                            // typed text in place.
                            if (info.type == MessageType.TYPE_TEXT_201) {
                                chatActivity.findViewById<EditText>(R.id.ed_input).setText(null)
                            }
                            chatActivity.appendMessage(info)
                            val commonData = kotlinModel.data
                            if (commonData != null) {
                                // The balance changes only when both data and myWallet are
                                // present. For example, agaric 100 with cost 30 becomes 70, and
                                // the old and new values are logged first. The server balance is
                                // not reloaded here.
                                if (App.instance.myWallet != null){
                                    Logger.e("update local balance " + App.instance.myWallet!!.agaric + " to " + (App.instance.myWallet!!.agaric - commonData.cost))
                                    App.instance.myWallet!!.agaric -= commonData.cost
                                }
                            }
                        } else {
                            // On failure the server's hint is shown, nothing is appended and the
                            // balance is left alone.
                            callBack.invoke(false)
                            chatActivity.showTipsWarning(kotlinModel.hint)
                        }
                    } else if (!activity.isFinishing && !activity.isDestroyed) {
                        val kotlinModel = response as CommonDataModel
                        if (kotlinModel.hm_valid) {
                            callBack.invoke(true)
                            if (info.type != MessageType.TYPE_GIFT_203){
                                chatActivity.showTipsSuccess("发送成功")
                            }
                            if (info.type == MessageType.TYPE_TEXT_201) {
                                chatActivity.findViewById<EditText>(R.id.ed_input).setText(null)
                            }
                            chatActivity.appendMessage(info)
                            val commonData = kotlinModel.data
                            if (commonData != null) {
                                if (App.instance.myWallet != null){
                                    Logger.e("update local balance " + App.instance.myWallet!!.agaric + " to " + (App.instance.myWallet!!.agaric - commonData.cost))
                                    App.instance.myWallet!!.agaric -= commonData.cost
                                }
                            }
                        } else {
                            callBack.invoke(false)
                            chatActivity.showTipsWarning(kotlinModel.hint)
                        }
                    }
                }
                return
            }
            // An accepted reply is cached under fullUrl before the hm_valid check, so a failed
            // send reply can be cached too.
            if (cache) {
                Cacher.set(fullUrl, response)
            }
            // This accepted path runs the same steps as the rejected path above, but here
            // needCallBack is not checked.
            if (activity == null) {
                val kotlinModel = response as CommonDataModel
                if (kotlinModel.hm_valid) {
                    callBack.invoke(true)
                    if (info.type != MessageType.TYPE_GIFT_203){
                        chatActivity.showTipsSuccess("发送成功")
                    }
                    if (info.type == MessageType.TYPE_TEXT_201) {
                        chatActivity.findViewById<EditText>(R.id.ed_input).setText(null)
                    }
                    chatActivity.appendMessage(info)
                    val commonData = kotlinModel.data
                    if (commonData != null) {
                        if (App.instance.myWallet != null){
                            Logger.e("update local balance " + App.instance.myWallet!!.agaric + " to " + (App.instance.myWallet!!.agaric - commonData.cost))
                            App.instance.myWallet!!.agaric -= commonData.cost
                        }
                    }
                } else {
                    callBack.invoke(false)
                    chatActivity.showTipsWarning(kotlinModel.hint)
                }
            } else if (!activity.isFinishing && !activity.isDestroyed) {
                val kotlinModel = response as CommonDataModel
                if (kotlinModel.hm_valid) {
                    callBack.invoke(true)
                    if (info.type != MessageType.TYPE_GIFT_203){
                        chatActivity.showTipsSuccess("发送成功")
                    }
                    if (info.type == MessageType.TYPE_TEXT_201) {
                        chatActivity.findViewById<EditText>(R.id.ed_input).setText(null)
                    }
                    chatActivity.appendMessage(info)
                    val commonData = kotlinModel.data
                    if (commonData != null) {
                        if (App.instance.myWallet != null){
                            Logger.e("update local balance " + App.instance.myWallet!!.agaric + " to " + (App.instance.myWallet!!.agaric - commonData.cost))
                            App.instance.myWallet!!.agaric -= commonData.cost
                        }
                    }
                } else {
                    callBack.invoke(false)
                    chatActivity.showTipsWarning(kotlinModel.hint)
                }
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
