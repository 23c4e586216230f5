/*
 * Draws a loaded avatar URL into the row's ImageView, using the default head for the host's sex
 * when the host is absent.
 */
package com.ralnevan.chujian.ui.activity.chatroom

import android.widget.ImageView
import com.hm.library.expansion.show
import com.ralnevan.chujian.http.ChatRoomData
import com.ralnevan.chujian.ui.helper.UIHelper

internal class ItemHeadCallback(private val ivHead: ImageView, private val item: ChatRoomData) :
    (String?) -> Unit {
    override fun invoke(s: String?) {
        ivHead.show(s, UIHelper.defaultHead(item.host?.sex))
    }

}
