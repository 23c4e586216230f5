/*
 * Routes a room action picked for an online user, chosen by its integer message type, to
 * outer.activity or to RoomController, taking room and host ids from outer.activity; a type
 * outside the five handled codes does nothing. Kick and mic-down build a room-manager message,
 * retag its type and send it through doRoomManage with a result object holding this handler and
 * the user, while ban, room close and mic-up each call a single method directly.
 */
package com.ralnevan.chujian.ui.activity.chatroom.priv

import com.hm.library.expansion.then
import com.ralnevan.chujian.config.MessageType
import com.ralnevan.chujian.controller.RoomController
import com.ralnevan.chujian.http.UserInfo
import com.ralnevan.chujian.ui.helper.MessageHelper

class OnlineUserActionHandler(val outer: ShowOnlineUserListGo):(UserInfo, Int) -> Unit {

    override fun invoke(user: UserInfo, type: Int) {
        if(type==MessageType.TYPE_ROOM_USER_GAG_ON_8){//关小黑屋
            // The mode argument is then's result for a positive banned_time, or 1 whenever then
            // returns null.
            outer.activity.doBanned(outer.activity.chatRoomId, user._uid, (user.banned_time > 0).then(2)?:1,2 ,OnBanResult)
        }else if(type==MessageType.TYPE_ROOM_USER_KICK_5){//踢下麦
            val messageData=MessageHelper.createRoomManager(outer.activity.chatRoomId, user._uid, user.sex, user._nickName, user.headUrl, 0, outer.activity.chatRoomId)
            messageData?._data()?.type=MessageType.TYPE_ROOM_USER_KICK_5
            if (messageData != null) RoomController.doRoomManage(outer.activity.hostId, user._isVip==1, messageData,OnlineUserKickResult(this,user))
        }else if(type==MessageType.TYPE_ROOM_CLOSE_7){//关闭直播间
            outer.activity.doCloseRoom()
        }else if(type==MessageType.TYPE_ROOM_USER_MIC_UP_1){//抱上麦
            RoomController.doUpMic(outer.activity,outer.activity.chatRoomId, user._uid, user.sex,user._nickName,user.headUrl, user._isVip==1,user._uid,
                    OnlineUserUpMicResult(this))
        }else if (type == MessageType.TYPE_ROOM_USER_MIC_DOWN_2) {//抱下麦
            val messageData=MessageHelper.createRoomManager(outer.activity.chatRoomId, user._uid, user.sex, user._nickName, user.headUrl, 0, outer.activity.chatRoomId)
            if (messageData != null) {
                messageData._data()!!.type=MessageType.TYPE_ROOM_USER_MIC_DOWN_2
                RoomController.doRoomManage(outer.activity.hostId, user._isVip==1, messageData,OnlineUserMicDownResult(this,user))
            }
        }
    }
}
