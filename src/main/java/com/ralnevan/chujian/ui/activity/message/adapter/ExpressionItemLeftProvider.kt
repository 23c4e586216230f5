/*
 * Binds expression messages from other users with the left expression layout and inherited image
 * loading.
 */
package com.ralnevan.chujian.ui.activity.message.adapter

import com.ralnevan.chujian.R
import com.ralnevan.chujian.config.MessageStyle

class ExpressionItemLeftProvider : ExpressionItemProvider() {

    override val itemViewType: Int = MessageStyle.TYPE_LEFT_EXPRESSION

    override val layoutId: Int = R.layout.item_chat_left_expression

}
