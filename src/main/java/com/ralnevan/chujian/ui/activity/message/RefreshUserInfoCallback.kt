/*
 * Handles the HTTP response to a chat partner's profile request and copies the result into a
 * ChatActivity. parseNetworkResponse turns the body into a FriendDetailInfoModel. onResponse
 * checks it with HMRequest.checkResult, optionally caches it under fullUrl, and writes the
 * nickname, avatar, sex, follow and block flags and prices into the activity, its views and the
 * ChatDao record. onError first tries to read the exception message as the same model and, if that
 * works, passes it to onResponse; otherwise it reports the error. When no profile data arrives and
 * the chat still lacks a name or avatar, a warning is shown and the chat screen closes.
 */
package com.ralnevan.chujian.ui.activity.message

import android.app.Activity
import android.text.TextUtils
import android.view.View
import android.widget.TextView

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
import com.hm.library.util.TextUtil
import com.orhanobut.logger.Logger
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.config.ChatType
import com.ralnevan.chujian.db.dao.ChatDao
import com.ralnevan.chujian.http.FriendDetailInfoModel

import java.util.Date

import okhttp3.Call
import okhttp3.Response

/**
 * requestCall is only used to set hasResponse. The lifecycle checks look at activity, but the
 * profile is always written into chatActivity, even when activity is null.
 */
class RefreshUserInfoCallback(private val requestCall: RequestCall, private val method: Method, private val fullUrl: String, private val headerLog: String, private val url: String, private val activity: Activity?, private val needToastMsg: Boolean, private val needCallBack: Boolean, private val cache: Boolean, private val chatActivity: ChatActivity) : Callback<HMModel>() {
    @Throws(Exception::class)
    override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
        try {
            // The body is read once into responseStr and reused for both logs and parsing; any
            // read or parse exception is logged and yields null.
            val responseStr = response.body()?.string()
            Logger.t("HMRequest").w(responseStr.toString())
            Logger.t("HMRequest").json(responseStr.toString())
            // The declared type is HMModel, but what comes back is a FriendDetailInfoModel, which
            // the casts in onResponse rely on.
            return Gson().fromJson(responseStr, FriendDetailInfoModel::class.java)
        } catch (e: Exception) {
            Logger.e(e.message.toString())
        }
        return null
    }

    override fun onError(call: Call, e: Exception, id: Int) {
        // Set on every error path, including the early hand-off to onResponse below.
        requestCall.hasResponse = true
        try {
            // If the exception message holds a JSON body that Gson turns into a model, the call is
            // handled as a normal response and error reporting is skipped; a null or empty message
            // gives null, and malformed text throws and is only logged.
            val model = Gson().fromJson(e.message, FriendDetailInfoModel::class.java)
            if (model != null) {
                onResponse(model, id)
                Logger.t("HMRequest").e("onError : ${e.message}")
                return
            }
        } catch (e: Exception) {
            Logger.e(e.message.toString())
        }
        Logger.t("HMRequest").e("${Date()}\n$method\n$fullUrl$headerLog\n$e\n${e.message}")

        try {
            // The parsed error text is toasted only when needToastMsg is set and the activity is
            // alive; a BaseActivity also has its loading indicator cancelled.
            val errorMsg = HMRequest.parse.parseError(url,e)
            activity?.let {
                if (!it.isFinishing && !it.isDestroyed) {
                    if (needToastMsg) {
                        HMRequest.showMessage.invoke(it, errorMsg)
                    }
                    if (it is BaseActivity) it.cancelLoading()
                }
            }
        } catch (e: Exception) {
            Logger.e(e.message.toString())
        }

        //app生命周期结束后,不执行回调
        if (needCallBack) {
            // The chat closes only if its name or avatar is still empty, so a chat that already
            // shows a known partner stays open on a failed refresh; the elvis branch handles a
            // null activity.
            activity?.let {
                if (!it.isFinishing && !it.isDestroyed) {
                    if (TextUtil.isEmpty(chatActivity.chatName) || TextUtil.isEmpty(chatActivity.chatHead)) {
                        chatActivity.showTipsWarning(null)
                        chatActivity.finish()
                    }
                }
            } ?: let {
                if (TextUtil.isEmpty(chatActivity.chatName) || TextUtil.isEmpty(chatActivity.chatHead)) {
                    chatActivity.showTipsWarning(null)
                    chatActivity.finish()
                }
            }
        }
    }

    override fun onResponse(response: HMModel, id: Int) {
        try {
            requestCall.hasResponse = true
            // A failed check never caches, and it applies the profile only when needCallBack is
            // set; a successful check applies it regardless of needCallBack.
            if (!HMRequest.checkResult(needToastMsg, response, activity)) {
                Logger.t("HMRequest").e("error\nurl:$fullUrl$headerLog\n${GsonUtil.instance.toJson(response)}")

                if (needCallBack) {
                    activity?.let {
                        if (!it.isFinishing && !it.isDestroyed) {

                            // The cast throws for any other HMModel subtype, and the outer catch
                            // logs it, so nothing is applied.
                            val model = response as FriendDetailInfoModel
                            // Without data, the current name and avatar are kept if both are set;
                            // otherwise the server hint is shown and the chat closes.
                            if (model.data == null) {
                                if(TextUtil.isEmpty(chatActivity.chatName) || TextUtil.isEmpty(chatActivity.chatHead)){
                                    chatActivity.showTipsWarning(model.hint)
                                    chatActivity.finish()
                                }
                            } else {
                                // The new values are stored first because the nickname view and
                                // the price check below read them back from chatActivity.
                                chatActivity.chatName = model.data!!.nickname
                                chatActivity.chatHead = model.data!!.headUrl
                                chatActivity.chatSex = model.data!!.sex
                                chatActivity.findViewById<TextView>(R.id.tv_nickname).text=chatActivity.chatName
                                chatActivity.follow = model.data!!.activeConcern
                                chatActivity.black = model.data!!.activeBlock

                                chatActivity.videoPrice = model.data!!.videoPrice
                                chatActivity.voicePrice = model.data!!.audioPrice

                                // Example: a videoPrice of 30 shows the label with 30 and the
                                // per-minute unit; a price of 0 or less hides the label with GONE,
                                // so it takes no space.
                                if(chatActivity.videoPrice>0){
                                    chatActivity.findViewById<TextView>(R.id.tv_price).text="${chatActivity.videoPrice}蘑菇/分钟"
                                    chatActivity.findViewById<TextView>(R.id.tv_price).visibility=View.VISIBLE
                                }else{
                                    chatActivity.findViewById<TextView>(R.id.tv_price).visibility=View.GONE
                                }

                                // The record key joins ChatType.biunique, the current user's uid
                                // and the partner's uid, so uid 7 and chatUid 42 end in _7_42, and
                                // the stored conversation gets the refreshed name and avatar.
                                ChatDao.getInstance().updateChatInfo("${ChatType.biunique}_${App.instance.uid}_${chatActivity.chatUid}", chatActivity.chatName, chatActivity.chatHead)
                            }

                        }
                    } ?: let {

                        // Same update as the branch above, run without any lifecycle check because
                        // activity is null.
                        val model = response as FriendDetailInfoModel
                        if (model.data == null) {
                            if(TextUtil.isEmpty(chatActivity.chatName) || TextUtil.isEmpty(chatActivity.chatHead)){
                                chatActivity.showTipsWarning(model.hint)
                                chatActivity.finish()
                            }
                        } else {
                            chatActivity.chatName = model.data!!.nickname
                            chatActivity.chatHead = model.data!!.headUrl
                            chatActivity.chatSex = model.data!!.sex
                            chatActivity.findViewById<TextView>(R.id.tv_nickname).text=chatActivity.chatName
                            chatActivity.follow = model.data!!.activeConcern
                            chatActivity.black = model.data!!.activeBlock

                            chatActivity.videoPrice = model.data!!.videoPrice
                            chatActivity.voicePrice = model.data!!.audioPrice

                            if(chatActivity.videoPrice>0){
                                chatActivity.findViewById<TextView>(R.id.tv_price).text="${chatActivity.videoPrice}蘑菇/分钟"
                                chatActivity.findViewById<TextView>(R.id.tv_price).visibility=View.VISIBLE
                            }else{
                                chatActivity.findViewById<TextView>(R.id.tv_price).visibility=View.GONE
                            }

                            ChatDao.getInstance().updateChatInfo("${ChatType.biunique}_${App.instance.uid}_${chatActivity.chatUid}", chatActivity.chatName, chatActivity.chatHead)
                        }
                        // Gives the block an explicit Unit value whichever if branch ran.
                        Unit
                    }
                }
                return
            }
            // Only responses that pass checkResult are cached, keyed by fullUrl.
            if (cache) {
                Cacher.set(fullUrl, response)
            }

            activity?.let {
                if (!it.isFinishing && !it.isDestroyed) {

                    val model = response as FriendDetailInfoModel
                    if (model.data == null) {
                        if(TextUtil.isEmpty(chatActivity.chatName) || TextUtil.isEmpty(chatActivity.chatHead)){
                            chatActivity.showTipsWarning(model.hint)
                            chatActivity.finish()
                        }
                    } else {
                        chatActivity.chatName = model.data!!.nickname
                        chatActivity.chatHead = model.data!!.headUrl
                        chatActivity.chatSex = model.data!!.sex
                        chatActivity.findViewById<TextView>(R.id.tv_nickname).text=chatActivity.chatName
                        chatActivity.follow = model.data!!.activeConcern
                        chatActivity.black = model.data!!.activeBlock

                        chatActivity.videoPrice = model.data!!.videoPrice
                        chatActivity.voicePrice = model.data!!.audioPrice

                        if(chatActivity.videoPrice>0){
                            chatActivity.findViewById<TextView>(R.id.tv_price).text="${chatActivity.videoPrice}蘑菇/分钟"
                            chatActivity.findViewById<TextView>(R.id.tv_price).visibility=View.VISIBLE
                        }else{
                            chatActivity.findViewById<TextView>(R.id.tv_price).visibility=View.GONE
                        }

                        ChatDao.getInstance().updateChatInfo("${ChatType.biunique}_${App.instance.uid}_${chatActivity.chatUid}", chatActivity.chatName, chatActivity.chatHead)
                    }

                }
            } ?: let {

                // activity is null here, so chatActivity is updated without an isFinishing or
                // isDestroyed check.
                val model = response as FriendDetailInfoModel
                if (model.data == null) {
                    if(TextUtil.isEmpty(chatActivity.chatName) || TextUtil.isEmpty(chatActivity.chatHead)){
                        chatActivity.showTipsWarning(model.hint)
                        chatActivity.finish()
                    }
                } else {
                    chatActivity.chatName = model.data!!.nickname
                    chatActivity.chatHead = model.data!!.headUrl
                    chatActivity.chatSex = model.data!!.sex
                    chatActivity.findViewById<TextView>(R.id.tv_nickname).text=chatActivity.chatName
                    chatActivity.follow = model.data!!.activeConcern
                    chatActivity.black = model.data!!.activeBlock

                    chatActivity.videoPrice = model.data!!.videoPrice
                    chatActivity.voicePrice = model.data!!.audioPrice

                    if(chatActivity.videoPrice>0){
                        chatActivity.findViewById<TextView>(R.id.tv_price).text="${chatActivity.videoPrice}蘑菇/分钟"
                        chatActivity.findViewById<TextView>(R.id.tv_price).visibility=View.VISIBLE
                    }else{
                        chatActivity.findViewById<TextView>(R.id.tv_price).visibility=View.GONE
                    }

                    ChatDao.getInstance().updateChatInfo("${ChatType.biunique}_${App.instance.uid}_${chatActivity.chatUid}", chatActivity.chatName, chatActivity.chatHead)
                }
                Unit
            }
        } catch (e: Exception) {
            // Failures from the cast, view lookups or the database update end here; the stack
            // trace prints only in debug mode, and a non-empty message is logged.
            if (HMApp.debugMode) e.printStackTrace()
            if (!TextUtils.isEmpty(e.message)) Logger.e(e.message.toString())
        }
    }
}
