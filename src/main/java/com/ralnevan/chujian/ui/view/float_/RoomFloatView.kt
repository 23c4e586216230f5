/*
 * Manages app-wide EasyFloat windows for a voice chat room: a draggable room bubble, a centred
 * image-and-text prompt, and a calling panel. The singleton holds the current roomId and hostId.
 * showRoomFloat sets them, and close with the default "room" tag resets them. Floats are tagged
 * "<tag>_<roomId>", and close dismisses them by that same key. onRecvMsg turns mic messages into a
 * showUpMic prompt and turns room-management messages for this user into audio toggles or a full
 * close.
 */
package com.ralnevan.chujian.ui.view.float_

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.hm.library.app.HMActivityManager
import com.hm.library.base.BaseActivity
import com.hm.library.expansion.then
import com.hm.library.ui.resource.tiptoast.TipsToast
import com.hm.library.util.ArgumentUtil
import com.lzf.easyfloat.EasyFloat
import com.lzf.easyfloat.anim.AppFloatDefaultAnimator
import com.lzf.easyfloat.anim.DefaultAnimator
import com.lzf.easyfloat.enums.ShowPattern
import com.lzf.easyfloat.enums.SidePattern
import com.lzf.easyfloat.permission.PermissionUtils
import com.orhanobut.logger.Logger
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.config.MessageType
import com.ralnevan.chujian.controller.ChatRoomController
import com.ralnevan.chujian.controller.RoomController
import com.ralnevan.chujian.controller.VoiceController
import com.ralnevan.chujian.db.model.MessageLocalData
import com.ralnevan.chujian.http.ChatRoomHostData
import com.ralnevan.chujian.ui.activity.MainActivity
import com.ralnevan.chujian.ui.activity.chatroom.priv.VoiceRoomActivity
import com.ralnevan.chujian.ui.helper.MessageHelper
import com.ralnevan.chujian.ui.view.dialog.ImageTextDialog
import org.jetbrains.anko.find
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.startActivity

object RoomFloatView {

    /**
     * Zero means no room. onRecvMsg drops any message whose room id differs from this value, and
     * showRoomDialog and showRoomCalling build their tags from it.
     */
    var roomId = 0
    var hostId = 0
    /**
     * Compares against the stored hostId, so the answer changes to false for a real uid once close
     * resets hostId to 0.
     */
    fun isHost(): Boolean {
        Logger.e("hostId:$hostId\nApp.instance.uid:${App.instance.uid}")
        return App.instance.uid == hostId
    }
    private var _isShowing = false
    val isShowing: Boolean
        get() {
            // True when this object's own float reported show, or when EasyFloat's untagged
            // appFloatIsShow() says a float is visible.
            return _isShowing || EasyFloat.appFloatIsShow()
        }
    /**
     * Renames the JVM method so this function does not clash with the property getter, which also
     * compiles to isShowing().
     */
    @JvmName("isShowingFn") fun isShowing() = isShowing
    /**
     * Looks up "room_<roomId>", which matches the tag showRoomFloat builds with its default tag.
     */
    fun getView(roomId: Int): View? = EasyFloat.getAppFloatView("room_$roomId")

    /**
     * A single timestamp shared by every room bubble, used to debounce taps across all of them.
     */
    private var lastClickTime: Long = 0
    /**
     * Does something only when overlay permission is missing. In that case it shows a prompt whose
     * confirm button opens the bubble. With permission granted, nothing is shown.
     */
    fun checkAuth(activity: BaseActivity, roomId: Int = 0, hostId: Int = 0) {
        // A finishing or destroyed activity cannot host the dialog window, so the method stops
        // early.
        if (activity.isFinishing || activity.isDestroyed) return
        if (!PermissionUtils.checkPermission(activity)) {
            try {
                ImageTextDialog(activity).builder
                    .setImageResId(R.mipmap.img_mic_interactive)
                    .setContent("您当前未开启悬浮窗权限，\n请开启获取更佳体验")
                    .setCenterLayout("确定") {
                        showRoomFloat(activity, roomId, hostId)
                    }.show()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Stores the ids before building the float so that isHost, onRecvMsg and close see the new
     * room. ALL_TIME keeps the bubble up outside the app, and the filter hides it while
     * VoiceRoomActivity is on screen. After a drag, the bubble snaps to the nearer side edge.
     */
    fun showRoomFloat(activity: BaseActivity, roomId: Int, hostId: Int = 0, tag: String = "room", host: ChatRoomHostData? = null) {
        this.roomId = roomId
        this.hostId = hostId
        EasyFloat.with(activity)
            .setLayout(R.layout.v_float_room)
            .setShowPattern(ShowPattern.ALL_TIME)
            .setGravity(Gravity.END or Gravity.CENTER_VERTICAL, 0, 300)
            .setSidePattern(SidePattern.RESULT_HORIZONTAL)
            .setTag("${tag}_$roomId")
            .setDragEnable(true)
            .setAnimator(DefaultAnimator())
            .setAppFloatAnimator(AppFloatDefaultAnimator())
            .setFilter(VoiceRoomActivity::class.java)
            .registerCallback {
                createResult { isCreated, msg, view ->
                    Logger.e("showRoomFloat createResult:$isCreated,$msg")
                    // Taps on the created view rejoin the room and then reopen VoiceRoomActivity.
                    view?.onClick {
                        // ignore repeated clicks within 3 seconds
                        if (System.currentTimeMillis() - lastClickTime < 3000) {
                            Logger.e("float click: < 3000L")
                            return@onClick
                        }
                        lastClickTime = System.currentTimeMillis()
                        Logger.e("float click: room:${VoiceRoomActivity.room?.roomId}")
                        // Joins with the captured parameter roomId. The activity is then started
                        // with the id and name read from VoiceRoomActivity.room, not from that
                        // parameter.
                        ChatRoomController.joinChatRoom(roomId, MainActivity.instance) { isJoin, msg, data ->
                            if (isJoin) {
                                MainActivity.instance?.startActivity<VoiceRoomActivity>(ArgumentUtil.ID to VoiceRoomActivity.room!!.roomId, ArgumentUtil.TITLE to VoiceRoomActivity.room!!.roomName)
                            }
                        }
                    }
                }
                show {
                    // These callbacks keep _isShowing in step with the bubble's visibility, which
                    // the isShowing property reads.
                    _isShowing = true
                    Logger.e("showRoomFloat show: $roomId,$tag")
                }
                hide {
                    _isShowing = false
                    Logger.e("showRoomFloat hide: $roomId,$tag")
                }
                dismiss {
                    _isShowing = false
                    Logger.e("showRoomFloat dismiss: $roomId,$tag")
                }
            }
            .show()
    }

    /**
     * The tag uses the singleton roomId, not a parameter. callback is only ever invoked with true,
     * from the right button. The left button and the close icon just dismiss the dialog.
     */
    fun showRoomDialog(activity: Activity, resId: Int, content: String, tag: String = "room_dialog", callback: (Boolean) -> Unit = {}) {
        EasyFloat.with(activity)
            .setLayout(R.layout.v_float_image_text)
            .setShowPattern(ShowPattern.ALL_TIME)
            .setGravity(Gravity.CENTER, 0, -200)
            .setTag("${tag}_$roomId")
            .setDragEnable(false)
            .setAnimator(DefaultAnimator())
            .setAppFloatAnimator(AppFloatDefaultAnimator())
            .registerCallback {
                createResult { isCreated, msg, view ->
                    Logger.e("showRoomDialog createResult:$isCreated,$msg")
                    // If view is null, every lookup is null and no content or click handler is
                    // bound.
                    val ivPhoto = view?.find<ImageView>(R.id.iv_photo)
                    val ivClose = view?.find<ImageView>(R.id.iv_close)
                    val tvContent = view?.find<TextView>(R.id.tv_content)
                    val tvLeft = view?.find<TextView>(R.id.tv_left)
                    val tvRight = view?.find<TextView>(R.id.tv_right)
                    ivPhoto?.setImageResource(resId)
                    tvContent?.text = content
                    tvLeft?.visibility = View.VISIBLE
                    tvRight?.visibility = View.VISIBLE
                    tvLeft?.onClick {
                        // This goes through close, so besides dismissing "room_dialog_<roomId>" it
                        // also finishes VoiceRoomActivity.instance.
                        close(roomId, "room_dialog")
                    }
                    ivClose?.onClick {
                        close(roomId, "room_dialog")
                    }
                    tvRight?.onClick {
                        close(roomId, "room_dialog")
                        callback(true)
                    }
                }
                show {
                    Logger.e("showRoomDialog show: $roomId,$tag")
                }
                dismiss {
                    Logger.e("showRoomDialog dismiss: $roomId,$tag")
                }
            }
            .show()
    }


    /**
     * Only shows the calling layout, tagged "room_call_<roomId>", with logging callbacks and no
     * click handling.
     */
    fun showRoomCalling(activity: Activity, tag: String = "room_call") {
        EasyFloat.with(activity)
            .setLayout(R.layout.v_float_calling)
            .setShowPattern(ShowPattern.ALL_TIME)
            .setGravity(Gravity.CENTER, 0, -200)
            .setTag("${tag}_$roomId")
            .setDragEnable(false)
            .setAnimator(DefaultAnimator())
            .setAppFloatAnimator(AppFloatDefaultAnimator())
            .registerCallback {
                createResult { isCreated, msg, view ->
                    Logger.e("showRoomCalling createResult:$isCreated,$msg")
                }
                show {
                    Logger.e("showRoomCalling show: $roomId,$tag")
                }
                dismiss {
                    Logger.e("showRoomCalling dismiss: $roomId,$tag")
                }
            }
            .show()
    }

    /**
     * Example: close(12) dismisses "room_12". With the "room" tag it then zeroes the stored ids
     * and dismisses "room_dialog_12". Every call, whatever the tag, ends by finishing
     * VoiceRoomActivity.instance.
     */
    fun close(roomId: Int = 0, tag: String = "room") {
        try {
            Logger.e("close float: $tag"+"_$roomId")
            EasyFloat.dismissAppFloat("$tag"+"_$roomId")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            // Inside this block, $roomId still means the parameter, so the dialog key keeps the
            // old id even after the field is zeroed.
            if (tag == "room") {
                RoomFloatView.roomId = 0
                hostId = 0
                EasyFloat.dismissAppFloat("room_dialog"+"_$roomId")
            }
        } catch (_: Exception) {
        }
        try {
            VoiceRoomActivity.instance?.finish()
        } catch (_: Exception) {
        }
    }


    /**
     * Returns false for another room, for a manager message without a type, or for an action aimed
     * at another user. Otherwise it returns true, including for message types neither branch
     * matches.
     */
    fun onRecvMsg(msg: MessageLocalData): Boolean {
        Logger.e("RoomFloatView onRecvMsg:${msg.type}")
        if (msg._roomId() != roomId) return false
        val room = VoiceRoomActivity.room
        Logger.e("room:${room}\nisHost:${isHost()}")
        val uid = msg._data()?.uid
        val sex = msg._data()?.sex
        val nick = msg._data()?.nick
        val head = msg._data()?.head
        when (msg.type) {
            MessageType.TYPE_REQ_MIC_108 -> { // 麦位相关
                val fuid = msg._fromUid()

                // The wording depends on who sent the message: the host sending means an
                // invitation, anyone else means a request. The name shown is the sender's nick
                // when the current user is host, and the host's nickname otherwise.
                val isHostInvite = fuid == room?.host?.hid

                val inviteText = isHostInvite then "邀请您" ?: "请求"
                val nameText = isHost() then nick ?: room?.host?.nickName
                val title = "$nameText${inviteText}上麦\n进行互动~"
                // Passed with isRequest false and upIsVip false, so the host check in showUpMic
                // never blocks this prompt.
                showUpMic(false, title, uid, sex, false, nick, head)
            }
            MessageType.TYPE_ROOM_MANAGER_107 -> { // 房间管理
                val type = msg._data()?.type ?: return false
                // Room close is handled before the uid check, so it reaches every member, not just
                // the targeted user.
                if (type == MessageType.TYPE_ROOM_CLOSE_7) {
                    VoiceController.exitChannel()
                    close(roomId)
                    TipsToast.show("房间已关闭")
                    return true
                }
                // Every other action applies only when the message targets the current user.
                if (uid != App.instance.uid) {
                    Logger.e("uid($uid) != App.instance.uid(${App.instance.uid})\nreturn")
                    return false
                }
                // 对自己操作
                when (type) {
                    MessageType.TYPE_ROOM_CLOSE_7 -> {
                        VoiceController.exitChannel()
                        close(roomId)
                        _show("房间已关闭")
                    }
                    MessageType.TYPE_ROOM_USER_MIC_UP_1 -> {
                        // Mic up and mic open enable audio. Mic down, mic close and gag disable
                        // it. Kick leaves the channel and closes the floats.
                        VoiceController.enableAudio(true)
                        _show("上麦成功\n麦克风已开启")
                    }
                    MessageType.TYPE_ROOM_USER_MIC_DOWN_2 -> {
                        VoiceController.enableAudio(false)
                        _show("您已被下麦")
                    }
                    MessageType.TYPE_ROOM_USER_MIC_OPEN_3 -> {
                        VoiceController.enableAudio(true)
                        _show("闭麦已恢复")
                    }
                    MessageType.TYPE_ROOM_USER_MIC_CLOSE_4 -> {
                        VoiceController.enableAudio(false)
                        _show("您已被闭麦")
                    }
                    MessageType.TYPE_ROOM_USER_GAG_ON_8-> {
                        VoiceController.enableAudio(false)
                        _show("您已被禁言")
                    }
                    MessageType.TYPE_ROOM_USER_KICK_5 -> {
                        VoiceController.exitChannel()
                        close(roomId)
                        _show("您已被请出房间")
                    }
                    else -> TipsToast.show("type:${type}\n待实现")
                }
            }
        }
        return true
    }

    fun showUpMic(
            isRequest: Boolean = false,
            content: String,
            upUserId: Int?,
            upUserSex: Int?,
            upIsVip: Boolean,
            upNick: String?,
            upHearUrl:String? = null
    ) {
        Logger.e("showUpMic:\nupUserId:$upUserId upSex:$upUserSex upIsVip:$upIsVip upNick:$upNick upHearUrl:$upHearUrl")
        // A null or zero user id means there is no one to put on the mic, so the method returns
        // without showing anything.
        if (upUserId == null || upUserId == 0) return
        // Without host data the room cannot be managed, so the user leaves the voice channel.
        // close() with the default room tag also clears the stored room and host ids.
        if (VoiceRoomActivity.room?.host == null) {
            TipsToast.showTipsWarning("未获取到房主信息，请退出重试")
            VoiceController.exitChannel()
            close(roomId)
            return
        }
        // The host gets no prompt for requests.
        if (isRequest && isHost()) return
        // Removes any earlier prompt so only one is shown. Because this goes through close, it
        // also finishes VoiceRoomActivity.instance.
        close(roomId, "room_dialog")
        // Without a foreground activity the prompt is skipped.
        showRoomDialog(HMActivityManager.currentActivity ?: return, R.mipmap.img_mic_interactive, content) {
            if (it) {
                // Confirming sends a mic-up management message for the user, through the stored
                // hostId.
                val msg = MessageHelper.createRoomManager(roomId, upUserId, upUserSex, upNick, upHearUrl, MessageType.TYPE_ROOM_USER_MIC_UP_1, roomId)
                RoomController.doRoomManage(hostId, upIsVip, msg)
            }
        }
    }

    private fun _show(content: String) {
        // Toasts are suppressed while ChatRoomController reports no joined room (id zero or
        // below).
        if (ChatRoomController.joinedChatRoomId <= 0) return
        TipsToast.show(content)
    }

}
