/*
 * Right-bubble text row: maps the right text view type to its layout, and all binding comes from
 * TextItemProvider.
 */
package com.ralnevan.chujian.ui.activity.message.adapter

import com.ralnevan.chujian.R
import com.ralnevan.chujian.config.MessageStyle

/**
 * 文字
 */
class TextItemRightProvider : TextItemProvider() {
    override val itemViewType: Int = MessageStyle.TYPE_RIGHT_TEXT

    override val layoutId: Int = R.layout.item_chat_right_text

    
}
