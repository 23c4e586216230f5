/*
 * Only after a successful send, tells the host to update its on-mic list for a kick of this user,
 * passing uid and sex.
 */
package com.ralnevan.chujian.ui.activity.chatroom.priv

import com.ralnevan.chujian.config.MessageType

/** 踢人发送结果 */
internal class KickResult constructor(private val owner: KickListener) : (Boolean) -> Unit {
    override fun invoke(result: Boolean) {
        if (result) {
            owner.host.updateOnMicList(MessageType.TYPE_ROOM_USER_KICK_5, owner.user._uid, owner.user.sex)
        }
    }
}
