/*
 * Binds expression messages after running the base chat binding, loading the expression image from
 * a local file path into iv_default. Subclasses supply only the view type and layout.
 */
package com.ralnevan.chujian.ui.activity.message.adapter

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralnevan.chujian.R
import com.ralnevan.chujian.controller.ResourceController
import com.ralnevan.chujian.db.model.MessageLocalData
import com.ralnevan.chujian.ui.helper.UIHelper

abstract class ExpressionItemProvider : BaseChatItemProvider() {

    override fun convert(holder: BaseViewHolder, item: MessageLocalData) {
        // The base binding runs first; the image below is chosen from data?.emid, a
        // BaseChatItemProvider member, not from item directly.
        super.convert(holder, item)

        val imageView = holder.getView<ImageView>(R.id.iv_default)
        // img_default shows while loading and on error, the image is sized to 102dp square, and
        // any exception while building the request is swallowed, leaving the view unchanged.
        try {
            //表情
            Glide.with(context)
                .load("file://${ResourceController.getExpressionPng(data?.emid)}")
                .placeholder(R.mipmap.img_default)
                .error(R.mipmap.img_default)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .override(UIHelper.value_dp_102, UIHelper.value_dp_102)
                .into(imageView)
        } catch (ex: java.lang.Exception) {

        }

    }
}
