/*
 * Binds location messages from other users with the left location layout; behavior comes from
 * LocationItemProvider.
 */
package com.ralnevan.chujian.ui.activity.message.adapter

import com.ralnevan.chujian.R
import com.ralnevan.chujian.config.MessageStyle

class LocationItemLeftProvider : LocationItemProvider() {

    override val itemViewType: Int = MessageStyle.TYPE_LEFT_LOCATION

    override val layoutId: Int = R.layout.item_chat_left_location

}
