/*
 * Copies banned_time from non-null returned room data into the activity, then rechecks the ban;
 * the success flag is never read.
 */
package com.ralnevan.chujian.ui.activity.chatroom.priv

import com.ralnevan.chujian.http.ChatRoomData

class OnlineUserUpMicCallback(val outer: OnlineUserMicActionHandler) :(Boolean, ChatRoomData?) -> Unit{

    override fun invoke(success: Boolean, data: ChatRoomData?) {
        if(data!=null){
            outer.outer.activity.banned_time=data.banned_time
            outer.outer.activity.checkBanned()
        }
    }
}
