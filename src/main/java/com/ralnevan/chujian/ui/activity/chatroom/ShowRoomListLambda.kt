/*
 * Room-exit callback that reopens the chat room list through ChatRoomListActivity.showRoomList
 * only when success is true.
 */
package com.ralnevan.chujian.ui.activity.chatroom

import com.hm.library.base.BaseActivity

internal class ShowRoomListLambda(private val activity: BaseActivity) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        if (success) {
            ChatRoomListActivity.showRoomList(activity)
        }
    }
}
