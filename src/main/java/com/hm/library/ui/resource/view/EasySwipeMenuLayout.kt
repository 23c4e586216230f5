/*
 * Lays out its first child at full width and its second child just beyond the right edge, and
 * shows the second child by scrolling the whole group left by that child's width. onMeasure sizes
 * the group from the first child. onLayout places both children and reapplies the scroll for the
 * stored state. handlerSwipeMenu changes the state and scrolls at once.
 */
package com.hm.library.ui.resource.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

/**
 * A row whose first child is the content and whose second child is a menu hidden to its right;
 * handlerSwipeMenu(RIGHTOPEN) slides the menu in, CLOSE slides it out.
 */
class EasySwipeMenuLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ViewGroup(context, attrs, defStyleAttr) {
    var state = State.CLOSE
        private set

    private val menu: View? get() = if (childCount > 1) getChildAt(1) else null

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val content = if (childCount > 0) getChildAt(0) else null
        var height = 0
        content?.let {
            measureChild(it, widthMeasureSpec, heightMeasureSpec)
            height = it.measuredHeight
        }
        // The menu keeps its natural width and, when the content has a height, takes exactly that
        // height, so the two line up.
        menu?.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
            MeasureSpec.makeMeasureSpec(height, if (height > 0) MeasureSpec.EXACTLY else MeasureSpec.UNSPECIFIED))
        setMeasuredDimension(resolveSize(content?.measuredWidth ?: 0, widthMeasureSpec),
            resolveSize(maxOf(height, menu?.measuredHeight ?: 0), heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val w = r - l
        if (childCount > 0) getChildAt(0).layout(0, 0, w, getChildAt(0).measuredHeight)
        menu?.let { it.layout(w, 0, w + it.measuredWidth, it.measuredHeight) }
        // Reapplied on every layout, so an open menu stays open after a size change.
        scrollTo(if (state == State.RIGHTOPEN) menu?.measuredWidth ?: 0 else 0, 0)
    }

    fun handlerSwipeMenu(result: State) {
        // Any value other than RIGHTOPEN closes the menu.
        state = if (result == State.RIGHTOPEN) State.RIGHTOPEN else State.CLOSE
        scrollTo(if (state == State.RIGHTOPEN) menu?.measuredWidth ?: 0 else 0, 0)
    }
}
