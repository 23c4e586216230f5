/*
 * Builds MessageLocalData chat messages (room mic requests, room management, text, location, red
 * envelopes, gifts, expressions and call signalling) and saves call messages, and opens the call
 * screen for a 1v1 call. Most factories start from createBaseInfo, which fills sender, recipient,
 * a time-based id, a seconds timestamp and the logged-in user's nick and head. They then set the
 * message type and type-specific fields on _data(), returning null when input is rejected or no
 * user is logged in. Call messages take their uids and names from a CallInfoData and swap
 * direction depending on which side sends them. saveCall clones a message, serializes its data to
 * data_json, persists it through MessageDao and records the call in ChatLocalData.
 */
package com.ralnevan.chujian.ui.helper

import android.text.TextUtils
import com.orhanobut.logger.Logger
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.config.MessageType
import com.ralnevan.chujian.db.dao.MessageDao
import com.ralnevan.chujian.db.model.ChatLocalData
import com.ralnevan.chujian.db.model.ContentLocalData
import com.ralnevan.chujian.db.model.MessageLocalData
import com.ralnevan.chujian.ui.activity.message.ChatActivity
import com.ralnevan.chujian.ui.bean.CallInfoData
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object MessageHelper {

    /**
     * Message ids are the current time as 17 digits running from year down to milliseconds, so
     * equal-length ids compare in creation order; createConfirmInfo and createBaseInfo both use
     * it.
     */
    val formatter = SimpleDateFormat("yyyyMMddHHmmssSSS")

    /**
     * Values accepted as callMode; send1v1MediaMessage defaults to call_Mode_Video (2).
     */
    val call_Mode_Voice = 1
    val call_Mode_Video = 2
    val call_Mode_Voice_Multi = 3
    val call_Mode_Video_Multi = 4

    /** Title (message type) of a 1v1 call invitation. */
    val call_Mode_Title = MessageType.TYPE_CALL_START_300

    /**
     * After call_callout accepted a 1v1 call: opens the call screen as caller (callid = ssid); the
     * call screen sends the call messages itself. title and content name the invitation in the log.
     */
    fun send1v1MediaMessage(activity: android.app.Activity?, toUid: Int, ssid: String, title: Int, content: String, headUrl: String?,
                            nickname: String?, callid: String = ssid, callMode: Int = call_Mode_Video, videoPrice: Int = 0) {
        // Without a logged-in user nothing is built or opened; with a null activity the call is
        // still built and logged, but no screen starts.
        val me = App.getInstance().userInfo ?: return
        val call = CallInfoData(callid, true, callMode, me.uid, arrayOf(toUid))
        call.setCallFrom(me.uid, me.nickName, me.headUrl)
        call.setCallTo(toUid, nickname, headUrl, videoPrice)
        Logger.d("send1v1MediaMessage $title $content -> $toUid ssid:$ssid")
        activity?.let { org.jetbrains.anko.internals.AnkoInternals.internalStartActivity(it,
            com.ralnevan.chujian.ui.activity.video.VideoCallActivity::class.java, arrayOf(com.hm.library.util.ArgumentUtil.OBJ to call)) }
    }

    /**
     * 消息被确认收到
     */
    fun createConfirmInfo(to: String, code: Int, msgType: Int, msgId: String):
            MessageLocalData {
        // There is no logged-in-user check here, so this factory does not return null; the content
        // carries code, msgtype and msgid instead of profile data.
        return MessageLocalData().apply {
            type = MessageType.TYPE_CONFIRM_100
            id = formatter.format(Date())
            ts = System.currentTimeMillis() / 1000
            from = App.getInstance().userInfo?.uid.toString()
            this.to = to
            setData(ContentLocalData().apply {
                this.code = code
                this.msgtype = msgType
                this.msgid = msgId
            })
        }
    }

    /**
     * Uses the logged-in user's uid as sender; the user check is repeated by the two-argument
     * overload.
     */
    private fun createBaseInfo(toUserId: Int): MessageLocalData? {
        App.getInstance().userInfo ?: return null
        val userInfo = App.getInstance().userInfo!!
        return createBaseInfo(userInfo.uid, toUserId)
    }

    /**
     * fromUserId may be someone other than the logged-in user (ring and answer replies), yet nick
     * and head are the logged-in user's; callers that need other names overwrite them after this
     * returns.
     */
    private fun createBaseInfo(fromUserId: Int, toUserId: Int): MessageLocalData? {
        App.getInstance().userInfo ?: return null
        val userInfo = App.getInstance().userInfo!!
        return MessageLocalData().apply {
            from = fromUserId.toString()
            to = toUserId.toString()
            id = formatter.format(Date())
            ts = System.currentTimeMillis() / 1000
            // The content block is attached as the message's data, so later _data() calls by the
            // factories fill this same object.
            ContentLocalData().apply {
                nick = userInfo.nickName
                head = userInfo.headUrl
                setData(this)
            }
        }
    }

    /**
     * 房间申请连麦
     */
    fun createRoomReqMic(toUserId: Int, upUid: Int, upSex: Int?, upNick: String?, upHead: String?, roomid: Int? = null):
            MessageLocalData? {
        // A recipient id of zero or below is rejected before any message is built.
        if (toUserId <= 0) return null
        val content = createBaseInfo(toUserId) ?: return null
        content.type = MessageType.TYPE_REQ_MIC_108
        content._data().uid = upUid
        content._data().sex = upSex
        // nick and head are overwritten with the applicant's, so the content describes the user
        // asking for the mic rather than the sender.
        content._data().nick = upNick
        content._data().head = upHead
        content._data().roomId = roomid
        return content
    }

    /**
     * 房间管理
     */
    fun createRoomManager(toUserId: Int, uid: Int, uSex: Int?, uNick: String?, uHead: String?, type: Int, roomid: Int? = null):
            MessageLocalData? {
        if (toUserId <= 0) return null
        val content = createBaseInfo(toUserId) ?: return null
        content.type = MessageType.TYPE_ROOM_MANAGER_107
        content._data().uid = uid
        content._data().sex = uSex
        content._data().nick = uNick
        content._data().head = uHead
        // The content's type holds the management action, separate from the message type 107 set
        // above.
        content._data().type = type
        content._data().roomId = roomid
        return content
    }

    /**
     * 文字
     */
    fun createTextInfo(toUserId: Int, content: String, roomid: Int? = null):
            MessageLocalData? {
        // Null or empty text yields no message.
        if (TextUtils.isEmpty(content)) return null
        val messageLocalData = createBaseInfo(toUserId) ?: return null
        messageLocalData.type = MessageType.TYPE_TEXT_201
        messageLocalData._data().content = content
        messageLocalData._data().roomId = roomid
        return messageLocalData
    }

    /**
     * 位置
     */
    fun createLocationInfo(toUserId: Int, lng: Double, lat: Double, addr: String, roomid: Int? = null):
            MessageLocalData? {
        // A coordinate of exactly 0.0 on either axis counts as no location.
        if (lng == 0.0 || lat == 0.0) return null
        val messageLocalData = createBaseInfo(toUserId) ?: return null
        messageLocalData.type = MessageType.TYPE_LOCATION_204
        // Locale.US keeps '.' as the decimal separator whatever the device locale; for example
        // 116.4 becomes "116.400000".
        messageLocalData._data().lng = String.format(Locale.US, "%.6f", lng)
        messageLocalData._data().lat = String.format(Locale.US, "%.6f", lat)
        messageLocalData._data().addr = addr
        messageLocalData._data().roomId = roomid
        return messageLocalData
    }

    /**
     * 红包
     */
    fun createRedEnvelopeInfo(toUserId: Int, cost: Int, text: String, num: Int? = null, roomid: Int? = null):
            MessageLocalData? {
        // Only a zero cost is rejected; num is optional and left null when not given.
        if (cost == 0) return null
        val messageLocalData = createBaseInfo(toUserId) ?: return null
        messageLocalData.type = MessageType.TYPE_RED_ENVELOPE_205
        messageLocalData._data().cost = cost
        messageLocalData._data().text = text
        messageLocalData._data().num = num
        messageLocalData._data().roomId = roomid
        return messageLocalData
    }

    /**
     * 礼物
     */
    fun createGiftInfo(toUserId: Int, giftId: Int, giftName: String, cost: Int, roomid: Int? = null):
            MessageLocalData? {
        if (giftId == 0) return null
        val messageLocalData = createBaseInfo(toUserId) ?: return null
        messageLocalData.type = MessageType.TYPE_GIFT_203
        messageLocalData._data().giftid = giftId
        messageLocalData._data().giftname = giftName
        messageLocalData._data().cost = cost
        messageLocalData._data().roomId = roomid
        return messageLocalData
    }

    /**
     * 表情
     */
    fun createExpressionInfo(toUserId: Int, emId: Int, roomid: Int? = null): MessageLocalData? {
        if (emId == 0) return null
        val messageLocalData = createBaseInfo(toUserId) ?: return null
        messageLocalData.type = MessageType.TYPE_EXPRESSION_202
        messageLocalData._data().emid = emId
        messageLocalData._data().roomId = roomid
        return messageLocalData
    }

    /**
     * 通话基本信息
     */
    fun createCallInfo(fromUserId: Int, toUserId: Int, ssid: String, type: Int, initer: Int?, callee: Array<Int?>?): MessageLocalData? {
        Logger.e("initer:$initer\ncallee:[${callee?.joinToString(",")}]")
        // Unlike the other factories, the sender is passed in, because ring, answer and end
        // messages go from callee back to caller.
        val messageLocalData = createBaseInfo(fromUserId, toUserId) ?: return null
        messageLocalData.type = type
        messageLocalData._data().ssid = ssid
        messageLocalData._data().initer = initer
        messageLocalData._data().callee = callee
        return messageLocalData
    }

    /**
     * 发起通话消息
     */
    fun createCallStartInfo(call: CallInfoData): MessageLocalData? {
        // Sent by the caller: from_uid to to_uid, with nick/head naming the caller and
        // chat_nick/chat_head naming the callee.
        val messageLocalData = createCallInfo(
            call.from_uid, call.to_uid, call.ssid,
            MessageType.TYPE_CALL_START_300, call.initer, call.callee
        ) ?: return null
        messageLocalData._data().type = call.type
        messageLocalData._data().nick = call.from_name
        messageLocalData._data().head = call.from_head
        messageLocalData._data().chat_nick = call.to_name
        messageLocalData._data().chat_head = call.to_head
        return messageLocalData
    }

    /**
     * 通话响铃消息
     */
    fun createCallRingInfo(call: CallInfoData): MessageLocalData? {
        // Mirror of the start message: the callee (to_uid) sends to the caller, so nick/head
        // become the callee's and chat_nick/chat_head the caller's.
        val messageLocalData = createCallInfo(
            call.to_uid, call.from_uid, call.ssid,
            MessageType.TYPE_CALL_RINGING_301, call.initer, call.callee
        ) ?: return null
        messageLocalData._data().type = call.type
        messageLocalData._data().nick = call.to_name
        messageLocalData._data().head = call.to_head
        messageLocalData._data().chat_nick = call.from_name
        messageLocalData._data().chat_head = call.from_head
        return messageLocalData
    }

    /**
     * 通话应答消息
     */
    fun createCallAnswerInfo(call: CallInfoData): MessageLocalData? {
        // Same direction as ringing, but only the callee's own nick and head are set.
        val messageLocalData = createCallInfo(
            call.to_uid, call.from_uid, call.ssid,
            MessageType.TYPE_CALL_ANSWER_302, call.initer, call.callee
        ) ?: return null
        messageLocalData._data().type = call.type
        messageLocalData._data().nick = call.to_name
        messageLocalData._data().head = call.to_head
        return messageLocalData
    }

    /**
     * 通话结束消息
     */
    fun createCallEndInfo(fromUserId: Int, toUserId: Int, ssid: String, type: Int = 2, why: Int = 2, initer: Int?, callee: Array<Int?>?): MessageLocalData? {
        // Nick and head are not overwritten, so they stay the logged-in user's from createBaseInfo
        // whatever fromUserId is.
        val messageLocalData = createCallInfo(
            fromUserId, toUserId, ssid,
            MessageType.TYPE_CALL_END_303, initer, callee
        ) ?: return null
        messageLocalData._data().type = type
        messageLocalData._data().why = why
        // With the default why of 2 the hint reads as rejected.
        messageLocalData._data().hint = whyHint(why)
        return messageLocalData
    }

    /**
     * Maps the end reason to display text: 1 cancelled, 2 rejected, 3 call timed out, 4 other side
     * busy; any other value gives the generic call-ended text.
     */
    fun whyHint(why: Int): String {
        return when (why) {
            1 -> {
                "已取消"
            }
            2 -> {
                "已拒绝"
            }
            3 -> {
                "呼叫超时"
            }
            4 -> {
                "对方忙线中"
            }
            else -> {
                "通话结束"
            }
        }
    }

    /**
     * 保存通话消息
     */
    fun saveCall(msg: MessageLocalData?, call: CallInfoData? = null): Boolean {
        if (msg == null) return false
        // The flag is raised before the save, so it is set even when createOrUpdate reports
        // failure.
        ChatActivity.needRefresh = true
        // Working on a clone leaves the caller's msg unchanged by the chat_time and data_json
        // edits below.
        val messageLocalData = MessageLocalData.clone(msg)
        messageLocalData._data()?.chat_time = call?.chat_time
        // Serialization must follow the chat_time assignment, otherwise the stored JSON would miss
        // it.
        messageLocalData.data_json = messageLocalData.dataToJson()

        val result = MessageDao.getInstance().createOrUpdate(messageLocalData)
        if (result && call != null) {
            // The log entry is written only when the save succeeded and a call was given; ts comes
            // from createBaseInfo and is asserted non-null.
            ChatLocalData.log(call, messageLocalData._data()._content(), messageLocalData.ts!!)
        }
        return result
    }
}
