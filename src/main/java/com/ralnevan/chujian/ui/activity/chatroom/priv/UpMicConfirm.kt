/*
 * Confirmation callback for putting a user on the mic: once confirmed, it builds a
 * TYPE_ROOM_USER_MIC_UP_1 room-manager message for the host's chat room and sends it with
 * RoomController.doRoomManage.
 */
package com.ralnevan.chujian.ui.activity.chatroom.priv

import com.ralnevan.chujian.config.MessageType
import com.ralnevan.chujian.controller.RoomController
import com.ralnevan.chujian.db.model.MessageLocalData
import com.ralnevan.chujian.ui.helper.MessageHelper

/** 确认上麦 */
internal class UpMicConfirm constructor(
        val host: VoiceRoomActivity,
        val upUserId: Int?,
        val upUserSex: Int?,
        val upNick: String?,
        val upHearUrl: String?,
        val upIsVip: Boolean
) : (Boolean) -> Unit {
    override fun invoke(result: Boolean) {
        if (!result) return

        // Ends without sending when upUserId is null or createRoomManager returns null; the chat
        // room id is passed as two separate arguments.
        val info: MessageLocalData = MessageHelper.createRoomManager(
                host.chatRoomId,
                upUserId ?: return, upUserSex, upNick, upHearUrl,
                MessageType.TYPE_ROOM_USER_MIC_UP_1,
                host.chatRoomId
        ) ?: return

        RoomController.doRoomManage(
                host.hostId, upIsVip, info,
                UpMicResult(this)
        )
    }
}
