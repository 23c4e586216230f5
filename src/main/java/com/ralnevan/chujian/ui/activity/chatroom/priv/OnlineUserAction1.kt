/*
 * Carries out the management action picked for one user in the online user list, using the room
 * state held by handler.activity. The type code picks the branch: ban, kick, close room, move onto
 * the mic or move off the mic. The kick and mic-down branches build a room manager message, set
 * its type and send it through RoomController.doRoomManage, and the local mic list changes only
 * when that call reports success. Mic-up goes through RoomController.doUpMic and copies the
 * returned ban time back into the activity. A type code that matches no branch does nothing.
 */
package com.ralnevan.chujian.ui.activity.chatroom.priv

import com.hm.library.expansion.then
import com.ralnevan.chujian.config.MessageType
import com.ralnevan.chujian.controller.RoomController
import com.ralnevan.chujian.http.UserInfo
import com.ralnevan.chujian.ui.helper.MessageHelper

/**
 * Handles a management action picked for a user in the online user list.
 */
internal class OnlineUserAction1(private val handler: ShowOnlineUserListHandler) : Function2<UserInfo, Int, Unit> {

    /**
     * The type values come from MessageType constants.
     */
    override fun invoke(user: UserInfo, type: Int) {
        when (type) {
            MessageType.TYPE_ROOM_USER_GAG_ON_8 -> {//禁言
                // The mode argument is 2 when the user already has a banned_time above zero and
                // otherwise falls back to 1 through the elvis; OnlineUserBanCallback receives the
                // outcome.
                handler.activity.doBanned(
                    handler.activity.chatRoomId,
                    user._uid,
                    (user.banned_time > 0).then(2) ?: 1,
                    2,
                    OnlineUserBanCallback
                )
            }
            MessageType.TYPE_ROOM_USER_KICK_5 -> {//踢出房间
                // The labeled run lets the elvis return leave only this branch when
                // createRoomManager yields null, so nothing is sent.
                run lambda@{
                    val message = MessageHelper.createRoomManager(
                        handler.activity.chatRoomId,
                        user._uid,
                        user.sex,
                        user._nickName,
                        user.headUrl,
                        0,
                        handler.activity.chatRoomId
                    ) ?: return@lambda
                    // If _data() is null, the type is not set, but the message is still sent.
                    message._data()?.type = MessageType.TYPE_ROOM_USER_KICK_5
                    RoomController.doRoomManage(
                        handler.activity.hostId, user._isVip == 1, message
                    ) { result ->
                        if (result) {
                            // This runs only after a true result, so a failed kick leaves the mic
                            // list as it was.
                            handler.activity.updateOnMicList(MessageType.TYPE_ROOM_USER_KICK_5, user._uid, user.sex)
                        }
                    }
                }
            }
            MessageType.TYPE_ROOM_CLOSE_7 -> {
                handler.activity.doCloseRoom()
            }
            MessageType.TYPE_ROOM_USER_MIC_UP_1 -> {//抱她上麦
                RoomController.doUpMic(
                    handler.activity,
                    handler.activity.chatRoomId,
                    user._uid,
                    user.sex,
                    user._nickName,
                    user.headUrl,
                    user._isVip == 1,
                    user._uid
                ) { result, data ->
                    if (data != null) {
                        // The result flag is ignored, and only non-null data updates banned_time
                        // before checkBanned runs again.
                        handler.activity.banned_time = data.banned_time
                        handler.activity.checkBanned()
                    }
                }
            }
            MessageType.TYPE_ROOM_USER_MIC_DOWN_2 -> {//抱下麦
                run onMicDown@{
                    val message = MessageHelper.createRoomManager(
                        handler.activity.chatRoomId,
                        user._uid,
                        user.sex,
                        user._nickName,
                        user.headUrl,
                        0,
                        handler.activity.chatRoomId
                    ) ?: return@onMicDown
                    // Here _data() is dereferenced without a safe call, unlike the kick branch.
                    message._data().type = MessageType.TYPE_ROOM_USER_MIC_DOWN_2
                    RoomController.doRoomManage(
                        handler.activity.hostId, user._isVip == 1, message
                    ) { result ->
                        if (result) {
                            handler.activity.updateOnMicList(MessageType.TYPE_ROOM_USER_MIC_DOWN_2, user._uid, user.sex)
                        }
                    }
                }
            }
        }
    }
}
