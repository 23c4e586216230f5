/*
 * Handles the result of joining a voice room. It dismisses the loading state, and on success joins
 * the voice channel. It then writes the host, user list and name it was built with onto the shared
 * VoiceRoomActivity.room before starting VoiceRoomActivity. On failure it shows the message as a
 * warning.
 */
package com.ralnevan.chujian.ui.activity.chatroom

import com.hm.library.base.BaseActivity
import com.hm.library.util.ArgumentUtil
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.controller.VoiceController
import com.ralnevan.chujian.http.ChatRoomData
import com.ralnevan.chujian.http.ChatRoomHostData
import com.ralnevan.chujian.http.UserInfo
import com.ralnevan.chujian.ui.activity.chatroom.priv.VoiceRoomActivity
import java.util.ArrayList
import org.jetbrains.anko.startActivity

internal class JoinRoomCallback(
        private val activity: BaseActivity,
        private val roomId: Int,
        private val host: ChatRoomHostData?,
        private val userList: ArrayList<UserInfo>?,
        private val roomName: String?)
    : (Boolean, String?, ChatRoomData?) -> Unit {

    override fun invoke(success: Boolean, msg: String?, data: ChatRoomData?) {
        // Cancelled before branching, so loading ends on both success and failure.
        activity.cancelLoading()

        if (success) {
            // The channel name comes from the room id: room 42 gives "room_42". The flag is true
            // only when data exists and its onMic is 1.
            VoiceController.joinChannel("room_$roomId", App.instance.uid, data != null && data.onMic == 1)
            // If room is null, host, user list and name are not set.
            VoiceRoomActivity.room?.host = host
            VoiceRoomActivity.room?.usrList = userList
            VoiceRoomActivity.room?.roomName = roomName
            activity.startActivity<VoiceRoomActivity>(ArgumentUtil.ID to roomId, ArgumentUtil.TITLE to roomName)

            // Only a ChatRoomListActivity caller is finished after the room opens.
            if (activity is ChatRoomListActivity) {
                activity.finish()
            }
        } else {
            activity.showTipsWarning(msg)
        }
    }
}
