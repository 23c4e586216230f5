/*
 * Routes each incoming message to the screen or notification that should handle it, stores it
 * locally, and rings, vibrates or raises notifications when no open screen takes it. onRecvMsg
 * checks targets in a fixed order: an open video call, then voice and public rooms, then
 * persistence through MessageDao and the chat list. After that come call signalling, system
 * messages, delivery to the foreground chat or main screen, and finally a chat notification.
 * Notification builders share msgMap, which collects each sender's unread lines until
 * cleanNotificationById resets them. musicThread and lastTime hold the incoming-ring timer and the
 * vibration and sound throttle.
 */
package com.ralnevan.chujian.controller

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.media.RingtoneManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.TextUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.gson.Gson
import com.hm.library.app.Cacher
import com.hm.library.app.HMApp
import com.hm.library.base.BaseActivity
import com.hm.library.http.HMModel
import com.hm.library.http.HMRequest
import com.hm.library.http.Method
import com.hm.library.http.okhttp.OkHttpUtils
import com.hm.library.http.okhttp.callback.Callback
import com.hm.library.http.okhttp.request.RequestCall
import com.hm.library.util.ActivityUtil
import com.hm.library.util.ArgumentUtil
import com.hm.library.util.GsonUtil
import com.hm.library.util.NotifyUtil
import com.orhanobut.logger.Logger
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.app.AppCode
import com.ralnevan.chujian.config.ChatType
import com.ralnevan.chujian.config.MessageConfig
import com.ralnevan.chujian.config.MessageGroup
import com.ralnevan.chujian.config.MessageType
import com.ralnevan.chujian.config.OSSConfig
import com.ralnevan.chujian.db.dao.MessageDao
import com.ralnevan.chujian.db.model.ChatLocalData
import com.ralnevan.chujian.db.model.MessageLocalData
import com.ralnevan.chujian.http.HttpUrl
import com.ralnevan.chujian.http.LengthModel
import com.ralnevan.chujian.ui.activity.MainActivity
import com.ralnevan.chujian.ui.activity.chatroom.priv.VoiceRoomActivity
import com.ralnevan.chujian.ui.activity.chatroom.pub.PublicRoomActivity
import com.ralnevan.chujian.ui.activity.message.ChatActivity
import com.ralnevan.chujian.ui.activity.message.SystemMessageListActivity
import com.ralnevan.chujian.ui.activity.video.VideoCallActivity
import com.ralnevan.chujian.ui.activity.video.multi.MultiCallActivity
import com.ralnevan.chujian.ui.bean.CallInfoData
import com.ralnevan.chujian.ui.helper.MessageHelper
import com.ralnevan.chujian.ui.view.float_.RoomFloatView
import kotlin.concurrent.thread
import okhttp3.Call
import okhttp3.Response
import java.util.ArrayList
import java.util.Date
import java.util.HashMap

object MessageController {

    /**
     * Keyed by msg.from, each entry keeps every content line shown in that sender's notification
     * since it was last cleared. A null entry is treated like a missing one, so the next
     * notification starts a fresh list.
     */
    val msgMap = HashMap<String, ArrayList<String>?>()
    /**
     * Returns false only when content is empty, no user is logged in, storing or chat-list logging
     * fails, or rejecting a busy call throws. The result of sending the call-end message is
     * returned as is. Every other path returns true, including messages that are dropped on
     * purpose. Routing to calls and rooms comes before persistence, so those messages never reach
     * the local table.
     */
    fun onRecvMsg(msg: MessageLocalData): Boolean {
        if (TextUtils.isEmpty(msg._data()?._content())) {
            return false
        }
        // The logged-in user's uid is needed later for the chat-list entry, so nothing is handled
        // without one.
        val userInfo = App.instance.userInfo ?: return false
        // A room id above zero marks a room message. Zero is treated as a one-to-one chat further
        // down.
        val isRoom = msg._roomId() > 0
        Logger.e("MessageController onRecvMsg isRoom:" + isRoom)
        if (VideoCallActivity.instance != null && MessageGroup.video_chat_array.contains(msg.type)) {
            val call = VideoCallActivity.instance!!.call
            // A video-chat message belongs to the open call when the ssid matches or the from and
            // to uids match in either direction. It is handed over and is not stored.
            if (call.ssid == msg._data()?.ssid || (call.from_uid == msg._fromUid() && call.to_uid == msg._toUid()) || call.from_uid == msg._toUid() && call.to_uid == msg._fromUid()) {
                VideoCallActivity.instance?.onRecvMsg(msg)
                return true
            }
        }
        if (isRoom) {
            if (msg._roomId() != AppCode.public_roomId) {
                Logger.e("VoiceRoomActivity.instance :" + VoiceRoomActivity.instance)
                // For private rooms, a floating room gets the message on the main UI thread. A
                // missing activity or one whose adapter isn't ready keeps it in missMessage, which
                // holds only the latest message. Otherwise it is delivered only if the room id
                // matches. Either way it returns here unstored.
                if (VoiceRoomActivity.isFloating()) {
                    MainActivity.instance?.runOnUiThread {
                        RoomFloatView.onRecvMsg(msg)
                    }
                } else if (VoiceRoomActivity.instance == null) {
                    VoiceRoomActivity.missMessage = msg
                } else if (!VoiceRoomActivity.instance!!.isInitedAdapter) {
                    VoiceRoomActivity.missMessage = msg
                } else if (VoiceRoomActivity.instance != null && VoiceRoomActivity.instance!!.chatRoomId == msg._roomId()) {
                    VoiceRoomActivity.instance?.onRecvMsg(msg)
                }
                return true
            } else {
                // In the public room, only notice 106 and manager 107 messages use the missMessage
                // slot. Other public-room types continue below.
                if (msg.type == MessageType.TYPE_NOTICE_106 || msg.type == MessageType.TYPE_ROOM_MANAGER_107) {
                    if (PublicRoomActivity.instance == null) {
                        PublicRoomActivity.missMessage = msg
                    } else if (!PublicRoomActivity.instance!!.isInitedAdapter) {
                        PublicRoomActivity.missMessage = msg
                    } else if (PublicRoomActivity.instance != null && PublicRoomActivity.instance!!.chatRoomId == msg._roomId()) {
                        PublicRoomActivity.instance?.onRecvMsg(msg)
                    }
                    return true
                }
            }
        }

        // At this point the only room messages that go on are public-room messages whose type is
        // neither 106 nor 107.
        if (isRoom) {
            if (msg._roomId() != AppCode.public_roomId) {
                return true
            }
            if (msg.type == MessageType.TYPE_NOTICE_106) {
                return true
            }
        }
        Logger.e("1")

        val type = msg._data()?.type
        // While a multi-party call is active, call-group messages below TYPE_CALL_ANSWER_302 are
        // swallowed unstored. For example, a 300 start is dropped, while a 303 end goes on.
        if (MultiCallActivity.instance?.call != null && MessageGroup.call_array.contains(msg.type) && msg.type!! < MessageType.TYPE_CALL_ANSWER_302) return true
        // This tests the payload's type, not msg.type. If that type is above 2 and a video call is
        // open, the message reaches the call only when the ssid matches, but it returns here
        // either way.
        if (type != null && type > 2) {
            Logger.e("VideoCallActivity.instance :" + VideoCallActivity.instance)
            if (VideoCallActivity.instance != null) {
                val call = VideoCallActivity.instance?.call!!
                if (msg._data()?.ssid == call?.ssid) {
                    VideoCallActivity.instance?.onReceiveMessage(msg)
                }
                return true
            }
        }
        //判断是否缓存
        if (MessageGroup.no_cache.contains(msg.type)) return true

        //持久化到本地表
        if (!MessageDao.getInstance().createOrUpdate(MessageLocalData.clone(msg))) {
            // If storage fails, the chat list, counters, call handling and notifications are all
            // skipped.
            return false
        }
        Logger.e("2")
        //发到消息列表
        if (MessageGroup.cacha_array.contains(msg.type)) {
            // Senders outside no_cache_chat_from get a chat-list row: biunique keyed by chat uid,
            // or textRoom keyed by the payload roomId. The row uses the content as title and ts as
            // time. The listed senders only bump a Cacher counter instead, for example from 3 to
            // 4.
            if (!MessageGroup.no_cache_chat_from.contains(msg.from)) {
                val chatType = if (isRoom.not()) ChatType.biunique else ChatType.textRoom
                val uid = userInfo.uid
                val chat_uid = if (isRoom.not()) msg._chatUid() else msg._data()!!.roomId
                val nick = msg._data()?.nick
                val head = msg._data()?.head
                val title = msg._data()?._content()
                val time = msg.ts!!
                if (!ChatLocalData.log(false, chatType, uid, chat_uid, nick, head, title, time)) {
                    return false
                }
            } else {
                try {
                    Logger.e("msg.from :" + msg.from)
                    if (msg.from == "sys") {
                        // The stored value is read as Number so any numeric type converts. A
                        // failed read or write is caught so the message still goes on.
                        val count = (Cacher.get(AppCode.countSystemMessage, 0) as Number).toInt()
                        Cacher.set(AppCode.countSystemMessage, count + 1)
                    } else if (msg.from == MessageConfig.SERVICE_CHAT_ID.toString()) {
                        val count = (Cacher.get(AppCode.countServiceMessage, 0) as Number).toInt()
                        Cacher.set(AppCode.countServiceMessage, count + 1)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        // The flag is set whenever ChatActivity exists, whichever conversation the message belongs
        // to.
        if (ChatActivity.instance != null) {
            ChatActivity.needRefresh = true
        }
        Logger.e("3")
        // All call-group messages return true at the end of this block. None of them reach the
        // system, chat or notification paths.
        if (MessageGroup.call_array.contains(msg.type)) {
            if (msg.type != MessageType.TYPE_CALL_START_300) {
                // A call end cancels the pending ring timer and stops the ring at once.
                if (msg.type == MessageType.TYPE_CALL_END_303) {
                    delayStopMusic(false)
                }
                Logger.e("VideoCallActivity.instance :" + VideoCallActivity.instance)
                if (VideoCallActivity.instance != null) {
                    try {
                        val call = VideoCallActivity.instance?.call!!
                        // Only the call whose ssid matches gets the message, on its UI thread. Any
                        // open multi-party call gets every non-start call message regardless of
                        // ssid.
                        if (msg._data()?.ssid == call?.ssid) {
                            Logger.e("current call")
                            VideoCallActivity.instance?.runOnUiThread {
                                Logger.e("runOnUiThread")
                                try {
                                    VideoCallActivity.instance?.onReceiveMessage(msg)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }

                            }

                        } else {
                            Logger.e("diff call")
                        }
                    } catch (e: Exception) {
                        Logger.e("exception")
                        e.printStackTrace()
                    }
                }
                if (MultiCallActivity.instance != null) {
                    MultiCallActivity.instance?.onResponsed(msg)
                }
            } else {
                // A call start that arrives while a video call is in the foreground is rejected,
                // unless it looks like the same call.
                if (ActivityUtil.getForegroundActivity() == "ui.activity.video.VideoCallActivity" && VideoCallActivity.instance != null) {
                    try {
                        val call = VideoCallActivity.instance?.call!!
                        // Sameness is judged by the sum of the two uids, so a caller 10 and callee
                        // 20 match a stored 20 and 10. The message is then ignored.
                        if (call.from_uid + call.to_uid == msg._fromUid() + msg._toUid()) {
                            Logger.e("current call")
                            return true
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    try {
                        // The call-end info swaps the message's to and from uids, so it is sent
                        // back to the caller with the other call details copied from the payload.
                        val callEndInfo =
                            MessageHelper.createCallEndInfo(
                                msg._toUid(),
                                msg._fromUid(),
                                msg._data()!!.ssid,
                                msg._data()!!.type,
                                4,
                                msg._data()!!.initer,
                                msg._data()!!.callee
                            )
                        // Request parameters come from the token and uid plus the call-end info as
                        // JSON. GET adds them as query params, otherwise POST, with a JSON body
                        // when the method is POST_JSON.
                        val params = App.instance.createParamsByTokenAndUid()
                        params["info"] = GsonUtil.instance.toJson(callEndInfo)
                        val url = HttpUrl.call_callEnd
                        val header = App.instance.createHeader(params)
                        val method = HMRequest.method
                        val activity: Activity? = null
                        val needToastMSG = HMRequest.baseNeedToastMSG
                        val builder = when (method) {
                            Method.GET -> OkHttpUtils.get()
                            else -> OkHttpUtils.post(method == Method.POST_JSON)
                        }
                        for (key in params.keys) {
                            builder.addParams(key, params[key].toString())
                        }
                        // params and header values can carry the token, so only the bare url and header names are logged
                        var headerLog = "\nheader:"
                        for (key in header.keys) {
                            builder.addHeader(key, header[key])
                            headerLog += "$key&"
                        }
                        // Drops the trailing "&". For header keys a and b, headerLog becomes
                        // "\nheader:a&b". With no headers, the colon is removed instead.
                        headerLog = headerLog.substring(0, headerLog.length - 1)
                        builder.addHeader("User-Agent", HMApp.deviceInfo.toString())
                        Logger.t("HMRequest").w(Date().toString() + "\n" + method + "\nurl:" + url + headerLog)
                        val requestCall: RequestCall = builder.url(url).build()
                        requestCall.connTimeOut(HMRequest.connTimeOut)
                        requestCall.readTimeOut(HMRequest.readTimeOut)
                        requestCall.writeTimeOut(HMRequest.writeTimeOut)
                        requestCall.execute(object : Callback<HMModel>() {
                            // Reads the body as a LengthModel. Any parse or read failure yields
                            // null.
                            override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
                                try {
                                    val body = response.body()?.string()
                                    Logger.t("HMRequest").w(body.toString())
                                    Logger.t("HMRequest").json(body.toString())
                                    return Gson().fromJson(body, LengthModel::class.java)
                                } catch (e: Exception) {
                                    Logger.e(e.message.toString())
                                    return null
                                }
                            }

                            // The exception message is first tried as a JSON LengthModel. If it
                            // parses, it is passed to onResponse as a normal reply. Otherwise the
                            // error is logged and parsed, and a message is shown only for a live
                            // activity when needToastMSG is set.
                            override fun onError(c: Call, e: Exception, id: Int) {
                                requestCall.setHasResponse(true)
                                try {
                                    val model: HMModel? = Gson().fromJson(e.message, LengthModel::class.java)
                                    if (model != null) {
                                        onResponse(model, id)
                                        Logger.t("HMRequest").e("onError : " + e.message)
                                        return
                                    }
                                } catch (e1: Exception) {
                                    Logger.e(e1.message.toString())
                                }
                                Logger.t("HMRequest").e(Date().toString() + "\n" + method + "\n" + url + headerLog + "\n" + e + "\n" + e.message)
                                try {
                                    val message = HMRequest.parse.parseError(url, e)
                                    if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                                        if (needToastMSG) {
                                            HMRequest.showMessage.invoke(activity, message)
                                        }
                                        if (activity is BaseActivity) {
                                            activity.cancelLoading()
                                        }
                                    }
                                } catch (e1: Exception) {
                                    Logger.e(e1.message.toString())
                                }
                            }

                            override fun onResponse(response: HMModel, id: Int) {
                                try {
                                    requestCall.setHasResponse(true)
                                    // checkResult decides whether the reply counts as success. A
                                    // failure is logged with the url, header names and the reply
                                    // as JSON.
                                    if (!HMRequest.checkResult(needToastMSG, response, activity)) {
                                        Logger.t("HMRequest").e("error\nurl:" + url + headerLog + "\n" + GsonUtil.instance.toJson(response))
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
                        }, 3)
                        // The call-end info is also sent over the messaging channel. Its result
                        // becomes the return value of onRecvMsg.
                        return KmsgController.sendCallMessage(callEndInfo)
                    } catch (e: Exception) {
                        return false
                    }

                } else {
                    // An incoming call that is not rejected builds the call info. The caller
                    // fields come from the message, the callee is the current user, and the price
                    // is audioPrice for voice mode and videoPrice otherwise. A notification is
                    // added only when the app is in the background, and the call screen opens
                    // either way.
                    if (msg._data() != null) {
                        val msgData = msg._data()!!
                        val callInfoData = CallInfoData(
                            msgData.ssid,
                            false,
                            msgData.type!!,
                            msgData.initer!!,
                            msgData.callee
                        )
                        callInfoData.setCallFrom(msg._fromUid(), msgData.nick, msgData.head)
                        val myinfo = App.instance.userInfo!!
                        val price = if (msgData.type == MessageHelper.call_Mode_Voice) myinfo.audioPrice else myinfo.videoPrice
                        callInfoData.setCallTo(myinfo.uid, myinfo.nickName, myinfo.headUrl, price)
                        if (!ActivityUtil.isForeground()) {
                            createNotifyForVideoCall(msg, callInfoData)
                        }
                        showVideoCall(callInfoData)
                    }
                }

            }
            return true
        }
        Logger.e("4")
        // A system message bumps the system counter, refreshes the list if that screen is in
        // front, and otherwise notifies. MainActivity is told in every case.
        if (msg.type == MessageType.TYPE_SYSTEM_102) {
            try {
                val count = (Cacher.get(AppCode.countSystemMessage, 0) as Number).toInt()
                Cacher.set(AppCode.countSystemMessage, count + 1)
            } catch (e: Exception) {

            }
            if (ActivityUtil.getForegroundActivity() == "ui.activity.message.SystemMessageListActivity" && SystemMessageListActivity.instance != null) {
                SystemMessageListActivity.instance?.loadRefresh()
            } else {
                createNotifyForSystem(msg)
            }
            MainActivity.instance?.onRecvMsg(msg)
            return true
        }
        Logger.e("5")
        // Delivery to a foreground screen happens only when the foreground activity name is known.
        // A screen that returns false from onRecvMsg leaves the message to the notification step.
        if (!ActivityUtil.getForegroundActivity().isNullOrEmpty()) {

            val roomId = msg._roomId()
            if (roomId == 0) {
                if (ActivityUtil.getForegroundActivity() == "ui.activity.message.ChatActivity" && ChatActivity.instance != null) {
                    if (ChatActivity.instance!!.onRecvMsg(msg)) {
                        return true
                    }
                } else if (ActivityUtil.getForegroundActivity() == "ui.activity.MainActivity" && MainActivity.instance != null) {
                    if (MainActivity.instance!!.onRecvMsg(msg)) {
                        return true
                    }
                }
            } else {
                Logger.e("6")
                // Public-room messages for a room the user hasn't joined, or for a room other than
                // the open activity's, are dropped here.
                if (ChatRoomController.joinedChatRoomId != roomId) {
                    return true
                }

                if (PublicRoomActivity.instance != null && PublicRoomActivity.instance!!.chatRoomId != roomId) {
                    return true
                } else if (PublicRoomActivity.instance != null) {
                    Logger.e("7")
                    if (PublicRoomActivity.instance!!.onRecvMsg(msg)) {
                        return true
                    }
                }

            }
        }
        Logger.e("8")
        // Room messages that no screen consumed never raise a notification. Only one-to-one
        // messages reach createNotifyForChat.
        if (isRoom) {
            return true
        }
        createNotifyForChat(msg)
        return true

    }


    private fun showVideoCall(call: CallInfoData) {
        try {
            val intent = Intent(App.instance, VideoCallActivity::class.java)
            // The activity is started from the application context, which Android requires to
            // carry FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra(ArgumentUtil.OBJ, call)
            App.instance.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }


    }

    /**
     * Resets the collected lines for id and cancels its notification. "sys" maps to notification
     * id TYPE_SYSTEM_102, and any other id is parsed as an int, matching the sender uid used by
     * chat notifications. A non-numeric id throws inside the try, so only the list is reset.
     */
    fun cleanNotificationById(id: String) {
        msgMap[id] = null
        try {
            NotifyUtil.clearById(if (id.equals("sys")) MessageType.TYPE_SYSTEM_102 else id.toInt())
        } catch (e: Exception) {
        }
    }

    /**
     * Replaces the system notification with one listing the first four collected lines plus "..."
     * when there are more. For example, 6 lines show 4 and "...", with the count label built from
     * 6.
     */
    private fun createNotifyForSystem(msg: MessageLocalData) {

        try {
            NotifyUtil.clearById(MessageType.TYPE_SYSTEM_102)
        } catch (e: Exception) {
        }

        val list = msgMap[msg.from] ?: ArrayList()
        list.add(msg._data()!!._content())

        val shownLines = ArrayList<String>()
        list.forEachIndexed { index, s ->
            if (index < 4) shownLines.add(s)
        }
        if (list.size > 4) shownLines.add("...")
        msgMap[msg.from] = list
        // Request code 1 is also used by the video-call notification. The intents name different
        // activities, so Android keeps separate PendingIntents for the two.
        val intent = Intent(App.instance, SystemMessageListActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        val pending = PendingIntent.getActivity(
            App.instance,
            1,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        NotifyUtil(App.instance, MessageType.TYPE_SYSTEM_102).notify_mailbox(
            pending,
            R.mipmap.icon_logo,
            R.mipmap.img_default_head_blue,
            shownLines,
            "[" + list.size + "条]",
            "发来一条新消息",
            "系统消息",
            msg._data()!!._content(),
            false,
            false,
            false
        )
        playNotify()
    }

    /**
     * Replaces the sender's chat notification, keyed by the sender uid. When App.canNotify is
     * false nothing is collected or shown, but playNotify still runs.
     */
    private fun createNotifyForChat(
        msg: MessageLocalData
    ) {

        try {
            NotifyUtil.clearById(msg._fromUid())
        } catch (e: Exception) {
        }
        if (App.canNotify) {
            val msgList = msgMap[msg.from] ?: ArrayList()
            msgList.add(msg._data()!!._content())

            val list = ArrayList<String>()
            msgList.forEachIndexed { index, s ->
                if (index < 4) list.add(s)
            }
            if (msgList.size > 4) list.add("...")
            msgMap[msg.from] = msgList
            val intent = Intent(App.instance, ChatActivity::class.java)
            intent.putExtra(ArgumentUtil.ID, msg._fromUid())
            intent.putExtra(ArgumentUtil.TITLE, msg._data()?.nick)
            intent.putExtra(ArgumentUtil.URL, msg._data()!!.head)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            // The sender's uid as request code with FLAG_UPDATE_CURRENT gives each sender's
            // ChatActivity notification its own PendingIntent. Each call replaces its extras with
            // this sender's id, nick and head.
            val pending = PendingIntent.getActivity(
                App.instance, msg._fromUid(), intent, PendingIntent.FLAG_UPDATE_CURRENT
            )
            // The avatar URL is resolved asynchronously and loaded as a 100×100 bitmap for the
            // large icon. If loading fails, the app logo is used instead, with the same lines and
            // count.
            OSSConfig.headUrl(msg._fromUid(), msg._data()?.head) { headUrl ->
                try {
                    Glide.with(App.instance).asBitmap().load(headUrl).into(object : SimpleTarget<Bitmap>(100, 100) {
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            NotifyUtil(App.instance, msg._fromUid()).notify_mailbox(
                                pending,
                                R.mipmap.icon_logo,
                                resource,
                                list,
                                "[" + msgList.size + "条]",
                                "发来一条新消息",
                                msg._data()!!.nick,
                                msg._data()!!._content(),
                                false,
                                false,
                                false
                            )
                        }

                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            NotifyUtil(App.instance, msg._fromUid()).notify_mailbox(
                                pending,
                                R.mipmap.icon_logo,
                                R.mipmap.icon_logo,
                                list,
                                "[" + msgList.size + "条]",
                                "发来一条新消息",
                                msg._data()!!.nick,
                                msg._data()!!._content(),
                                false,
                                false,
                                false
                            )
                        }
                    })
                } catch (e: Exception) {
                }
            }

        }
        playNotify()


    }

    /**
     * Shows an incoming-call notification with a single fixed line and a large icon taken from the
     * caller's head. playNotify(false) vibrates without the notification sound. With sound
     * enabled, the incoming ring starts and a stop is scheduled.
     */
    private fun createNotifyForVideoCall(
        msg: MessageLocalData,
        call: CallInfoData
    ) {

        try {
            NotifyUtil.clearById(msg._fromUid())
        } catch (e: Exception) {
        }
        if (App.canNotify) {

            val list = ArrayList<String>()
            list.add("正在呼叫您")

            val intent = Intent(App.instance, VideoCallActivity::class.java)
            // The current time is put into the TYPE extra, next to the call info under OBJ.
            intent.putExtra(ArgumentUtil.TYPE, System.currentTimeMillis())
            intent.putExtra(ArgumentUtil.OBJ, call)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            val pending = PendingIntent.getActivity(
                App.instance, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT
            )
            OSSConfig.headUrl(msg._fromUid(), msg._data()?.head) { headUrl ->
                try {
                    Glide.with(App.instance).asBitmap().load(headUrl).into(object : SimpleTarget<Bitmap>(100, 100) {
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            NotifyUtil(App.instance, msg._fromUid()).notify_mailbox(
                                pending,
                                R.mipmap.icon_logo,
                                resource,
                                list,
                                "",
                                "视频电话",
                                msg._data()!!.nick,
                                "正在呼叫您",
                                false,
                                false,
                                false
                            )

                        }

                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            NotifyUtil(App.instance, msg._fromUid()).notify_mailbox(
                                pending,
                                R.mipmap.icon_logo,
                                R.mipmap.icon_logo,
                                list,
                                "",
                                "视频电话",
                                msg._data()!!.nick,
                                "正在呼叫您",
                                false,
                                false,
                                false
                            )

                        }
                    })
                } catch (e: Exception) {
                }
            }


        }
        playNotify(false)

        if (App.canSound) {
            ResourceController.playRingIncoming()
            delayStopMusic(true)
        }

    }

    /**
     * Holds the newest ring-stop timer. delayStopMusic compares against it to tell whether a timer
     * has been replaced.
     */
    private var musicThread: Thread? = null
    /**
     * The default delay stops a ring after 45 s. The new thread is assigned before the previous
     * one is interrupted. So when a second call starts ringing, the old timer wakes and finds it
     * is no longer musicThread, and returns without stopping the new ring.
     */
    private fun delayStopMusic(isStart: Boolean, delay: Long = 45000L) {
        // Interrupting a sleeping timer thread lands in the catch, so that thread calls
        // stopPlayMusic at once unless a newer timer has replaced it. A false isStart therefore
        // stops the ring now.
        val previous = musicThread
        if (isStart) {
            musicThread = thread(start = false) {
                try {
                    Thread.sleep(delay)
                } catch (e: Exception) {
                    e.printStackTrace()
                    if (musicThread !== Thread.currentThread()) return@thread
                }
                ResourceController.stopPlayMusic()
            }
        }
        previous?.interrupt()
        if (isStart) {
            musicThread?.start()
        }
    }

    private var lastTime = 0L
    /**
     * Throttles feedback: a call within 1500 ms of the last accepted one does nothing. For
     * example, with calls at 0, 1200 and 1600 ms, the second is skipped and the third plays.
     * lastTime moves only when a call is accepted, and sound also needs App.canSound.
     */
    private fun playNotify(playSound: Boolean = true) {

        Logger.e("playNotify:\n" + (System.currentTimeMillis() - lastTime))
        if (System.currentTimeMillis() - lastTime <= 1500) {
            return
        }
        lastTime = System.currentTimeMillis()
        vibrate()


        if (playSound && App.canSound) {
            try {
                val notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                RingtoneManager.getRingtone(App.instance, notification).play()
            } catch (e: Exception) {
            }
        }
    }

    /**
     * The pattern alternates off and on durations, starting with a wait: 100 ms off, 250 on, 100
     * off, 250 on. A repeat index of -1 plays it once. API 26 and up use VibrationEffect, older
     * versions the array overload, and any failure is ignored.
     */
    fun vibrate(pattern: LongArray = longArrayOf(100, 250, 100, 250)) {

        if (!App.canVibrate) {
            return
        }
        try {
            val vibrator = (App.instance.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1))
            }
            else
            {
                vibrator.vibrate(pattern, -1)
            }
        }
        catch (e: Exception)
        {
        }
    }

}
