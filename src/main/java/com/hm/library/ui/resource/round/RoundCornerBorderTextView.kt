/*
 * Gives a TextView a rounded background with an optional border, and separate pressed and normal
 * colours for both background and text. The setters only store values. updateUI builds a
 * StateListDrawable of two GradientDrawables, plus a matching ColorStateList for the text, so
 * nothing changes on screen until it is called.
 */
package com.hm.library.ui.resource.round

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView

/**
 * A TextView with rounded corners, a border and pressed colours; set the m* values, then updateUI().
 */
open class RoundCornerBorderTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    TextView(context, attrs, defStyleAttr) {
    private var mBackgroundColor = Color.TRANSPARENT
    private var mBackgroundColorPressed = Color.TRANSPARENT
    private var mBorderColor = Color.TRANSPARENT
    private var mBorderWidth = 0
    /**
     * The default radius is 4dp in pixels, e.g. 12px at density 3.
     */
    private var mBorderRadiusPx = (resources.displayMetrics.density * 4).toInt()
    /**
     * Both start from the text colour already set by XML or style.
     */
    private var mTextColor = currentTextColor
    private var mTextColorPressed = currentTextColor

    init {
        // Centres the text only when gravity is still the default top-start, so a gravity set in
        // XML is kept.
        if (gravity == Gravity.TOP or Gravity.START) gravity = Gravity.CENTER
    }

    fun setmBackgroundColor(color: Int) { mBackgroundColor = color }
    fun setmBackgroundColorPressed(color: Int) { mBackgroundColorPressed = color }
    /**
     * A border colour with no width gets a 1px stroke, so it becomes visible.
     */
    fun setmBorderColor(color: Int) { mBorderColor = color; if (mBorderWidth == 0) mBorderWidth = 1 }
    fun setmBorderWidth(width: Int) { mBorderWidth = width }
    fun setmBorderRadiusPx(radius: Int) { mBorderRadiusPx = radius }
    /**
     * Also overwrites the pressed colour, so call setmTextColorPressed after this to make the two
     * differ.
     */
    fun setmTextColor(color: Int) { mTextColor = color; mTextColorPressed = color }
    fun setmTextColorPressed(color: Int) { mTextColorPressed = color }

    private fun shape(color: Int) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = mBorderRadiusPx.toFloat()
        if (mBorderWidth > 0) setStroke(mBorderWidth, mBorderColor)
    }

    fun updateUI() {
        val bg = StateListDrawable()
        // The pressed entry must come first: StateListDrawable uses the first match, and the empty
        // state set matches every state.
        bg.addState(intArrayOf(android.R.attr.state_pressed), shape(mBackgroundColorPressed))
        bg.addState(intArrayOf(), shape(mBackgroundColor))
        background = bg
        setTextColor(ColorStateList(arrayOf(intArrayOf(android.R.attr.state_pressed), intArrayOf()), intArrayOf(mTextColorPressed, mTextColor)))
    }
}
