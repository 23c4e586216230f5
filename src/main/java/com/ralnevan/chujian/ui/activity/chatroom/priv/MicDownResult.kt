/*
 * Only after a successful send, tells the host to update its on-mic list with a mic-down for this
 * user, passing uid and sex.
 */
package com.ralnevan.chujian.ui.activity.chatroom.priv

import com.ralnevan.chujian.config.MessageType

/** 下麦发送结果 */
internal class MicDownResult constructor(private val owner: MicDownListener) : (Boolean) -> Unit {
    override fun invoke(result: Boolean) {
        if (result) {
            owner.host.updateOnMicList(MessageType.TYPE_ROOM_USER_MIC_DOWN_2, owner.user._uid, owner.user.sex)
        }
    }
}
