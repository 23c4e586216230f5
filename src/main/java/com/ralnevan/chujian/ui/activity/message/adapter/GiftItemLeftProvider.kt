/*
 * Binds gift messages from other users with the left gift layout; binding lives in
 * GiftItemProvider.
 */
package com.ralnevan.chujian.ui.activity.message.adapter

import com.ralnevan.chujian.R
import com.ralnevan.chujian.config.MessageStyle

class GiftItemLeftProvider : GiftItemProvider() {

    override val itemViewType: Int = MessageStyle.TYPE_LEFT_GIFT

    override val layoutId: Int = R.layout.item_chat_left_gift

}
