package com.ralnevan.chujian.ui.activity.message.adapter

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralnevan.chujian.R
import com.ralnevan.chujian.db.model.MessageLocalData

/**
 * Text bubble: the base binding plus the message text in tv_content.
 */
abstract class TextItemProvider : BaseChatItemProvider() {

    override fun convert(holder: BaseViewHolder, item: MessageLocalData) {
        super.convert(holder, item)
        holder.setText(R.id.tv_content, data?.content)
    }
}
