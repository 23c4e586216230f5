package com.ralnevan.chujian.ui.activity.chatroom.priv

/** Ignores the result of a request made from the online-user list; the room message updates the view. */
internal object OnlineUserNoopCallback : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {}
}
