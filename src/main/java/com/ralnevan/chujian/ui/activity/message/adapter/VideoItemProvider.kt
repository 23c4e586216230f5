/*
 * Base for the video-invite rows: writes the message content into tv_content. Each subclass
 * supplies layout, view type and text colour.
 */
package com.ralnevan.chujian.ui.activity.message.adapter

import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.hm.agora.video.R
import com.ralnevan.chujian.db.model.MessageLocalData

/**
 * 聊天 视频邀请
 */
abstract class VideoItemProvider : BaseItemProvider<MessageLocalData>() {
    override fun convert(holder: BaseViewHolder, item: MessageLocalData) {
        // A null _data() sets null text, clearing the recycled view.
        holder.setText(R.id.tv_content, item._data()?._content())
    }
}
