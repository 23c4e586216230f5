/*
 * Action-sheet handler for gagging a user: a click calls the host's doBanned with first code 1,
 * where GagOffListener passes 2, and GagOnResult records the gag.
 */
package com.ralnevan.chujian.ui.activity.chatroom.priv

import com.hm.library.ui.resource.view.ActionSheetDialog
import com.ralnevan.chujian.http.UserInfo

/** 选择，禁言 */
internal class GagOnListener constructor(
        private val host: VoiceRoomActivity,
        val user: UserInfo
) : ActionSheetDialog.OnSheetItemClickListener {
    override fun onClick(which: Int) {
        host.doBanned(host.chatRoomId, user._uid,
                1, 2,
                GagOnResult(this)
        )
    }
}
