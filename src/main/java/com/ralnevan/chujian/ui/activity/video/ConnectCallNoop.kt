/*
 * Implements the connect-call callback shape and ignores both the online flag and the message.
 */
package com.ralnevan.chujian.ui.activity.video

internal object ConnectCallNoop : (Boolean, String?) -> Unit {
    override fun invoke(isOnline: Boolean, msg: String?) {
    }
}
