/*
 * A result callback that ignores the outcome.
 */
package com.ralnevan.chujian.ui.activity.chatroom.priv

internal object DoSendDefaultCallback : ((Boolean) -> Unit) {
    override fun invoke(result: Boolean) {}
}
