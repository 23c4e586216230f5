/*
 * Handles the server reply to a chat room send request and applies it to the voice room screen.
 * parseNetworkResponse turns the body into a ChatRoomModel, and onResponse acts on that model.
 * onError first tries to read its exception message as a model and hands any result to onResponse.
 * onResponse reports the outcome through callBack, shows a tip on voiceRoomActivity, clears the
 * input after a text message, and copies banned_time back before calling checkBanned.
 */
package com.ralnevan.chujian.ui.activity.chatroom.priv

import android.app.Activity
import android.text.Editable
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
import com.ralnevan.chujian.config.MessageType
import com.ralnevan.chujian.db.model.MessageLocalData
import com.ralnevan.chujian.http.ChatRoomData
import com.ralnevan.chujian.http.ChatRoomModel
import java.util.Date
import okhttp3.Call
import okhttp3.Response

/**
 * headerLog and method only feed log lines. needToastMSG allows error toasts. needCallBack gates
 * the callback on failure paths. cache stores accepted replies under fullUrl. info's type decides
 * the success tip and input clearing.
 */
internal class DoSendCallback(
    private val call: RequestCall,
    private val method: Method,
    private val fullUrl: String,
    private val headerLog: String?,
    private val url: String,
    private val activity: Activity?,
    private val needToastMSG: Boolean,
    private val needCallBack: Boolean,
    private val cache: Boolean,
    private val voiceRoomActivity: VoiceRoomActivity,
    private val callBack: ((result: Boolean) -> Unit),
    private val info: MessageLocalData
) : Callback<HMModel>() {

    override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
        try {
            // The body can be read only once, so it is kept and reused for both log calls and the
            // parse. A missing body leaves it null and is logged as the text null.
            val string = response.body?.string()
            Logger.t("HMRequest").w(string.toString())
            Logger.t("HMRequest").json(string.toString())
            // The body is always parsed as ChatRoomModel, which onResponse later casts to. Gson
            // returns null for a null string.
            return Gson().fromJson(string, ChatRoomModel::class.java)

        } catch (e: Exception) {
            Logger.e(e.message.toString())
        }
        // This is reached only when reading or parsing threw, so callers get null instead of an
        // exception.
        return null
    }

    override fun onError(c: Call, e: Exception, id: Int) {
        // This is set first, so the call counts as answered even when this method returns early.
        call.hasResponse = true
        try {
            // If the exception message parses to a model, it is handled as a normal response and
            // the generic error handling below is skipped. A null message yields null and a
            // non-JSON message throws, so both fall through.
            val obj: HMModel? = Gson().fromJson(e.message, ChatRoomModel::class.java)
            if (obj !== null) {
                onResponse(obj, id)
                val toString = "onError : " + e.message
                Logger.t("HMRequest").e(toString)
                return
            }
        } catch (ex: Exception) {
            Logger.e(ex.message.toString())
        }
        val errorMsg =
            "${Date()}\n${method}\n${fullUrl}${headerLog}\n${e}\n${e.message}"
        Logger.t("HMRequest").e(errorMsg)
        try {
            // This shadows the log text with the user-facing message. The toast and cancelLoading
            // run only while the activity is alive.
            val errorMsg = HMRequest.parse.parseError(url, e)
            activity?.run {
                if (!isFinishing && !isDestroyed) {
                    if (needToastMSG) {
                        HMRequest.showMessage.invoke(this, errorMsg)
                    }
                    (activity as? BaseActivity)?.cancelLoading()
                }
            }
        } catch (ex: Exception) {
            Logger.e(ex.message.toString())
        }
        // With needCallBack false the caller never learns of the failure. The return inside the
        // inline run exits onError, so a finishing or destroyed activity skips both
        // callBack(false) and the warning tip.
        if (needCallBack) {
            activity?.run {
                if (isFinishing || isDestroyed) {
                    return
                }
            }
            callBack.invoke(false)
            voiceRoomActivity.showTipsWarning(null)
        }
    }

    override fun onResponse(response: HMModel, id: Int) {
        try {
            call.hasResponse = true
            // checkResult decides whether the reply is accepted and may toast on its own. Only
            // accepted replies are cached.
            var handle = HMRequest.checkResult(needToastMSG, response, activity)
            if (handle) {
                if (cache)
                    Cacher.set(fullUrl, response)
                // With no activity the reply is applied directly. Otherwise the same steps run
                // only while activity is alive. hm_valid picks the outcome. Success calls
                // callBack(true), shows the success tip except for gift type 203, and empties the
                // input for text type 201. Failure calls callBack(false) and shows the server
                // hint.
                if (activity == null) {
                    if ((response as ChatRoomModel).hm_valid) {
                        callBack.invoke(true)
                        if (info.type != MessageType.TYPE_GIFT_203) {
                            voiceRoomActivity.showTipsSuccess("发送成功")
                        }
                        if (info.type == MessageType.TYPE_TEXT_201) {
                            voiceRoomActivity.findViewById<EditText>(R.id.ed_input)
                                .setText(null as Editable?)
                        }
                        // A reply without data leaves banned_time and the ban check untouched.
                        // Because run is inline, the same return in the branches below also exits
                        // onResponse.
                        if (response.data == null) return
                        // banned_time is assigned before checkBanned so the check reads the
                        // server's new value.
                        voiceRoomActivity.banned_time =
                            response.data!!.banned_time
                        voiceRoomActivity.checkBanned()
                    } else {
                        callBack.invoke(false)
                        voiceRoomActivity.showTipsWarning((response as ChatRoomModel?)!!.hint)
                        if (response.data == null) return
                        voiceRoomActivity.banned_time =
                            response.data!!.banned_time
                        voiceRoomActivity.checkBanned()
                    }
                } else {
                    activity.run {
                        if (!isFinishing && !isDestroyed) {
                            if ((response as ChatRoomModel).hm_valid) {
                                callBack.invoke(true)
                                if (info.type != MessageType.TYPE_GIFT_203) {
                                    voiceRoomActivity.showTipsSuccess("发送成功")
                                }
                                if (info.type == MessageType.TYPE_TEXT_201) {
                                    voiceRoomActivity.findViewById<EditText>(R.id.ed_input)
                                        .setText(null as Editable?)
                                }
                                if (response.data == null) return
                                voiceRoomActivity.banned_time =
                                    response.data!!.banned_time
                                voiceRoomActivity.checkBanned()
                            } else {
                                callBack.invoke(false)
                                voiceRoomActivity.showTipsWarning((response as ChatRoomModel?)!!.hint)
                                if (response.data == null) return
                                voiceRoomActivity.banned_time =
                                    response.data!!.banned_time
                                voiceRoomActivity.checkBanned()
                            }
                        }
                    }
                }
            } else {
                val errorMsg =
                    "error\nurl:" + fullUrl + headerLog + "\n${
                        GsonUtil.instance.toJson((response as HMModel?)!!)
                    }"
                Logger.t("HMRequest").e(errorMsg)
                // A rejected reply is not cached. With needCallBack set it still runs the same
                // hm_valid branches as an accepted one; otherwise handling ends after the log.
                if (needCallBack) {
                    if (activity == null) {
                        if ((response as ChatRoomModel).hm_valid) {
                            callBack.invoke(true)
                            if (info.type != MessageType.TYPE_GIFT_203) {
                                voiceRoomActivity.showTipsSuccess("发送成功")
                            }
                            if (info.type == MessageType.TYPE_TEXT_201) {
                                voiceRoomActivity.findViewById<EditText>(R.id.ed_input)
                                    .setText(null as Editable?)
                            }
                            if (response.data == null) return
                            voiceRoomActivity.banned_time =
                                response.data!!.banned_time
                            voiceRoomActivity.checkBanned()
                        } else {
                            callBack.invoke(false)
                            voiceRoomActivity.showTipsWarning((response as ChatRoomModel?)!!.hint)
                            if (response.data == null) return
                            voiceRoomActivity.banned_time =
                                response.data!!.banned_time
                            voiceRoomActivity.checkBanned()
                        }
                    } else {
                        activity.run {
                            if (!isFinishing && !isDestroyed) {
                                if ((response as ChatRoomModel).hm_valid) {
                                    callBack.invoke(true)
                                    if (info.type != MessageType.TYPE_GIFT_203) {
                                        voiceRoomActivity.showTipsSuccess("发送成功")
                                    }
                                    if (info.type == MessageType.TYPE_TEXT_201) {
                                        voiceRoomActivity.findViewById<EditText>(R.id.ed_input)
                                            .setText(null as Editable?)
                                    }
                                    if (response.data == null) return
                                    voiceRoomActivity.banned_time =
                                        response.data!!.banned_time
                                    voiceRoomActivity.checkBanned()
                                } else {
                                    callBack.invoke(false)
                                    voiceRoomActivity.showTipsWarning((response as ChatRoomModel?)!!.hint)
                                    if (response.data == null) return
                                    voiceRoomActivity.banned_time =
                                        response.data!!.banned_time
                                    voiceRoomActivity.checkBanned()
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception above, such as a failed ChatRoomModel cast, ends handling silently,
            // possibly before callBack runs. The stack trace is printed only in debug mode.
            if (HMApp.debugMode) {
                e.printStackTrace()
            }
            if (!TextUtils.isEmpty(e.message)) {
                Logger.e("" + e.message)
            }
        }
    }
}
