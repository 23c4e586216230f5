/*
 * Maps a chosen action on an online user to a ban, kick, room close, pull onto the mic or pull off
 * it, taking room and host ids from outer.activity. Kick and mic-down send a retagged room-manager
 * message through RoomController.doRoomManage, and mic-up goes through RoomController.doUpMic.
 * Each passes a callback holding this handler, so a callback can reach the activity again via
 * outer.outer.activity. Unknown type codes are ignored.
 */
package com.ralnevan.chujian.ui.activity.chatroom.priv

import com.hm.library.expansion.then
import com.ralnevan.chujian.config.MessageType
import com.ralnevan.chujian.controller.RoomController
import com.ralnevan.chujian.http.UserInfo
import com.ralnevan.chujian.ui.helper.MessageHelper

class OnlineUserMicActionHandler(val outer: ShowOnlineUserListGo):(UserInfo, Int) -> Unit {

    override fun invoke(user: UserInfo, type: Int) {
        if(type==MessageType.TYPE_ROOM_USER_GAG_ON_8){//关小黑屋
            outer.activity.doBanned(outer.activity.chatRoomId, user._uid, (user.banned_time>0).then(2)?:1,2 ,OnBanResult)
        }else if(type==MessageType.TYPE_ROOM_USER_KICK_5){//踢下麦
            val messageData=MessageHelper.createRoomManager(outer.activity.chatRoomId, user._uid, user.sex, user._nickName, user.headUrl, 0, outer.activity.chatRoomId)
            messageData?._data()?.type= MessageType.TYPE_ROOM_USER_KICK_5
            if (messageData != null) RoomController.doRoomManage(outer.activity.hostId,user._isVip==1 ,messageData,OnlineUserKickCallback(this,user))
        }else if(type==MessageType.TYPE_ROOM_CLOSE_7){//关闭直播间
            outer.activity.doCloseRoom()
        }else if(type==MessageType.TYPE_ROOM_USER_MIC_UP_1){//抱上麦
            // The user's _uid is passed in two argument positions.
            RoomController.doUpMic(outer.activity,outer.activity.chatRoomId, user._uid, user.sex,user._nickName,user.headUrl, user._isVip==1,user._uid,
                    OnlineUserUpMicCallback(this))
        }else if (type == MessageType.TYPE_ROOM_USER_MIC_DOWN_2) {//抱下麦
            val messageData=MessageHelper.createRoomManager(outer.activity.chatRoomId, user._uid, user.sex, user._nickName, user.headUrl, 0, outer.activity.chatRoomId)
            if (messageData != null) {
                // The !! relies on createRoomManager giving message data whose _data() is non-null
                // whenever the message itself is non-null.
                messageData._data()!!.type= MessageType.TYPE_ROOM_USER_MIC_DOWN_2
                RoomController.doRoomManage(outer.activity.hostId, user._isVip==1, messageData,OnlineUserMicDownCallback(this,user))
            }
        }
    }
}
