/*
 * Action-sheet handler for taking a user off the mic: it retypes the given message data as
 * mic-down and sends it with RoomController.doRoomManage, after which MicDownResult updates the
 * host's list.
 */
package com.ralnevan.chujian.ui.activity.chatroom.priv

import com.hm.library.ui.resource.view.ActionSheetDialog
import com.ralnevan.chujian.config.MessageType
import com.ralnevan.chujian.controller.RoomController
import com.ralnevan.chujian.db.model.MessageLocalData
import com.ralnevan.chujian.http.UserInfo

/** 选择，下麦 */
internal class MicDownListener constructor(
        val host: VoiceRoomActivity,
        private val info: MessageLocalData,
        private val isVip: Boolean,
        val user: UserInfo
) : ActionSheetDialog.OnSheetItemClickListener {
    override fun onClick(which: Int) {
        // The type is written before the call because doRoomManage receives this same object, and
        // the change stays in it afterwards.
        info._data().type = MessageType.TYPE_ROOM_USER_MIC_DOWN_2
        RoomController.doRoomManage(host.hostId, isVip, info, MicDownResult(this))
    }
}
