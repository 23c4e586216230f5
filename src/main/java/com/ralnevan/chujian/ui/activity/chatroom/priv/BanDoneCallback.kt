package com.ralnevan.chujian.ui.activity.chatroom.priv

/**
 * Ignores the result of a ban request.
 **/
internal object BanDoneCallback : Function1<Boolean?, Unit> {
    /**
     * The outcome, including null, is dropped and nothing in the UI changes.
     */
    override fun invoke(success: Boolean?) {}
}
