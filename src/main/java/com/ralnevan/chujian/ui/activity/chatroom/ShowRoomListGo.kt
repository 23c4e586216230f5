package com.ralnevan.chujian.ui.activity.chatroom

import com.hm.library.base.BaseActivity

/** Holds the activity that opens the room list, for ShowRoomListCallback1/2. */
internal class ShowRoomListGo(val activity: BaseActivity)
