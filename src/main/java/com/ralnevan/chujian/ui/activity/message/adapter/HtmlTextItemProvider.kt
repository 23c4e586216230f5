/*
 * Renders a message as one HTML-formatted text row. The adapter uses it for notices, manager, text
 * and gift messages in the voice room.
 */
package com.ralnevan.chujian.ui.activity.message.adapter

import android.text.TextUtils
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.hm.library.expansion.then
import com.ralnevan.chujian.R
import com.ralnevan.chujian.config.MessageStyle
import com.ralnevan.chujian.db.model.MessageLocalData
import com.ralnevan.chujian.ui.helper.UIHelper

/**
 * Extends BaseItemProvider directly, so none of BaseChatItemProvider's binding runs for these
 * rows.
 */
class HtmlTextItemProvider : BaseItemProvider<MessageLocalData>() {

    override val itemViewType: Int = MessageStyle.TYPE_HTML_TEXT

    override val layoutId: Int = R.layout.item_chat_html_text

    override fun convert(holder: BaseViewHolder, item: MessageLocalData) {
        val spanned = UIHelper.parse2HtmlSpanned(item._data())
        // If the parsed result is empty or null, the raw content is shown instead; for example, an
        // empty parse with content "hi" displays "hi".
        holder.setText(R.id.tv_content, then(TextUtils.isEmpty(spanned), item._data()?.content) ?: spanned)
    }

}
