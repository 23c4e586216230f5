/*
 * Refreshes the activity's on-mic list for the user taken off the mic once the request succeeds; a
 * failed request changes nothing.
 */
package com.ralnevan.chujian.ui.activity.chatroom.priv

import com.ralnevan.chujian.config.MessageType
import com.ralnevan.chujian.http.UserInfo

class OnlineUserMicDownCallback(val outer: OnlineUserMicActionHandler, val user: UserInfo) :(Boolean) -> Unit{

    override fun invoke(success: Boolean) {
        if(success){
            outer.outer.activity.updateOnMicList(MessageType.TYPE_ROOM_USER_MIC_DOWN_2,user._uid,user.sex)
        }
    }
}
