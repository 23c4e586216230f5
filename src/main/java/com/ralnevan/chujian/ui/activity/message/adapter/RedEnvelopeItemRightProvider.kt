/*
 * Right-bubble red envelope row: supplies the right layout, the view type and the right-side
 * opened and unopened backgrounds used by RedEnvelopeItemProvider.
 */
package com.ralnevan.chujian.ui.activity.message.adapter

import com.ralnevan.chujian.R
import com.ralnevan.chujian.config.MessageStyle

/**
 * 红包，右方气泡
 */
class RedEnvelopeItemRightProvider : RedEnvelopeItemProvider() {
    override val itemViewType: Int = MessageStyle.TYPE_RIGHT_RED_ENVELOPE

    override val layoutId: Int = R.layout.item_chat_right_red_envelope

    /**
     * Used once updateTime is non-empty.
     */
    override fun getBgOpenedResId() : Int {
        return  R.mipmap.bg_chat_right_orange_light
    }

    override fun getBgUnOpenedResId() : Int {
        return R.mipmap.bg_red_envelope_right
    }

}
