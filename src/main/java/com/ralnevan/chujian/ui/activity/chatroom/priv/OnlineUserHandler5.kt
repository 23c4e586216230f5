/*
 * Turns a pick in the voice room's online-user list into a room request. owner supplies the
 * VoiceRoomActivity, and each action routes its result to its own callback.
 */
package com.ralnevan.chujian.ui.activity.chatroom.priv

import com.hm.library.expansion.then
import com.ralnevan.chujian.config.MessageType
import com.ralnevan.chujian.controller.RoomController
import com.ralnevan.chujian.http.UserInfo
import com.ralnevan.chujian.ui.helper.MessageHelper

/** Online-user action dispatch whose results go to the OnlineUser*Callback5 classes. */
class OnlineUserHandler5(val owner: OnlineUserListGo) : (UserInfo, Int) -> Unit {
    override fun invoke(user: UserInfo, type: Int) {
        val activity = owner.activity
        // Any type not listed here does nothing.
        when (type) {
            // then() gives 2 when the user already has banned_time above 0 and null otherwise, so
            // the elvis falls back to 1. For example, banned_time 300 sends 2 and banned_time 0
            // sends 1.
            MessageType.TYPE_ROOM_USER_GAG_ON_8 -> activity.doBanned(activity.chatRoomId, user._uid, (user.banned_time > 0).then(2) ?: 1, 2, OnlineUserNoopCallback)
            MessageType.TYPE_ROOM_CLOSE_7 -> activity.doCloseRoom()
            // The user's uid is passed twice, as the user going up and as the final id.
            MessageType.TYPE_ROOM_USER_MIC_UP_1 -> RoomController.doUpMic(activity, activity.chatRoomId, user._uid, user.sex, user._nickName, user.headUrl, user._isVip == 1, user._uid, OnlineUserBanCallback5(this))
            MessageType.TYPE_ROOM_USER_KICK_5, MessageType.TYPE_ROOM_USER_MIC_DOWN_2 -> {
                // When createRoomManager yields null, the method returns without sending a
                // request.
                val info = MessageHelper.createRoomManager(activity.chatRoomId, user._uid, user.sex, user._nickName, user.headUrl, type, activity.chatRoomId) ?: return
                RoomController.doRoomManage(activity.hostId, user._isVip == 1, info,
                        if (type == MessageType.TYPE_ROOM_USER_KICK_5) OnlineUserKickCallback5(this, user) else OnlineUserMicDownCallback5(this, user))
            }
        }
    }
}
