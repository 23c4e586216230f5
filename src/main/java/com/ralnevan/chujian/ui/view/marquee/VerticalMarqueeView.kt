package com.ralnevan.chujian.ui.view.marquee

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import android.widget.ViewFlipper

/**
 * Notice box that shows its items one after another, each for [interval] ms, and tells the
 * listener when the last one has been shown.
 */
class VerticalMarqueeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewFlipper(context, attrs) {

    interface MarqueeListener {
        fun onEnd()
    }

    private var mListener: MarqueeListener? = null
    val listener: MarqueeListener? get() = mListener

    fun setListener(listener: MarqueeListener?) {
        mListener = listener
    }

    var interval = 3000L

    private val next = Runnable { showNextItem() }

    /** Shows one text. */
    fun startWithText(text: CharSequence?) {
        updateList(listOf(text ?: ""))
    }

    /** Shows the items in turn, from the first. */
    fun updateList(list: List<CharSequence>) {
        removeCallbacks(next)
        removeAllViews()
        list.forEach { addView(TextView(context).apply { text = it }) }
        if (childCount == 0) return
        displayedChild = 0
        postDelayed(next, interval)
    }

    private fun showNextItem() {
        if (displayedChild < childCount - 1) {
            showNext()
            postDelayed(next, interval)
        } else {
            mListener?.onEnd()
        }
    }

    override fun stopFlipping() {
        removeCallbacks(next)
        super.stopFlipping()
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(next)
        super.onDetachedFromWindow()
    }
}
