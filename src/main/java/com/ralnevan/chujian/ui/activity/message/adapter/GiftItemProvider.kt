/*
 * Binds gift messages after the base chat binding, showing the gift name and, when a gift id
 * exists, the gift image.
 */
package com.ralnevan.chujian.ui.activity.message.adapter

import android.view.View
import android.widget.ImageView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralnevan.chujian.R
import com.ralnevan.chujian.db.model.MessageLocalData
import com.ralnevan.chujian.expansion.showGift

abstract class GiftItemProvider : BaseChatItemProvider() {

    override fun convert(holder: BaseViewHolder, item: MessageLocalData) {
        super.convert(holder, item)

        // Name and id come from data, the base-class member, not item.
        holder.setText(R.id.tv_gift, data?.giftname)

        val imageView = holder.getView<ImageView>(R.id.iv_gift)
        // Visibility is set in both branches because holders are recycled: a view hidden with GONE
        // for one message must be shown again for the next.
        if (data?.giftid != null) {
            imageView.visibility = View.VISIBLE
            imageView.showGift(data!!.giftid!!)
        } else {
            imageView.visibility = View.GONE
        }


    }
}
