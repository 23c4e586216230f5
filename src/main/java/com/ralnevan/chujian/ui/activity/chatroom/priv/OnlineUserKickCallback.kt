package com.ralnevan.chujian.ui.activity.chatroom.priv

import com.ralnevan.chujian.config.MessageType
import com.ralnevan.chujian.http.UserInfo

/**
 * Updates the mic list once a user has been kicked from the room.
 */
internal class OnlineUserKickCallback(
    private val outer: OnlineUserAction3,
    private val user: UserInfo
) : Function1<Boolean, Unit> {

    /**
     * Only a successful kick updates the mic list; a false result leaves it unchanged.
     */
    override fun invoke(result: Boolean) {
        if (result) {
            outer.handler.activity.updateOnMicList(MessageType.TYPE_ROOM_USER_KICK_5, user._uid, user.sex)
        }
    }
}
