/*
 * Sets the owner's user banned_time to 0 only when doBanned reports success; a failure leaves it
 * unchanged.
 */
package com.ralnevan.chujian.ui.activity.chatroom.priv

internal class GagOffResult constructor(private val owner: GagOffListener) : (Boolean) -> Unit {
    override fun invoke(result: Boolean) {
        if (result) {
            // 解除了禁言
            owner.user.banned_time = 0
        }
    }
}
