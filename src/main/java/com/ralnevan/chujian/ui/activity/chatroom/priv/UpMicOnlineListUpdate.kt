/*
 * After a confirmed mic-up, makes sure the user held by the UpMicOnlineListRequest is in the
 * room's online list. Only when that user is missing does it add an on-mic entry and rebuild the
 * owner's mic and user layouts.
 */
package com.ralnevan.chujian.ui.activity.chatroom.priv

import com.hm.library.expansion.then
import com.ralnevan.chujian.http.UserInfo

/**
 * Adds the user who went on the mic to the room's online list if missing.
 **/
class UpMicOnlineListUpdate(private val owner: UpMicOnlineListRequest) : Function1<Boolean?, Unit> {
    override fun invoke(s: Boolean?) {
        if (s!!) {
            val room = VoiceRoomActivity.room
            val online = room?.online ?: ArrayList()
            var hit = false
            // A null upUserId never matches, so that user is always added with userId 0.
            for (info in online) {
                val uid = info._uid
                if (owner.upUserId != null && uid == owner.upUserId) {
                    hit = true
                }
            }
            if (!hit) {
                val info = UserInfo()
                info.userId = owner.upUserId ?: 0
                // A missing sex defaults to 2, and the vip flag maps true to 1 and false to 0.
                info.sex = (owner.upUserSex == null).then(2) ?: owner.upUserSex!!
                info.nickName = owner.upNick
                info.headUrl = owner.upHearUrl
                info.onMic = 1
                info._vip = owner.upIsVip.then(1) ?: 0
                online.add(info)
                owner.owner.initOnMicLayout()
                owner.owner.initUserLayout()
            }
        }
    }

}
