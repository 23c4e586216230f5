/*
 * After a kick request, a true result refreshes the activity's on-mic list with the kick code and
 * this user's uid and sex.
 */
package com.ralnevan.chujian.ui.activity.chatroom.priv

import com.ralnevan.chujian.config.MessageType
import com.ralnevan.chujian.http.UserInfo

class OnlineUserKickCallback5(private val handler: OnlineUserHandler5, private val user: UserInfo) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) { if (success) handler.owner.activity.updateOnMicList(MessageType.TYPE_ROOM_USER_KICK_5, user._uid, user.sex) }
}
