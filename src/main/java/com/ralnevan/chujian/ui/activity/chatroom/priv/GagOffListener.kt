/*
 * Action-sheet handler for lifting a user's gag: a click calls the host's doBanned with codes 2
 * and 2, and GagOffResult clears banned_time on success.
 */
package com.ralnevan.chujian.ui.activity.chatroom.priv

import com.hm.library.ui.resource.view.ActionSheetDialog
import com.ralnevan.chujian.http.UserInfo

/** 选择，解除禁言 */
internal class GagOffListener constructor(
        private val host: VoiceRoomActivity,
        val user: UserInfo
) : ActionSheetDialog.OnSheetItemClickListener {

    override fun onClick(which: Int) {
        host.doBanned(host.chatRoomId, user._uid,
                2, 2,
                GagOffResult(this)
        )
    }
}
