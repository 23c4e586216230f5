package com.ralnevan.chujian.ui.activity.chatroom.priv

/** Holds the voice room whose online-user list is shown, for the online-user action handlers. */
class ShowOnlineUserListGo(val activity: VoiceRoomActivity)
