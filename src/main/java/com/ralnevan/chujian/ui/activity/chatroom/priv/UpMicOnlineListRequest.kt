package com.ralnevan.chujian.ui.activity.chatroom.priv

/** The user going on the mic, for UpMicOnlineListUpdate. */
class UpMicOnlineListRequest(
        val owner: VoiceRoomActivity,
        val upUserId: Int?,
        val upUserSex: Int?,
        val upNick: String?,
        val upHearUrl: String?,
        val upIsVip: Boolean
)
