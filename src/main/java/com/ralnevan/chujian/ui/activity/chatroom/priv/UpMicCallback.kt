package com.ralnevan.chujian.ui.activity.chatroom.priv

import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.controller.RoomController

/**
 * Puts the current user on the mic once the request was confirmed.
 **/
class UpMicCallback(private val owner: VoiceRoomActivity, private val upUserId: Int?, private val upUserSex: Int?, private val upIsVip: Boolean) : Function1<Boolean?, Unit> {
    override fun invoke(s: Boolean?) {
        // Only a true result sends the request. The name and avatar always come from the current
        // app user, and the id and sex from the constructor.
        if (s!!) {
            RoomController.doUpMic(owner, owner.chatRoomId, upUserId, upUserSex, App.getInstance().uName, App.getInstance().uHead, upIsVip, owner.hostId, UpMicResultCallback(owner))
        }
    }

}
