package com.ralnevan.chujian.ui.view.marquee

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.widget.TextView

/**
 * One-line notice bar: shows one text at a time, and tells [listener] when the text has had its
 * time (its roll ended), so the owner can set the next one.
 */
class HorizontalMarqueeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TextView(context, attrs) {

    interface MarqueeListener {
        fun onEnd()
    }

    var listener: MarqueeListener? = null

    private val rollEnd = Runnable { listener?.onEnd() }

    init {
        setSingleLine()
        ellipsize = TextUtils.TruncateAt.MARQUEE
        marqueeRepeatLimit = 1
        isSelected = true
    }

    /** Shows [content] and starts its roll. */
    fun setContent(content: String?) {
        text = content
        continueRoll()
    }

    /** (Re)starts the roll of the current text; its end comes after a time that grows with its length. */
    fun continueRoll() {
        removeCallbacks(rollEnd)
        postDelayed(rollEnd, 3000L + 150L * (text?.length ?: 0))
    }

    fun stopRoll() {
        removeCallbacks(rollEnd)
    }

    override fun onDetachedFromWindow() {
        stopRoll()
        super.onDetachedFromWindow()
    }
}
