/*
 * Shows a loaded avatar URL with a sex-based default head, drawing only while the view's tag still
 * matches the tag captured at creation, so a view retagged since then stays unchanged.
 */
package com.ralnevan.chujian.ui.activity.chatroom

import com.hm.library.ui.resource.round.RoundImageView
import com.ralnevan.chujian.expansion.showHead
import com.ralnevan.chujian.http.UserInfo
import com.ralnevan.chujian.ui.helper.UIHelper

internal class UserHeadCallback(private val ivHead: RoundImageView, private val tag: String, private val userInfo:UserInfo) :
    (String?) -> Unit {
    override fun invoke(s: String?) {
        if (ivHead.tag == tag) ivHead.showHead(
            s,
            UIHelper.defaultHead( userInfo.sex)
        )
    }

}
