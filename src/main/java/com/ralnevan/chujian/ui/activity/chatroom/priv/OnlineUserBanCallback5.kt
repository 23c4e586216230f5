/*
 * When a chat room result carries data, this copies its banned_time onto the owning activity and
 * re-runs the ban check.
 */
package com.ralnevan.chujian.ui.activity.chatroom.priv

import com.ralnevan.chujian.http.ChatRoomData

class OnlineUserBanCallback5(private val handler: OnlineUserHandler5) : (Boolean, ChatRoomData?) -> Unit {
    override fun invoke(success: Boolean, data: ChatRoomData?) {
        data?.also {
            handler.owner.activity.banned_time = it.banned_time
            handler.owner.activity.checkBanned()
        }
    }
}
