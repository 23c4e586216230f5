/*
 * Binds the parts that every chat bubble shares: the sender's avatar and an optional time header.
 * Concrete providers call this convert and then bind their own content. data and showDateTime are
 * shared state on the provider and describe the item bound last. Both are reset on each call.
 */
package com.ralnevan.chujian.ui.activity.message.adapter

import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.hm.library.expansion.then
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.config.OSSConfig
import com.ralnevan.chujian.db.model.ContentLocalData
import com.ralnevan.chujian.db.model.MessageLocalData
import com.ralnevan.chujian.expansion.showHead
import com.ralnevan.chujian.ui.activity.message.ChatActivity
import com.ralnevan.chujian.ui.helper.MessageHelper
import com.ralnevan.chujian.ui.helper.UIHelper
import com.ralnevan.chujian.util.DateUtil
import kotlin.math.abs

abstract class BaseChatItemProvider: BaseItemProvider<MessageLocalData>() {

    var showDateTime = true
    var data: ContentLocalData? = null

    override fun convert(holder: BaseViewHolder, item: MessageLocalData) {
        // A message with no content is skipped entirely, and the recycled view keeps its old
        // binding.
        data = item._data() ?: return
        val isSelf = item._fromUid() == App.instance.userInfo?.uid
        val headView = holder.getView<ImageView>(R.id.chat_item_iv_head)
        // Own messages use the profile head URL and others use the head cached on the open
        // ChatActivity. If the chosen URL is empty, the head stored in the message content is
        // used.
        val headUrl = if (isSelf) {
            App.instance.myInfo?.headUrl
        } else {
            if (TextUtils.isEmpty(ChatActivity.instance?.chatHead)) "" else ChatActivity.instance?.chatHead
        }
        // The item is tagged on the view before the asynchronous load, so the callback can tell
        // whether the view has since been recycled for another message.
        headView.setTag(R.id.tag_view_bind_child, item)
        OSSConfig.headUrl(
            item._fromUid(),
            TextUtils.isEmpty(headUrl).then(data!!.head) ?: headUrl
            , UIHelper.value_head_list
        ) {
            if (headView.getTag(R.id.tag_view_bind_child) === item) headView.showHead(it, UIHelper.roundCorners_7)
        }
        showDateTime = true
        val adapterPosition = holder.adapterPosition
        // The first row always shows the time. Later rows compare with the previous item's ts:
        // 1200 after 900 differs by 300 and shows it, while 1000 after 900 hides it. A failed
        // lookup leaves it shown.
        if (adapterPosition > 0) {
            try {
                // Only show the date when more than 180 seconds passed since the previous message
                adapter?.getItem(adapterPosition - 1)?.ts?.let {
                    showDateTime = abs(item.ts - it) > 180
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        holder.getView<TextView>(R.id.chat_item_tv_date).apply {
            if (showDateTime) {
                this.text = DateUtil.timeShort(item.id, MessageHelper.formatter)
                visibility = View.VISIBLE
            } else visibility = View.GONE
        }
    }
}
