/*
 * One action-sheet handler for both gag and ungag: the isBanned flag, fixed at construction, picks
 * the first doBanned code (2 when banned, otherwise 1), and GagToggleResult reads the same flag to
 * update banned_time.
 */
package com.ralnevan.chujian.ui.activity.chatroom.priv

import com.hm.library.expansion.then
import com.hm.library.ui.resource.view.ActionSheetDialog
import com.ralnevan.chujian.http.UserInfo

/** 选择，禁言/解除禁言 */
internal class GagToggleListener constructor(
        private val host: VoiceRoomActivity,
        val user: UserInfo,
        val isBanned: Boolean
) : ActionSheetDialog.OnSheetItemClickListener {

    override fun onClick(which: Int) {
        host.doBanned(host.chatRoomId, user._uid,
                isBanned.then(2) ?: 1, 2,
                GagToggleResult(this)
        )
    }

}
