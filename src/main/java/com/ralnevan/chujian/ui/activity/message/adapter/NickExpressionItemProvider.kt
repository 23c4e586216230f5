/*
 * Shows a sender nickname followed by an expression image loaded from a local PNG file. It extends
 * BaseItemProvider directly, so none of BaseChatItemProvider's binding runs.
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
import com.ralnevan.chujian.db.model.ContentLocalData
import com.ralnevan.chujian.db.model.MessageLocalData
import com.ralnevan.chujian.ui.helper.UIHelper

/**
 * 昵称 + 表情
 */
class NickExpressionItemProvider : BaseItemProvider<MessageLocalData>() {
    override val itemViewType: Int = MessageStyle.TYPE_NICK_EXPRESSION

    override val layoutId: Int = R.layout.item_chat_nick_expression

    override fun convert(holder: BaseViewHolder, item: MessageLocalData) {
        // A message without decoded content is skipped entirely, leaving the recycled views
        // unchanged.
        val data: ContentLocalData = item._data() ?: return
        // The full-width colon separates the nickname from the image.
        holder.setText(R.id.chat_item_tv_nick, data.nick + "：")
        val ivExpression = holder.getView<ImageView>(R.id.chat_item_iv_content)
        try {
            // The expression path is turned into a file URI and decoded at 102dp square. Load
            // failures show img_default, and exceptions while building the request are swallowed.
            Glide.with(context)
                .load("file://" + ResourceController.getExpressionPng(data.emid))
                .placeholder(R.mipmap.img_default)
                .error(R.mipmap.img_default)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .override(UIHelper.value_dp_102, UIHelper.value_dp_102)
                .into(ivExpression)
        } catch (e: Exception) {
        }
    }
}
