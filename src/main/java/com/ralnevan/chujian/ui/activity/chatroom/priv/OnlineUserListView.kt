package com.ralnevan.chujian.ui.activity.chatroom.priv

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.ralnevan.chujian.http.ChatRoomHostData
import com.ralnevan.chujian.http.UserInfo
import com.ralnevan.chujian.ui.view.dialog.RoomUserListDialog

/**
 * The voice room's online users, shown in a [RoomUserListDialog]: a tap on a user opens the
 * profile, and the host's management picks (invite to a seat or force down, gag or lift, kick)
 * run through [OnlineUserClickHandler], then call back with [option_manager].
 */
class OnlineUserListView(private val activity: VoiceRoomActivity) {

    companion object {
        const val option_manager = "管理"
        const val option_cancel = "取消"
    }

    private val dialog = RoomUserListDialog(activity)

    fun setData(host: ChatRoomHostData, list: JsonArray): OnlineUserListView {
        dialog.builder.setHostId(host.hid).setList(ArrayList(list.map { Gson().fromJson(it, UserInfo::class.java) }))
        return this
    }

    fun setCallback(callback: (String?, String, UserInfo) -> Unit): OnlineUserListView {
        dialog.builder.setCallback { user, type ->
            OnlineUserClickHandler(activity).invoke(user, type)
            callback(user._nickName, option_manager, user)
        }
        return this
    }

    fun show() {
        dialog.builder.show()
    }
}
