/*
 * Action-sheet handler that mutes or unmutes a user's mic, choosing the message type from onMic,
 * writing it into the shared message data and sending that data with RoomController.doRoomManage.
 */
package com.ralnevan.chujian.ui.activity.chatroom.priv

import com.hm.library.expansion.then
import com.hm.library.ui.resource.view.ActionSheetDialog
import com.ralnevan.chujian.config.MessageType
import com.ralnevan.chujian.controller.RoomController
import com.ralnevan.chujian.db.model.MessageLocalData
import com.ralnevan.chujian.http.UserInfo

/** 选择，禁麦/开麦 */
internal class MicToggleListener constructor(
        val host: VoiceRoomActivity,
        private val onMic: Boolean,
        private val info: MessageLocalData,
        private val isVip: Boolean,
        val user: UserInfo
) : ActionSheetDialog.OnSheetItemClickListener {
    override fun onClick(which: Int) {
        // onMic true gives TYPE_ROOM_USER_MIC_CLOSE_4 and false gives TYPE_ROOM_USER_MIC_OPEN_3;
        // the same value is also handed to MicToggleResult, so the list update matches what was
        // sent.
        val type = onMic.then(MessageType.TYPE_ROOM_USER_MIC_CLOSE_4) ?: MessageType.TYPE_ROOM_USER_MIC_OPEN_3
        info._data().type = type
        RoomController.doRoomManage(
                host.hostId, isVip, info,
                MicToggleResult(this, type)
        )
    }
}
