/*
 * Left-bubble red envelope row: supplies the left layout, the view type and the two left-side
 * backgrounds that RedEnvelopeItemProvider chooses between.
 */
package com.ralnevan.chujian.ui.activity.message.adapter

import com.ralnevan.chujian.R
import com.ralnevan.chujian.config.MessageStyle

/**
 * 红包，左方气泡
 */
class RedEnvelopeItemLeftProvider : RedEnvelopeItemProvider() {
    override val itemViewType: Int = MessageStyle.TYPE_LEFT_RED_ENVELOPE

    override val layoutId: Int = R.layout.item_chat_left_red_envelope

    /**
     * Used once updateTime is non-empty.
     */
    override fun getBgOpenedResId(): Int {
        return R.mipmap.bg_chat_left_orange_light
    }
    override fun getBgUnOpenedResId(): Int {
        return R.mipmap.bg_red_envelope_left
    }
}
