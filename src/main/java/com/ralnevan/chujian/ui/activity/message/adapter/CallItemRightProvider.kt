package com.ralnevan.chujian.ui.activity.message.adapter

import android.graphics.Color
import android.widget.ImageView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralnevan.chujian.R
import com.ralnevan.chujian.config.MessageStyle
import com.ralnevan.chujian.db.model.MessageLocalData

/**
 * The right-side counterpart of CallItemLeftProvider, with its own view type and layout and a
 * different icon tint.
 */
class CallItemRightProvider : CallItemProvider() {

    override val itemViewType = MessageStyle.TYPE_RIGHT_CALL
    override val layoutId = R.layout.item_chat_right_call

    /**
     * super.convert runs first, and only then is the icon color set on the bound view.
     */
    override fun convert(holder: BaseViewHolder, item: MessageLocalData) {
        super.convert(holder, item)
        holder.getView<ImageView>(R.id.iv_icon).setColorFilter(Color.parseColor("#FFFFFF"))
    }

}
