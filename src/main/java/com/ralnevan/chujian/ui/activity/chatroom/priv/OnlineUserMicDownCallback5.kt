/*
 * After a mic-down request, a true result refreshes the activity's on-mic list with the mic-down
 * code for this user.
 */
package com.ralnevan.chujian.ui.activity.chatroom.priv

import com.ralnevan.chujian.config.MessageType
import com.ralnevan.chujian.http.UserInfo

class OnlineUserMicDownCallback5(private val handler: OnlineUserHandler5, private val user: UserInfo) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) { if (success) handler.owner.activity.updateOnMicList(MessageType.TYPE_ROOM_USER_MIC_DOWN_2, user._uid, user.sex) }
}
