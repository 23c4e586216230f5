/*
 * Shows the room list for outer's activity, only on success; failure is ignored.
 */
package com.ralnevan.chujian.ui.activity.chatroom

internal class ShowRoomListCallback1(private val outer: ShowRoomListGo) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        if (success) {
            ChatRoomListActivity.showRoomList(outer.activity)
        }
    }
}
