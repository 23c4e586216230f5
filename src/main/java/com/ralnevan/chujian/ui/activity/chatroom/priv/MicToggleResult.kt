/*
 * Keeps the type MicToggleListener sent and, on success only, passes that type with the user's uid
 * and sex to the host's updateOnMicList.
 */
package com.ralnevan.chujian.ui.activity.chatroom.priv

/** 禁麦/开麦发送结果 */
internal class MicToggleResult constructor(
        private val owner: MicToggleListener,
        private val type: Int
) : (Boolean) -> Unit {
    override fun invoke(result: Boolean) {
        if (result) {
            owner.host.updateOnMicList(type, owner.user._uid, owner.user.sex)
        }
    }
}
