package com.ralnevan.chujian.ui.activity.chatroom.priv

/** After a confirmed mic-up, adds the user to the room's online list if missing. */
internal class UpMicResult(private val outer: UpMicConfirm) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        UpMicOnlineListUpdate(UpMicOnlineListRequest(outer.host, outer.upUserId, outer.upUserSex, outer.upNick, outer.upHearUrl, outer.upIsVip)).invoke(success)
    }
}
