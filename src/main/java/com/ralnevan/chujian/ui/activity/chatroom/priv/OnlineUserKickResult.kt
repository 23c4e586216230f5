package com.ralnevan.chujian.ui.activity.chatroom.priv

import com.ralnevan.chujian.config.MessageType
import com.ralnevan.chujian.http.UserInfo

/** Updates the mic list once a user has been kicked. */
class OnlineUserKickResult(private val outer: OnlineUserActionHandler, private val user: UserInfo) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        if (success) outer.outer.activity.updateOnMicList(MessageType.TYPE_ROOM_USER_KICK_5, user._uid, user.sex)
    }
}
