/*
 * Right-bubble location row: registers the right location layout under its view type and inherits
 * all binding.
 */
package com.ralnevan.chujian.ui.activity.message.adapter

import com.ralnevan.chujian.R
import com.ralnevan.chujian.config.MessageStyle

/**
 * 位置 ，右方气泡
 */
class LocationItemRightProvider : LocationItemProvider() {
    override val itemViewType: Int = MessageStyle.TYPE_RIGHT_LOCATION

    override val layoutId: Int = R.layout.item_chat_right_location
}
