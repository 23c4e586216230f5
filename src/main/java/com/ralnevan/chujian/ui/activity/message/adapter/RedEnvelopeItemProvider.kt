/*
 * Binds a red envelope message by setting its text, an opened or unopened bubble background and a
 * tip label. Subclasses provide the layout, view type and both background resources.
 */
package com.ralnevan.chujian.ui.activity.message.adapter

import android.text.TextUtils

import androidx.annotation.DrawableRes
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.hm.agora.video.R
import com.hm.library.expansion.then
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.db.model.MessageLocalData
import com.ralnevan.chujian.http.RedEnvelopeData

/**
 * 红包
 */
abstract class RedEnvelopeItemProvider : BaseChatItemProvider() {

    /**
     * Background shown when updateTime is non-empty.
     */
    @DrawableRes
    abstract fun getBgOpenedResId(): Int

    @DrawableRes
    abstract fun getBgUnOpenedResId() : Int

    override fun convert(holder: BaseViewHolder, item: MessageLocalData) {
        super.convert(holder, item)
        holder.setText(R.id.tv_content, data?.text)
        // A non-empty updateTime selects the opened background. Otherwise ?: falls back to the
        // unopened one, including when data is null.
        holder.setBackgroundResource(
            com.ralnevan.chujian.R.id.chat_item_layout_content,
            (!TextUtils.isEmpty(data?.updateTime)).then(getBgOpenedResId()) ?: getBgUnOpenedResId()
        )
        // Messages with a positive room id always show the fixed app-name label. Others derive the
        // label from the envelope status via statusStr.
        if (item._roomId() > 0) {
            holder.setText(com.ralnevan.chujian.R.id.chat_item_tv_tip, App.app_name + "红包")
        } else {
            holder.setText(
                com.ralnevan.chujian.R.id.chat_item_tv_tip, RedEnvelopeData.statusStr(
                    data?.status, App.app_name + "红包", false
                )
            )
        }
    }
}
