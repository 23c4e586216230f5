package com.ralnevan.chujian.ui.activity.chatroom.priv

import com.ralnevan.chujian.http.ChatRoomData

/**
 * Applies the ban time returned after going on the mic.
 **/
class UpMicResultCallback(private val owner: VoiceRoomActivity) : Function2<Boolean?, ChatRoomData?, Unit> {
    override fun invoke(success: Boolean?, room: ChatRoomData?) {
        // The success flag is not checked. A non-null room alone updates the ban time and rechecks
        // the ban.
        if (room != null) {
            owner.banned_time = room.banned_time
            owner.checkBanned()
        }
    }

}
