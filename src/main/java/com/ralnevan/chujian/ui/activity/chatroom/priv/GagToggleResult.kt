/*
 * On success, sets the owner's user banned_time to 0 when isBanned was true, as GagOffResult does,
 * and otherwise to AppCode.default_gag_time, as GagOnResult does.
 */
package com.ralnevan.chujian.ui.activity.chatroom.priv

import com.hm.library.expansion.then
import com.ralnevan.chujian.app.AppCode

internal class GagToggleResult constructor(private val owner: GagToggleListener) : (Boolean) -> Unit {

    override fun invoke(result: Boolean) {
        if (result) {
            owner.user.banned_time = owner.isBanned.then(0) ?: AppCode.default_gag_time
        }
    }
}
