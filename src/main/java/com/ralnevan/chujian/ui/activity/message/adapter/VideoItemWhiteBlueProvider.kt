/*
 * White and blue video-invite row: reuses the base text binding on item_video_white_content and
 * tints the text blue.
 */
package com.ralnevan.chujian.ui.activity.message.adapter

import android.graphics.Color

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralnevan.chujian.R
import com.ralnevan.chujian.config.MessageStyle
import com.ralnevan.chujian.db.model.MessageLocalData

/**
 * 聊天 视频邀请-白色-蓝色
 */
class VideoItemWhiteBlueProvider : VideoItemProvider() {

    override val itemViewType: Int = MessageStyle.TYPE_WHITE_BLUE_VIDEO

    override val layoutId: Int = R.layout.item_video_white_content

    override fun convert(holder: BaseViewHolder, item: MessageLocalData) {
        super.convert(holder, item)
        // Must follow super.convert so the colour applies to the newly bound text.
        holder.setTextColor(com.hm.agora.video.R.id.tv_content, Color.parseColor("#71BEFF"))
    }
}
