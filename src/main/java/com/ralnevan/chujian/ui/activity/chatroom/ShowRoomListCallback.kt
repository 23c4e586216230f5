/*
 * Decides where the user goes in the voice chat rooms once a request answers. parseNetworkResponse
 * reads the body into a VoiceRoomModel. onResponse checks it with HMRequest.checkResult and caches
 * it when allowed. It then opens the room list, joins the reported current room, or leaves the
 * public room and shows the list again. onError first tries to read the error message as a model
 * and passes it to onResponse; otherwise it logs the error, shows a parsed message and a warning.
 * The static ChatRoomListActivity.showRoomRetryCount is shared across callbacks and limits how
 * often the public room is exited.
 */
package com.ralnevan.chujian.ui.activity.chatroom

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
import com.ralnevan.chujian.app.AppCode
import com.ralnevan.chujian.controller.ChatRoomController
import com.ralnevan.chujian.http.VoiceRoomModel
import java.util.Date
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Response
import org.jetbrains.anko.startActivity

/**
 * When activity is non-null, every UI step waits on it not finishing or being destroyed, while
 * baseActivity always receives the warnings and navigation; needCallBack decides whether a failed
 * check still routes the user, and cache stores passing responses by fullUrl.
 */
class ShowRoomListCallback(
    val call: RequestCall,
val method: Method,
val fullUrl: String,
val headerLog: Ref.ObjectRef<String>,
val url: String,
val activity: Activity?,
val needToastMSG: Boolean,
val needCallBack: Boolean,
val cache: Boolean,
val baseActivity: BaseActivity
):Callback<HMModel>()
{
    override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
        try {
            // The body can be read only once, so the string is kept and reused for both logs and
            // the parse; a null body is logged as the text null.
            val s = response.body()?.string()
            Logger.t("HMRequest").w(s.toString())
            Logger.t("HMRequest").json(s.toString())
            // Gson gives null for a null string, and malformed JSON throws into the catch, so this
            // method yields null in both cases.
            return Gson().fromJson(s, VoiceRoomModel::class.java)
        } catch (e: Exception) {
            Logger.e(e.message.toString())
        }
        return null
    }

    override fun onError(c: Call, e: Exception, id: Int) {
        // Set first, as onResponse also does, so both paths leave the call marked as answered.
        call.hasResponse = true

        try {
            // An error body may still be a parsable model
            val model = Gson().fromJson(e.message, VoiceRoomModel::class.java)
            // A null or non-JSON message gives null or an exception, and both fall through to the
            // plain error handling below.
            if (model != null) {
                // The parsed model goes through the full onResponse routing, and the early return
                // keeps the error toast and warning from also showing.
                onResponse(model as HMModel, id)
                Logger.t("HMRequest").e("onError : ${e.message}")
                return
            }
        } catch (e: Exception) {
            Logger.e(e.message.toString())
        }

        Logger.t("HMRequest").e(
            "${Date()}\n$method\n$fullUrl$headerLog\n$e\n${e.message}"
        )

        try {
            // The message text comes from HMRequest.parse and shows only when needToastMSG is set;
            // a live BaseActivity also has its loading cancelled.
            val s = HMRequest.parse.parseError(url, e)
            if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                if (needToastMSG)
                    HMRequest.showMessage.invoke(activity, s)
                if (activity is BaseActivity)
                    activity.cancelLoading()
            }
        } catch (e: Exception) {
            Logger.e(e.message.toString())
        }
        if (needCallBack) {
            // With no activity the warning always shows on baseActivity; with one, it shows only
            // while that activity is still alive.
            if (activity == null || (!activity.isFinishing && !activity.isDestroyed)) {
                baseActivity.showTipsWarning("请求失败")
            }
        }
    }

    /**
     * The same routing appears in four branches: failed check with no activity, failed check with
     * an activity, passed check with no activity, and passed check with an activity.
     */
    override fun onResponse(response: HMModel, id: Int) {
        try {

            call.hasResponse = true
            // checkResult receives needToastMSG and activity, so any message for a failed result
            // comes from there.
            val checkResult = HMRequest.checkResult(needToastMSG, response, activity)
            if (!checkResult) {
                Logger.t("HMRequest")
                    .e(
                        "error\nurl:" + fullUrl + headerLog + "\n" + GsonUtil.instance
                            .toJson(response)
                    )
                // A failed response is never cached, and without needCallBack nothing more
                // happens.
                if (needCallBack) {
                    if (activity == null) {
                        // 回调
                        if (!(response as VoiceRoomModel).hm_valid) {
                            baseActivity.showTipsWarning(response.hint)
                            return
                        }
                        // No current room, or an id of zero or below, resets the retry count and
                        // opens the room list.
                        if (response.data?.currRoom == null) {
                            ChatRoomListActivity.showRoomRetryCount = 0
                            baseActivity.startActivity<ChatRoomListActivity>()
                        } else {
                            if (response.data!!.currRoom<=0){
                                ChatRoomListActivity.showRoomRetryCount = 0
                                baseActivity.startActivity<ChatRoomListActivity>()
                            }
                            else if (response.data!!.currRoom == AppCode.public_roomId) {
                                if (ChatRoomListActivity.showRoomRetryCount < 3) {
                                    ChatRoomController.exitChatRoom(AppCode.public_roomId, 1) {
                                        if (it) {
                                            ChatRoomListActivity.showRoomList(baseActivity)
                                        }
                                    }
                                }
                                // Incremented whether or not the exit was attempted, and before
                                // the exit's result arrives.
                                ChatRoomListActivity.showRoomRetryCount++
                            } else {
                                // Any other positive id is joined directly; name, host and user
                                // list come from _currRoomData and may be null.
                                ChatRoomListActivity.showRoomRetryCount = 0
                                ChatRoomListActivity.Companion.joinRoom(
                                    baseActivity,
                                    response.data!!.currRoom,
                                    response.data?._currRoomData?.roomName,
                                    response.data?._currRoomData?.host,
                                    response.data?._currRoomData?.usrList
                                )
                            }
                        }

                    } else {
                        // A finishing or destroyed activity ends handling with no UI action.
                        if (activity.isFinishing || activity.isDestroyed) {
                            return
                        }
                        // 回调
                        if (!(response as VoiceRoomModel).hm_valid) {
                            baseActivity.showTipsWarning(response.hint)
                            return
                        }
                        if (response.data?.currRoom == null) {
                            ChatRoomListActivity.showRoomRetryCount = 0
                            baseActivity.startActivity<ChatRoomListActivity>()
                        } else {
                            if (response.data!!.currRoom<=0){
                                ChatRoomListActivity.showRoomRetryCount = 0
                                baseActivity.startActivity<ChatRoomListActivity>()
                            }
                            else if (response.data!!.currRoom == AppCode.public_roomId) {
                                if (ChatRoomListActivity.showRoomRetryCount < 3) {
                                    ChatRoomController.exitChatRoom(AppCode.public_roomId, 1) {
                                        if (it) {
                                            ChatRoomListActivity.showRoomList(baseActivity)
                                        }
                                    }
                                }
                                ChatRoomListActivity.showRoomRetryCount++
                            } else {
                                ChatRoomListActivity.showRoomRetryCount = 0
                                ChatRoomListActivity.Companion.joinRoom(
                                    baseActivity,
                                    response.data!!.currRoom,
                                    response.data?._currRoomData?.roomName,
                                    response.data?._currRoomData?.host,
                                    response.data?._currRoomData?.usrList
                                )
                            }
                        }
                    }
                }
                // Returning here keeps a failed response out of the cache below.
                return
            } else {
                // Only responses that pass checkResult are cached, keyed by the full URL.
                if (cache)
                    Cacher.set(fullUrl, response)

                // 回调
                if (activity == null) {
                    if (!(response as VoiceRoomModel).hm_valid) {
                        baseActivity.showTipsWarning(response.hint)
                        return
                    }
                    if (response.data?.currRoom == null) {
                        ChatRoomListActivity.showRoomRetryCount = 0
                        baseActivity.startActivity<ChatRoomListActivity>()
                    } else {
                        if (response.data!!.currRoom<=0){
                            ChatRoomListActivity.showRoomRetryCount = 0
                            baseActivity.startActivity<ChatRoomListActivity>()
                        }
                        else if (response.data!!.currRoom == AppCode.public_roomId) {
                            // Same limit of three exit attempts on the public room as above.
                            if (ChatRoomListActivity.showRoomRetryCount < 3) {
                                ChatRoomController.exitChatRoom(AppCode.public_roomId, 1) {
                                    if (it) {
                                        ChatRoomListActivity.showRoomList(baseActivity)
                                    }
                                }
                            }
                            ChatRoomListActivity.showRoomRetryCount++
                        } else {
                            ChatRoomListActivity.showRoomRetryCount = 0
                            ChatRoomListActivity.Companion.joinRoom(
                                baseActivity,
                                response.data!!.currRoom,
                                response.data?._currRoomData?.roomName,
                                response.data?._currRoomData?.host,
                                response.data?._currRoomData?.usrList
                            )
                        }
                    }

                } else {
                    // A stale activity skips all routing.
                    if (activity.isFinishing || activity.isDestroyed) {
                        return
                    }
                    if (!(response as VoiceRoomModel).hm_valid) {
                        baseActivity.showTipsWarning(response.hint)
                        return
                    }
                    if (response.data?.currRoom == null) {
                        ChatRoomListActivity.showRoomRetryCount = 0
                        baseActivity.startActivity<ChatRoomListActivity>()
                    } else {
                        if (response.data!!.currRoom<=0){
                            ChatRoomListActivity.showRoomRetryCount = 0
                            baseActivity.startActivity<ChatRoomListActivity>()
                        }
                        else if (response.data!!.currRoom == AppCode.public_roomId) {
                            if (ChatRoomListActivity.showRoomRetryCount < 3) {
                                ChatRoomController.exitChatRoom(AppCode.public_roomId, 1) {
                                    if (it) {
                                        ChatRoomListActivity.showRoomList(baseActivity)
                                    }
                                }
                            }
                            ChatRoomListActivity.showRoomRetryCount++
                        } else {
                            ChatRoomListActivity.showRoomRetryCount = 0
                            ChatRoomListActivity.Companion.joinRoom(
                                baseActivity,
                                response.data!!.currRoom,
                                response.data?._currRoomData?.roomName,
                                response.data?._currRoomData?.host,
                                response.data?._currRoomData?.usrList
                            )
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception from routing, including a failed cast, stops here: the stack trace
            // prints only in debug mode, and the message is logged when non-empty.
            if (HMApp.debugMode)
                e.printStackTrace()
            if (!TextUtils.isEmpty(e.message))
                Logger.e("" + e.message)
        }
    }
}
