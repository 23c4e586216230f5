/*
 * Turns a user-list action, keyed by a MessageType code, into a call on the owning activity or
 * RoomController. Gag toggles a ban, kick and mic-down send a room-manager message, mic-up
 * requests a mic slot, and close shuts the room. Any other type is ignored.
 */
package com.ralnevan.chujian.ui.activity.chatroom.priv

import com.hm.library.expansion.then
import com.ralnevan.chujian.config.MessageType
import com.ralnevan.chujian.controller.RoomController
import com.ralnevan.chujian.http.UserInfo
import com.ralnevan.chujian.ui.helper.MessageHelper

class OnlineUserHandler3(val owner: OnlineUserListGo) : (UserInfo, Int) -> Unit {
    override fun invoke(user: UserInfo, type: Int) {
        if (type == MessageType.TYPE_ROOM_USER_GAG_ON_8) {
            // The third argument is 2 when banned_time is positive (for example 300) and falls
            // back to 1 otherwise; the result is discarded.
            owner.activity.doBanned(owner.activity.chatRoomId, user._uid, (user.banned_time > 0).then(2) ?: 1, 2, OnlineUserNoopCallback)
        } else if (type == MessageType.TYPE_ROOM_USER_KICK_5) {
            // If createRoomManager returns null, nothing is sent; otherwise also returns the
            // manager itself with its payload marked as a kick, and OnlineUserKickCallback3 gets
            // the outcome.
            MessageHelper.createRoomManager(owner.activity.chatRoomId, user._uid, user.sex, user._nickName, user.headUrl, 0, owner.activity.chatRoomId)
                ?.also { h -> h._data()?.also { it.type = MessageType.TYPE_ROOM_USER_KICK_5 } }
                ?.also { RoomController.doRoomManage(owner.activity.hostId, user._isVip == 1, it, OnlineUserKickCallback3(this, user)) }
        } else if (type == MessageType.TYPE_ROOM_CLOSE_7) {
            owner.activity.doCloseRoom()
        } else if (type == MessageType.TYPE_ROOM_USER_MIC_UP_1) {
            // The reply's banned_time is copied back before checkBanned; a null reply changes
            // nothing.
            RoomController.doUpMic(owner.activity, owner.activity.chatRoomId, user._uid, user.sex, user._nickName, user.headUrl, user._isVip == 1, user._uid) { _, data ->
                data?.also {
                    owner.activity.banned_time = it.banned_time
                    owner.activity.checkBanned()
                }
            }
        } else if (type == MessageType.TYPE_ROOM_USER_MIC_DOWN_2) {
            // Builds the message the same way as kick, but a successful mic-down refreshes the
            // on-mic list for this user.
            MessageHelper.createRoomManager(owner.activity.chatRoomId, user._uid, user.sex, user._nickName, user.headUrl, 0, owner.activity.chatRoomId)
                ?.also { h -> h._data().also { it.type = MessageType.TYPE_ROOM_USER_MIC_DOWN_2 } }
                ?.also { RoomController.doRoomManage(owner.activity.hostId, user._isVip == 1, it) { success -> if (success) owner.activity.updateOnMicList(MessageType.TYPE_ROOM_USER_MIC_DOWN_2, user._uid, user.sex) } }
        }
    }
}
