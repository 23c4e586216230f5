/*
 * Handles the result of a public-room join request. On success it opens PublicRoomActivity with
 * the room id, name, host avatar URL and banned time. Otherwise it shows the message as a warning.
 */
package com.ralnevan.chujian.ui.activity.chatroom

import com.hm.library.base.BaseActivity
import com.hm.library.util.ArgumentUtil
import com.ralnevan.chujian.http.ChatRoomData
import com.ralnevan.chujian.ui.activity.chatroom.pub.PublicRoomActivity
import org.jetbrains.anko.startActivity

internal class JoinPublicRoomCallback(private val activity: BaseActivity) :
        (Boolean, String?, ChatRoomData?) -> Unit {
    override fun invoke(success: Boolean, msg: String?, data: ChatRoomData?) {
        // Success without data is handled like a failure, so msg is shown instead.
        if (success && data != null) {
            // The URL extra is null when the room has no host.
            activity.startActivity<PublicRoomActivity>(
                ArgumentUtil.ID to data.roomId,
                ArgumentUtil.TITLE to data.roomName,
                ArgumentUtil.URL to data.host?.headUrl,
                ArgumentUtil.OBJ to data.banned_time)
        } else {
            activity.showTipsWarning(msg)
        }
    }
}
