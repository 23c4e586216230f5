/*
 * Binds the current user's expression messages with the right expression layout; all loading comes
 * from ExpressionItemProvider.
 */
package com.ralnevan.chujian.ui.activity.message.adapter

import com.ralnevan.chujian.R
import com.ralnevan.chujian.config.MessageStyle

class ExpressionItemRightProvider : ExpressionItemProvider() {

    override val itemViewType: Int = MessageStyle.TYPE_RIGHT_EXPRESSION

    override val layoutId: Int = R.layout.item_chat_right_expression

}
