/*
 * Shows an expression image in the video chat list, loaded from a local PNG for the message's
 * emid. It extends BaseItemProvider directly.
 */
package com.ralnevan.chujian.ui.activity.message.adapter

import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralnevan.chujian.R
import com.ralnevan.chujian.config.MessageStyle
import com.ralnevan.chujian.controller.ResourceController
import com.ralnevan.chujian.db.model.MessageLocalData
import com.ralnevan.chujian.ui.helper.UIHelper

/**
 * 表情
 */
class VideoItemExpressionProvider : BaseItemProvider<MessageLocalData>() {
    override val itemViewType: Int = MessageStyle.TYPE_EXPRESSION_VIDEO

    override val layoutId: Int = R.layout.item_video_expression

    override fun convert(holder: BaseViewHolder, item: MessageLocalData) {
        // Unlike the nickname variant, there is no early return. A null _data() passes a null emid
        // to getExpressionPng.
        val ivExpression = holder.getView<ImageView>(R.id.chat_item_iv_content)
        try {
            // The file URI is decoded at 102dp square. Load errors show img_default, and
            // request-building exceptions are swallowed.
            Glide.with(context)
                .load("file://" + ResourceController.getExpressionPng(item._data()?.emid))
                .placeholder(R.mipmap.img_default)
                .error(R.mipmap.img_default)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .override(UIHelper.value_dp_102, UIHelper.value_dp_102)
                .into(ivExpression)
        } catch (e: Exception) {
        }
    }
}
