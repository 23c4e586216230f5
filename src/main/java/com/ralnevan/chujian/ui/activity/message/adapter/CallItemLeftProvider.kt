package com.ralnevan.chujian.ui.activity.message.adapter

import android.graphics.Color
import android.widget.ImageView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralnevan.chujian.R
import com.ralnevan.chujian.config.MessageStyle
import com.ralnevan.chujian.db.model.MessageLocalData

/**
 * Renders a left-side call record by running CallItemProvider's binding and then tinting the call
 * icon.
 */
class CallItemLeftProvider : CallItemProvider() {

    /**
     * Pairs this layout with the left-side call view type in the multi-type chat adapter.
     */
    override val itemViewType = MessageStyle.TYPE_LEFT_CALL
    override val layoutId = R.layout.item_chat_left_call

    override fun convert(holder: BaseViewHolder, item: MessageLocalData) {
        super.convert(holder, item)
        holder.getView<ImageView>(R.id.iv_icon).setColorFilter(Color.parseColor("#6FBAFF"))
    }

}
