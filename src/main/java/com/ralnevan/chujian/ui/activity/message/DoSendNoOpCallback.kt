/*
 * Accepts a Boolean result and ignores it.
 */
package com.ralnevan.chujian.ui.activity.message

internal object DoSendNoOpCallback : (Boolean) -> Unit {

    override fun invoke(new: Boolean) {
    }
}
