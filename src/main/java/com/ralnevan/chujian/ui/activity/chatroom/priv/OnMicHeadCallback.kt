/*
 * Receives a loaded head URL for one mic seat and draws it only if ivHead's tag still equals
 * index, so a view rebound to another seat keeps its picture.
 */
package com.ralnevan.chujian.ui.activity.chatroom.priv

import android.widget.ImageView
import android.widget.TextView
import com.hm.library.ui.resource.round.RoundImageView
import com.ralnevan.chujian.expansion.showHead
import com.ralnevan.chujian.http.UserInfo
import com.ralnevan.chujian.ui.helper.UIHelper

internal class OnMicHeadCallback(
    private val index: Int,
    private val userInfo: UserInfo?,
    private val voiceRoomActivity: VoiceRoomActivity,
    private val ivHead: RoundImageView,
    private val ivMic: ImageView?,
    private val ivSex: ImageView?,
    private val tvName: TextView?,
    private val user: UserInfo?
) : (String) -> Unit {

    override fun invoke(headUrl: String) {
        if (ivHead.tag == index) {
            // The fallback head depends on userInfo's sex, passed as null when userInfo is null.
            ivHead.showHead(headUrl, UIHelper.defaultHead(userInfo?.sex))
        }
    }
}
