package com.ralnevan.chujian.ui.activity.chatroom.priv

import com.ralnevan.chujian.config.MessageType
import com.ralnevan.chujian.http.UserInfo

/** Updates the mic list once a user has been taken off the mic. */
class OnlineUserMicDownResult(private val outer: OnlineUserActionHandler, private val user: UserInfo) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        if (success) outer.outer.activity.updateOnMicList(MessageType.TYPE_ROOM_USER_MIC_DOWN_2, user._uid, user.sex)
    }
}
