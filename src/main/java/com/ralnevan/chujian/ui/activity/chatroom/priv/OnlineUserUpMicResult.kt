package com.ralnevan.chujian.ui.activity.chatroom.priv

import com.ralnevan.chujian.http.ChatRoomData

/** Applies the ban time returned after an invitation to the mic. */
class OnlineUserUpMicResult(private val outer: OnlineUserActionHandler) : (Boolean, ChatRoomData?) -> Unit {
    override fun invoke(success: Boolean, data: ChatRoomData?) {
        if (data != null) {
            outer.outer.activity.banned_time = data.banned_time
            outer.outer.activity.checkBanned()
        }
    }
}
