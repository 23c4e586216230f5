/*
 * Draws a centred row of rounded dots, one per page of a ViewPager, and highlights the dot for the
 * pager's current item. setViewPager fixes the dot count, reads the current page and registers
 * this view as a page-change listener; from then on onPageSelected moves the highlight. In style 1
 * all dots are the same size, and in any other style the current dot is three dots wide.
 */
package com.hm.library.ui.resource.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.viewpager.widget.ViewPager

/**
 * Page dots under a ViewPager. Style 1: round dots; other styles: the selected dot is drawn as a
 * bar. With skipLast, the pager's last page (a blank end page) gets no dot.
 */
class PageIndicator @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr), ViewPager.OnPageChangeListener {
    private var style = 1
    private var selectedColor = Color.WHITE
    private var unSelectedColor = Color.GRAY
    private var count = 0
    private var current = 0
    private val density = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()

    fun setSelectedStyle(style: Int) {
        this.style = style
        invalidate()
    }

    fun setColor(selected: Int, unSelected: Int) {
        selectedColor = selected
        unSelectedColor = unSelected
        invalidate()
    }

    fun setViewPager(viewPager: ViewPager, skipLast: Boolean) {
        val total = viewPager.adapter?.count ?: 0
        // For example, 5 pages with skipLast give 4 dots, and 0 pages stay at 0.
        count = if (skipLast) maxOf(0, total - 1) else total
        // With skipLast, on the last page current equals count, so no dot is highlighted.
        current = viewPager.currentItem
        viewPager.addOnPageChangeListener(this)
        invalidate()
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
    override fun onPageScrollStateChanged(state: Int) {}
    override fun onPageSelected(position: Int) {
        current = position
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The height is 20dp unless the parent fixes it.
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), resolveSize((20 * density).toInt(), heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        // Draws nothing when there are no pages or no pager has been set.
        if (count <= 0) return
        val dot = 6 * density
        val gap = 8 * density
        val bar = if (style == 1) dot else dot * 3
        // For example, 4 dots at density 2 in style 2: dot 12, gap 16, bar 36, total 3 × 28 + 36 =
        // 120.
        val total = (count - 1) * (dot + gap) + bar
        var x = (width - total) / 2
        val top = (height - dot) / 2
        for (i in 0 until count) {
            val w = if (i == current) bar else dot
            paint.color = if (i == current) selectedColor else unSelectedColor
            rect.set(x, top, x + w, top + dot)
            // A corner radius of half the dot height makes round dots and round-ended bars.
            canvas.drawRoundRect(rect, dot / 2, dot / 2, paint)
            x += w + gap
        }
    }
}
