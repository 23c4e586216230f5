/*
 * Keeps a single KmsgClient connection for the logged-in user and routes what it receives to the
 * rest of the app. init builds JSON login payloads from the user, version and device info and
 * connects, but the login result arrives later in onLoginRespond. That callback sets isConnected,
 * which is pushed to MainActivity. On success it also replays the last call message and rejoins an
 * open public room. onRecvMsg drops duplicate ids, handles logout, alert and cost messages,
 * forwards everything else to MessageController and sends a receipt through sendMessage, which
 * returns false until init has created a client.
 */
package com.ralnevan.chujian.controller

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import com.google.gson.Gson
import com.hm.amap.location.LocationController
import com.hm.library.app.HMActivityManager
import com.hm.library.app.HMApp
import com.hm.library.expansion.then
import com.hm.library.ui.resource.tiptoast.TipsToast
import com.hm.library.util.DeviceInfoUtil
import com.hm.library.util.GsonUtil
import com.orhanobut.logger.Logger
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.config.MessageGroup
import com.ralnevan.chujian.config.MessageType
import com.ralnevan.chujian.db.model.MessageLocalData
import com.ralnevan.chujian.http.SysConfig
import com.ralnevan.chujian.ui.activity.MainActivity
import com.ralnevan.chujian.ui.activity.chatroom.pub.PublicRoomActivity
import com.ralnevan.chujian.ui.activity.video.VideoCallActivity
import com.ralnevan.chujian.ui.activity.welcome.LogoActivity
import com.ralnevan.chujian.ui.helper.MessageHelper
import com.ralnevan.chujian.ui.view.dialog.SystemAlertDialog
import com.ralnevan.chujian.util.DateUtil
import org.json.JSONObject
import org.evvirio.KmsgClient
import org.evvirio.KmsgClientListener

/**
 * The context below is a getter that reads App.instance on every access, so no Context reference
 * is stored in this object.
 */
@SuppressLint("StaticFieldLeak")
object KmsgController : KmsgClientListener {

    private val context: Context get() = App.instance
    private val gson = Gson()
    /**
     * Holds the current client: null until the first init, and replaced by a new KmsgClient on
     * each init that gets past the user checks.
     */
    private var instance: KmsgClient? = null

    var isConnected = false
        set(value) {
            // The field is set before MainActivity is told, and any exception from that
            // notification is swallowed, so the new state stands either way.
            field = value
            try {
                MainActivity.instance?.onKmsgStatusChanged(value)
            } catch (e: Exception) {
            }
        }

    /**
     * The property already compiles to a JVM getter named isConnected(), so this function needs a
     * different JVM name to avoid a signature clash.
     */
    @JvmName("connectedNow") fun isConnected(): Boolean = isConnected

    fun init(config: SysConfig?): Boolean {
        // Without a config or with an empty address this returns false and leaves any existing
        // client untouched.
        if (config == null || TextUtils.isEmpty(config.kmsgAddr)) {
            return false
        }
        // A positive testPort wins over the configured port, e.g. testPort 0 with kmsgPort 9000
        // connects to 9000.
        return init(config.kmsgAddr!!, (testPort > 0).then(testPort) ?: config.kmsgPort)
    }

    /**
     * Returns true only when connect returns 0. It returns false when the user is marked logged
     * out, has no user info, has uid 0 or has an empty token. Any exception while building the
     * payload or connecting also gives false.
     */
    fun init(ip: String, port: Int, timeout: Int = 10000): Boolean {
        // The duplicate-id list is cleared on every call, even when the checks below then return
        // false.
        hasDoneMessageList.clear()
        if (App.isLogout) return false
        if (App.instance.userLoginData != null &&
            App.instance.userLoginData!!.userInfo != null
        ) {
            if (
                App.instance.userLoginData!!.userInfo!!.uid == 0 ||
                TextUtils.isEmpty(App.instance.userLoginData!!.token)
            ) {
                Logger.e("user is empty")
                return false
            }
        } else {
            Logger.e("user is null")
            return false
        }
        try {
            /* 用户信息封装成json */
            val user = App.instance.userLoginData!!.userInfo!!
            val uid = App.instance.userLoginData!!.userInfo!!.uid
            val token = App.instance.userLoginData!!.token!!

            val version = DeviceInfoUtil.getVersion(context).toInt()  //版本
            val versionName = DeviceInfoUtil.getVersionName(context) //版本名称
            // This writes the city code onto the shared user object itself. If the location
            // controller or its location is null, the exception falls back to the fixed code.
            user.cityCode = try {
                LocationController.instanse!!.location!!.cityCode
            } catch (e: Exception) {
                "028"  //成都
            }
            val userInfo = JSONObject().apply {
                this.put("type", user.type)
                this.put("nickName", user.nickName)
                this.put("sex", user.sex)
                this.put("age", user.age)
                this.put("headUrl", user.headUrl)
                this.put("createTime", user.createTime)
                this.put("cityCode", user.cityCode)
                this.put("authLevel", user.authLevel) // 认证
                this.put("videoPrice", user.videoPrice)
                this.put("isRefuse", user.isRefuse) // 语视频
            }.toString()
            val versionInfo = JSONObject().apply {
                this.put("index", version)
                this.put("name", versionName)
            }.toString()
            val deviceInfo = gson.toJson(HMApp.deviceInfo) //客户端信息
            // Close errors on the previous client are ignored, so a fresh client is always created
            // afterwards.
            try {
                instance?.close()   //关闭上次登录
            } catch (e: Exception) {
            }
            instance = KmsgClient()
            instance?.init(uid, token, versionInfo, userInfo, deviceInfo, this)
            // A return of 0 only means the socket call succeeded; isConnected stays unchanged
            // until onLoginRespond reports the login code.
            val connect = instance!!.connect(ip, port, timeout)
            Logger.e("KMsgController init ${(connect == 0) then "success" ?: "error"}:" +
                    "\nip:$ip\nport:$port\ntimeout:$timeout" +
                    "\nuid:$uid")
            return connect == 0
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.e("KMsgController init error:\n" + e.message)
            return false
        }
    }

    /**
     * Returns false when there is no client or the data is empty, and true only when sendMsg
     * returns 0.
     */
    fun sendMessage(data: String): Boolean {
        try {
            if (instance == null) return false
            if (TextUtils.isEmpty(data)) return false
            val send = instance!!.sendMsg(data)
            Logger.e("KMsgController sendMessage ${(send == 0) then "success" ?: "error"}:\n$data")
            return send == 0
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.e("KMsgController sendMessage error:\n" + e.message)
            return false
        }
    }

    fun close(): Boolean {
        try {
            // With no client ever created, close counts as already done and reports success.
            if (instance == null) return true
            val close = instance!!.close()
            Logger.e("KMsgController close ${(close == 0) then "success" ?: "error"}")
            return close == 0
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.e("KMsgController close error:\n" + e.message)
            return false
        }
    }

    override fun onConnect() {
        // Connecting alone does not set isConnected; that waits for a successful login response.
        Logger.e("KMsgController onConnect")
    }

    override fun onDisconnect() {
        Logger.e("KMsgController onDisconnect")
        isConnected = false
    }

    override fun onLoginRespond(code: Int, msg: String) {
        Logger.e("KMsgController onLoginRespond:\ncode = $code  msg = $msg")
        // A non-zero code is a failed login. While LogoActivity is alive, the app is only flagged
        // as logged out and the client closed; otherwise the full app logout runs.
        if (code != 0) {
            isConnected = false
            TipsToast.showTipsError("Kmsg onLoginRespond:\ncode:${code}\nmsg:$msg")
            if (LogoActivity.instance != null) {
                App.isLogout = true
                close()
            } else {
                App.instance.logout(false, true)
            }
        } else {
            isConnected = true
            val statusMsg = "每10秒会自动刷新\n${
                DateUtil.timeShort(
                    System.currentTimeMillis()
                )
            }" +
                    "\nKmsgController\n" +
                    "uid:${App.instance.uid}\n" +
                    "isConnected :${isConnected}"
            if (!isConnected) {
                Logger.e(statusMsg)
            }
            // 重新发送音视频相关消息
            if (VideoCallActivity.instance != null && VideoCallActivity.last_call_message != null) {
                // When the call screen is open and still has an unconfirmed call message, it is
                // resent after the reconnect.
                Logger.e("kmsg重连，发送上一次通话消息")
                sendCallMessage(VideoCallActivity.last_call_message)
            }
            // 重新加入聊天室
            if (PublicRoomActivity.instance != null && PublicRoomActivity.instance!!.chatRoomId > 0) {
                // An open public room with a positive id is rejoined, and the callback result is
                // applied on that activity's UI thread.
                Logger.e("kmsg重连，重新加入聊天室")
                ChatRoomController.joinPublicRoom(PublicRoomActivity.instance) { isSuccess, msg, data ->
                    PublicRoomActivity.instance?.runOnUiThread {
                        try {
                            // On success the ban time from the response replaces the screen's
                            // value and is rechecked. On failure the screen shows a warning and
                            // closes.
                            if (isSuccess) {
                                if (data != null) {
                                    PublicRoomActivity.instance?.banned_time =
                                        data.banned_time
                                    PublicRoomActivity.instance?.checkBanned()
                                }
                            } else {
                                // An empty server message is replaced by a fixed network warning.
                                val s = TextUtils.isEmpty(msg).then("网络不稳定，请重新进入聊天室") ?: msg
                                TipsToast.showTipsWarning(s)
                                PublicRoomActivity.instance?.finish()
                            }
                        } catch (e: Exception) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Ids of messages already handled, so a redelivered message is ignored until the next init
     * clears the list.
     */
    private val hasDoneMessageList = ArrayList<String>()
    override fun onRecvMsg(msg: String) {
        Logger.e("KMsgController onRecvMsg\n$msg")
        if (App.isLogout) {
            Logger.e("已被强制离线")
            return
        }

        if (TextUtils.isEmpty(msg)) return

        try {
            // 资源更新
            val type = JSONObject(msg).getInt("type")
            if (type == MessageType.TYPE_RESOURCE_5) {
                ResourceController.refresh(JSONObject(msg))
                return
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {

            val currentMessage = GsonUtil.fromJson(msg, MessageLocalData::class.java)
                ?: return

            // A repeated id returns before any handling, so it triggers no second receipt either.
            if (hasDoneMessageList.contains(currentMessage.id)) return

            // The id is recorded before handling, so a message whose handling throws later still
            // counts as done.
            hasDoneMessageList.add(currentMessage.id)

            // 下线通知
            if (currentMessage.type == MessageType.TYPE_LOGUT_101) {
                (currentMessage._data()).let {
                    // A logout notice logs the user out, passing the hint from the message data,
                    // and gets no receipt.
                    App.instance.logout(false, it?.hint)
                }
                return
            }
            // 警告
            if (currentMessage.type == MessageType.TYPE_ALERT_104) {
                try {
                    // An alert opens a dialog with content and countdown on the current activity's
                    // UI thread. Without a current activity nothing is shown.
                    HMActivityManager.getCurrentActivity()?.let { currentActivity ->
                        currentActivity.runOnUiThread {
                            SystemAlertDialog(currentActivity)
                                .builder
                                .setContent(currentMessage._data()?.content)
                                .setCountDown(currentMessage._data()?.click)
                                .show()
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return
            }
            // 咕币
            if (currentMessage.type == MessageType.TYPE_COST_105) {
                // A cost message with code 1 adds cost to the wallet and to the live call balance,
                // e.g. agaric 100 and cost 20 gives 120. Each update has its own try, so a missing
                // wallet does not skip the call balance. The message then goes on to normal
                // handling.
                currentMessage._data()?.let { data ->
                    if (data.code == 1) {
                        // 余额
                        try {
                            if (App.instance.myWallet != null) {
                                App.instance.myWallet!!.agaric += data.cost!!
                            }
                        } catch (e: Exception) {
                        }
                        // 正在通话
                        try {
                            if (VideoCallActivity.instance != null) {
                                VideoCallActivity.instance!!.balance += data.cost!!
                            }
                        } catch (e: Exception) {
                        }
                    }
                }
            }
            // The parsed data is serialized back into data_json before MessageController receives
            // the message.
            currentMessage.data_json = GsonUtil.toJson(currentMessage._data())

            try {
                // Errors from MessageController are swallowed so the receipt step below still
                // runs.
                MessageController.onRecvMsg(currentMessage)
            } catch (e: Exception) {
            }

            // Room messages and no_receipt types get no receipt; if one matches the remembered
            // call message's id, that message is cleared so a later reconnect does not resend it.
            // All other messages are acknowledged using the raw string.
            if (currentMessage._roomId() > 0 || MessageGroup.no_receipt.contains(currentMessage.type)) {
                try {
                    val lastCall = VideoCallActivity.last_call_message
                    if (lastCall != null && lastCall is MessageLocalData) {
                        if (currentMessage.id == lastCall.id) {
                            VideoCallActivity.last_call_message = null
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                callbackConfirm(msg)
            }

        } catch (e: Exception) {
            // Any failure in the steps above shows the raw message in a warning toast instead of
            // throwing to the client.
            TipsToast.showTipsWarning("kmsg onRecvMsg:\n$msg")
            e.printStackTrace()
        }
    }

    /**
     * Parses the raw message again and skips room messages. It builds an ack from the sender, 0,
     * the type and the id, then sends it through sendMessage. A null type throws, and the
     * exception is only printed.
     */
    private fun callbackConfirm(msg: String) {
        try {
            if (TextUtils.isEmpty(msg)) return
            val currentMessage = GsonUtil.fromJson(msg, MessageLocalData::class.java)
            val roomId = currentMessage._roomId()
            if (roomId > 0) {
                Logger.e("chatroom_${roomId} message, no need callbackConfirm, return")
                return
            }

            val ack =
                MessageHelper.createConfirmInfo(
                    currentMessage.from,
                    0,
                    currentMessage.type!!,
                    currentMessage.id
                )
            val json = GsonUtil.toJson(ack)

            Logger.e("回执收条:\n${json}")
            sendMessage(json)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onLog(logMsg: String) {
        Logger.e("KMsgController onLog\n$logMsg")
    }

    /**
     * Set above zero to make init(config) ignore the configured port and use this one.
     */
    var testPort = 0

    fun sendCallMessage(data: Any?, remember:Boolean = false): Boolean {
        return true
    }
}
