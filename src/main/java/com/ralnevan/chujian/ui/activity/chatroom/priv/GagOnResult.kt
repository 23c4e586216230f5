/*
 * When doBanned succeeds, sets the owner's user banned_time to AppCode.default_gag_time; a failure
 * leaves it unchanged.
 */
package com.ralnevan.chujian.ui.activity.chatroom.priv

import com.ralnevan.chujian.app.AppCode

/** 禁言结果 */
internal class GagOnResult constructor(private val owner: GagOnListener) : (Boolean) -> Unit {
    override fun invoke(result: Boolean) {
        if (result) {
            // 默认禁言时长
            owner.user.banned_time = AppCode.default_gag_time
        }
    }
}
