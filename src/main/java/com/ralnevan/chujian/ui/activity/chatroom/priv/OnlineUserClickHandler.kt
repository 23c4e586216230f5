/*
 * Runs a management choice made on a user in the online user dialog, picked by a MessageType code.
 * Kick and mic-down build a room-manager message, set its type and send it through
 * RoomController.doRoomManage, then update the owner's on-mic list only on success. Gag goes to
 * the owner's ban routine, close shuts the room, and mic-up refreshes the owner's ban state from
 * the returned room. Any other code does nothing.
 */
package com.ralnevan.chujian.ui.activity.chatroom.priv

import com.hm.library.expansion.then
import com.ralnevan.chujian.config.MessageType
import com.ralnevan.chujian.controller.RoomController
import com.ralnevan.chujian.db.model.MessageLocalData
import com.ralnevan.chujian.http.UserInfo
import com.ralnevan.chujian.ui.helper.MessageHelper

/**
 * Runs the management action picked for a user in the online user list.
 **/
internal class OnlineUserClickHandler(private val owner:VoiceRoomActivity) : Function2<UserInfo, Int, Unit> {
    override fun invoke(user: UserInfo, i: Int) {
        if (i == MessageType.TYPE_ROOM_USER_GAG_ON_8) {
            // The then/elvis pair sends 2 when the user's banned_time is positive and 1 otherwise,
            // so banned_time 300 gives 2 and 0 gives 1; BanDoneCallback ignores the result.
            owner.doBanned(owner.chatRoomId, user._uid, (user.banned_time > 0).then(2) ?: 1, 2, BanDoneCallback)
        } else if (i == MessageType.TYPE_ROOM_USER_KICK_5) {
            val data: MessageLocalData? = MessageHelper.createRoomManager(owner.chatRoomId, user._uid, user.sex, user._nickName, user.headUrl, 0, owner.chatRoomId)
            // When createRoomManager returns null, nothing is sent and the list stays as it is.
            if (data != null) {
                data._data()?.type = MessageType.TYPE_ROOM_USER_KICK_5
                RoomController.doRoomManage(owner.hostId, user._isVip == 1, data) { s: Boolean ->
                    if (s) {
                        owner.updateOnMicList(MessageType.TYPE_ROOM_USER_KICK_5, user._uid, user.sex)
                    }
                }
            }
        } else if (i == MessageType.TYPE_ROOM_CLOSE_7) {
            owner.doCloseRoom()
        } else if (i == MessageType.TYPE_ROOM_USER_MIC_UP_1) {
            RoomController.doUpMic(owner, owner.chatRoomId, user._uid, user.sex, user._nickName, user.headUrl, user._isVip == 1, user._uid) { success, room ->
                if (room != null) {
                    owner.banned_time = room.banned_time
                    owner.checkBanned()
                }
            }
        } else if (i == MessageType.TYPE_ROOM_USER_MIC_DOWN_2) {
            val data: MessageLocalData? = MessageHelper.createRoomManager(owner.chatRoomId, user._uid, user.sex, user._nickName, user.headUrl, 0, owner.chatRoomId)
            if (data != null) {
                data._data()!!.type = MessageType.TYPE_ROOM_USER_MIC_DOWN_2
                RoomController.doRoomManage(owner.hostId, user._isVip == 1, data) { success: Boolean ->
                    if (success) {
                        owner.updateOnMicList(MessageType.TYPE_ROOM_USER_MIC_DOWN_2, user._uid, user.sex)
                    }
                }
            }
        }
    }
}
