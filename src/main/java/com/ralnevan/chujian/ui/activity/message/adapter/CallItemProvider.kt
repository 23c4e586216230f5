package com.ralnevan.chujian.ui.activity.message.adapter

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralnevan.chujian.R
import com.ralnevan.chujian.db.model.MessageLocalData

/**
 * Call row: a voice or video icon and the call's outcome text.
 */
abstract class CallItemProvider : BaseChatItemProvider() {

    override fun convert(holder: BaseViewHolder, item: MessageLocalData) {
        super.convert(holder, item)
        // Type 1 is a voice call; any other type is video, as in ContentLocalData._content().
        holder.setImageResource(R.id.iv_icon, if (data?.type == 1) R.mipmap.img_call_voice else R.mipmap.icon_video)
        holder.setText(R.id.tv_content, data?._content())
    }
}
