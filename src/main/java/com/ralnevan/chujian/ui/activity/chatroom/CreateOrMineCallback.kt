/*
 * Reads the server's reply about the user's own voice chat room and opens the matching screen. The
 * HTTP layer first calls parseNetworkResponse to turn the body into a VoiceRoomModel, and then
 * calls onResponse or onError. onError hands off to onResponse when the exception message itself
 * parses as a VoiceRoomModel. onResponse marks the shared RequestCall as answered, checks the
 * result, caches it when asked, and then uses selfRoom.status to choose between the review screen,
 * joining the room, a prefilled creation form and a blank one. Every screen is started from the
 * given ChatRoomListActivity; the optional activity only controls toasts, the loading indicator
 * and whether routing runs.
 */
package com.ralnevan.chujian.ui.activity.chatroom

import android.app.Activity
import android.text.TextUtils
import com.google.gson.Gson
import com.hm.library.app.Cacher
import com.hm.library.app.HMApp
import com.hm.library.base.BaseActivity
import com.hm.library.expansion.then
import com.hm.library.http.HMModel
import com.hm.library.http.HMRequest
import com.hm.library.http.Method
import com.hm.library.http.okhttp.callback.Callback
import com.hm.library.http.okhttp.request.RequestCall
import com.hm.library.util.ArgumentUtil
import com.hm.library.util.GsonUtil
import com.orhanobut.logger.Logger
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.http.ChatRoomHostData
import com.ralnevan.chujian.http.VoiceRoomModel
import com.ralnevan.chujian.ui.activity.chatroom.priv.CreateRoomActivity
import com.ralnevan.chujian.ui.activity.chatroom.priv.ExamineRoomActivity
import java.util.Date
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Response
import org.jetbrains.anko.startActivity

/**
 * headerLog is a shared reference cell, so its element is read only when a log line is written and
 * shows whatever header text is in it by then. url goes to the error parser, while fullUrl is used
 * in logs and as the cache key.
 */
class CreateOrMineCallback(private val call: RequestCall, private val method: Method, private val fullUrl: String, private val headerLog: Ref.ObjectRef<String>, private val url: String, private val activity: Activity?, private val needToastMsg: Boolean, private val needCallBack: Boolean, private val cache: Boolean, private val chatRoomListActivity:ChatRoomListActivity) :
    Callback<HMModel>() {

    override fun parseNetworkResponse(
        response: Response,
        id: Int
    ): HMModel? {
        try {
            // An OkHttp body can be read only once, so the text is kept in string and reused for
            // both log lines and for parsing.
            val string = response.body()?.string()
            Logger.t("HMRequest").w(string.toString())
            Logger.t("HMRequest").json(string.toString())
            // Gson returns null for a null body string; otherwise the result is the VoiceRoomModel
            // subtype that onResponse later casts to.
            return Gson().fromJson(string, VoiceRoomModel::class.java)
        } catch (e: Exception) {
            Logger.e("" + e.message)
        }
        // Any read or parse failure is logged and ends in null instead of propagating.
        return null
    }

    override fun onError(c: Call, e: Exception, id: Int) {
        // Set first so that the call counts as answered even when this error is turned into a
        // normal response below.
        call.hasResponse = true
        try {
            // A server error body may arrive as the exception message. When it parses, it is
            // handled like a reply through onResponse, which runs checkResult and the routing. A
            // null message makes Gson return null, and control falls through to the plain error
            // path.
            val res = Gson().fromJson(e.message, VoiceRoomModel::class.java)
            if (res != null) {
                onResponse(res,id)
                Logger.t("HMRequest").e("onError : " + e.message)
                return
            }
        } catch (e: java.lang.Exception) {
            Logger.e("" + e.message)
        }
        // Reached only when the error did not parse as a model; logs the timestamp, the method,
        // the full URL with the header text, the exception and its message.
        Logger.t("HMRequest").e("${Date()}\n${method}\n${fullUrl}${headerLog.element}\n${e}\n${e.message}")
        try {
            val errorMsg = HMRequest.parse.parseError(url, e) //解析通知客户错误描述
            // The toast and the cancelled loading indicator only happen on an activity that is
            // neither finishing nor destroyed; a failure while showing them is only logged.
            if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                if (needToastMsg) HMRequest.showMessage(activity, errorMsg) //通知客户
                if (activity is BaseActivity) activity.cancelLoading()
            }
        } catch (e: java.lang.Exception) {
            Logger.e("" + e.message)
        }
        if (needCallBack) {
            if (activity == null || activity.isFinishing || !activity.isDestroyed) {
            }
        }
    }

    override fun onResponse(response: HMModel, id: Int) {
        try {
            call.hasResponse = true //无论结果如何，都是有响应的
            // When checkResult rejects the response, it is logged and not cached. If needCallBack
            // is set, the same status routing still runs whenever hm_valid is true, and then the
            // method returns.
            if (!HMRequest.checkResult(needToastMsg, response, activity)) {
                Logger.t("HMRequest").e("error\nurl:$fullUrl${headerLog.element}\n${GsonUtil.instance.toJson(response)}")
                if (needCallBack) {
                    // With no activity the routing always runs; with one, it runs only while that
                    // activity is alive. In both cases the screens are started from
                    // chatRoomListActivity.
                    if(activity==null){
                        // A response that is not a VoiceRoomModel throws ClassCastException here,
                        // which the outer catch only logs.
                        val hm = response as VoiceRoomModel
                        if (hm.hm_valid){
                            val data = hm.data
                            val mineRoom = data?.selfRoom
                            if (mineRoom != null) {
                                // Example: status 1 with roomId 0, or a status outside 0, 1 and 3
                                // such as 2, reaches the final else and opens a blank creation
                                // form. A missing selfRoom does the same.
                                if (mineRoom.status == 0) {
                                    //  status:审核状态, 0为审核中, 1为审核通过, 3为驳回
                                    // 去审核页面
                                    chatRoomListActivity.startActivity<ExamineRoomActivity>()
                                } else if (mineRoom.status == 1 && mineRoom.roomId > 0) {
                                    // roomId is known to be positive here, because the branch
                                    // condition required it.
                                    val roomId = mineRoom.roomId
                                    val roomName = mineRoom.roomName
                                    // The host data is filled from the current user's fields on
                                    // App.instance and passed to joinRoom together with the room's
                                    // id and name.
                                    var chatRoomHostData=ChatRoomHostData()
                                    chatRoomHostData.hid=App.instance.uid
                                    try {
                                        // myInfo!! throws when the profile is absent, and is_vip
                                        // may throw as well. The catch then derives the value from
                                        // isVip through then, using 0 when that yields null.
                                        chatRoomHostData.vip=App.instance.myInfo!!.is_vip()
                                    }catch (e:Exception){
                                        chatRoomHostData.vip=App.instance.isVip.then(1)?:0
                                    }
                                    chatRoomHostData.headUrl=App.instance.uHead
                                    chatRoomHostData.sex=App.instance.uSex
                                    chatRoomHostData.nickName=App.instance.uName
                                    ChatRoomListActivity.joinRoom(chatRoomListActivity,roomId,roomName,chatRoomHostData,null)
                                } else if (mineRoom.status == 3) {
                                    // 编辑上次驳回的加入房间
                                    chatRoomListActivity.startActivity<CreateRoomActivity>(
                                        ArgumentUtil.ID to mineRoom.groupId,
                                        ArgumentUtil.TITLE to mineRoom.roomName
                                    )
                                } else {
                                    // 创房表单
                                    chatRoomListActivity.startActivity<CreateRoomActivity>()
                                }
                            } else {
                                // 创房表单
                                chatRoomListActivity.startActivity<CreateRoomActivity>()
                            }
                        }
                    }else if (!activity.isFinishing && !activity.isDestroyed) {
                        // Same routing as the branch above, run only while the activity is alive.
                        val hm = response as VoiceRoomModel
                        if (hm.hm_valid){
                            val data = hm.data
                            val mineRoom = data?.selfRoom
                            if (mineRoom != null) {
                                if (mineRoom.status == 0) {
                                    //  status:审核状态, 0为审核中, 1为审核通过, 3为驳回
                                    // 去审核页面
                                    chatRoomListActivity.startActivity<ExamineRoomActivity>()
                                } else if (mineRoom.status == 1 && mineRoom.roomId > 0) {
                                    val roomId = mineRoom.roomId
                                    val roomName = mineRoom.roomName
                                    var chatRoomHostData=ChatRoomHostData()
                                    chatRoomHostData.hid=App.instance.uid
                                    try {
                                        chatRoomHostData.vip=App.instance.myInfo!!.is_vip()
                                    }catch (e:Exception){
                                        chatRoomHostData.vip=App.instance.isVip.then(1)?:0
                                    }
                                    chatRoomHostData.headUrl=App.instance.uHead
                                    chatRoomHostData.sex=App.instance.uSex
                                    chatRoomHostData.nickName=App.instance.uName
                                    ChatRoomListActivity.joinRoom(chatRoomListActivity,roomId,roomName,chatRoomHostData,null)
                                } else if (mineRoom.status == 3) {
                                    // 编辑上次驳回的加入房间
                                    chatRoomListActivity.startActivity<CreateRoomActivity>(
                                        ArgumentUtil.ID to mineRoom.groupId,
                                        ArgumentUtil.TITLE to mineRoom.roomName
                                    )
                                } else {
                                    // 创房表单
                                    chatRoomListActivity.startActivity<CreateRoomActivity>()
                                }
                            } else {
                                // 创房表单
                                chatRoomListActivity.startActivity<CreateRoomActivity>()
                            }
                        }
                    }
                }
                // Returning here keeps a rejected response out of the cache and out of the second
                // routing block below.
                return
            }
            // Only responses accepted by checkResult are cached, keyed by the full URL.
            if (cache) {
                Cacher.set(fullUrl, response)
            }
            // Accepted responses go through the same status routing as the rejected path, but
            // without the needCallBack condition.
            if(activity==null){
                val hm = response as VoiceRoomModel
                if (hm.hm_valid){
                    val data = hm.data
                    val mineRoom = data?.selfRoom
                    if (mineRoom != null) {
                        if (mineRoom.status == 0) {
                            //  status:审核状态, 0为审核中, 1为审核通过, 3为驳回
                            // 去审核页面
                            chatRoomListActivity.startActivity<ExamineRoomActivity>()
                        } else if (mineRoom.status == 1 && mineRoom.roomId > 0) {
                            val roomId = mineRoom.roomId
                            val roomName = mineRoom.roomName
                            var chatRoomHostData=ChatRoomHostData()
                            chatRoomHostData.hid=App.instance.uid
                            try {
                                chatRoomHostData.vip=App.instance.myInfo!!.is_vip()
                            }catch (e:Exception){
                                chatRoomHostData.vip=App.instance.isVip.then(1)?:0
                            }
                            chatRoomHostData.headUrl=App.instance.uHead
                            chatRoomHostData.sex=App.instance.uSex
                            chatRoomHostData.nickName=App.instance.uName
                            ChatRoomListActivity.joinRoom(chatRoomListActivity,roomId,roomName,chatRoomHostData,null)
                        } else if (mineRoom.status == 3) {
                            // 编辑上次驳回的加入房间
                            chatRoomListActivity.startActivity<CreateRoomActivity>(
                                ArgumentUtil.ID to mineRoom.groupId,
                                ArgumentUtil.TITLE to mineRoom.roomName
                            )
                        } else {
                            // 创房表单
                            chatRoomListActivity.startActivity<CreateRoomActivity>()
                        }
                    } else {
                        // 创房表单
                        chatRoomListActivity.startActivity<CreateRoomActivity>()
                    }
                }
            }else if (!activity.isFinishing && !activity.isDestroyed) {
                // Skipped entirely when the activity is finishing or destroyed, so no screen
                // opens.
                val hm = response as VoiceRoomModel
                if (hm.hm_valid){
                    val data = hm.data
                    val mineRoom = data?.selfRoom
                    if (mineRoom != null) {
                        if (mineRoom.status == 0) {
                            //  status:审核状态, 0为审核中, 1为审核通过, 3为驳回
                            // 去审核页面
                            chatRoomListActivity.startActivity<ExamineRoomActivity>()
                        } else if (mineRoom.status == 1 && mineRoom.roomId > 0) {
                            val roomId = mineRoom.roomId
                            val roomName = mineRoom.roomName
                            var chatRoomHostData=ChatRoomHostData()
                            chatRoomHostData.hid=App.instance.uid
                            try {
                                chatRoomHostData.vip=App.instance.myInfo!!.is_vip()
                            }catch (e:Exception){
                                chatRoomHostData.vip=App.instance.isVip.then(1)?:0
                            }
                            chatRoomHostData.headUrl=App.instance.uHead
                            chatRoomHostData.sex=App.instance.uSex
                            chatRoomHostData.nickName=App.instance.uName
                            ChatRoomListActivity.joinRoom(chatRoomListActivity,roomId,roomName,chatRoomHostData,null)
                        } else if (mineRoom.status == 3) {
                            // 编辑上次驳回的加入房间
                            chatRoomListActivity.startActivity<CreateRoomActivity>(
                                ArgumentUtil.ID to mineRoom.groupId,
                                ArgumentUtil.TITLE to mineRoom.roomName
                            )
                        } else {
                            // 创房表单
                            chatRoomListActivity.startActivity<CreateRoomActivity>()
                        }
                    } else {
                        // 创房表单
                        chatRoomListActivity.startActivity<CreateRoomActivity>()
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure in checking, caching, casting or navigating ends here. The stack trace
            // prints only in debug mode, and a message is logged only when it is non-empty.
            if (HMApp.debugMode) e.printStackTrace()
            if (!TextUtils.isEmpty(e.message)) Logger.e("" + e.message)
        }
    }

}
