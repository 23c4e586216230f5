package com.hm.library.ui.resource.tabstrip

import android.content.Context
import android.util.AttributeSet

/**
 * The library name of the app's tab strip (com.ralnevan.chujian.ui.view.PagerSlidingTabStrip).
 */
class PagerSlidingTabStrip @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    com.ralnevan.chujian.ui.view.PagerSlidingTabStrip(context, attrs, defStyleAttr) {
    /** The library strip builds its tabs from the pager's page titles. */
    override fun setViewPager(viewPager: androidx.viewpager.widget.ViewPager) {
        if (getTabCount() == 0) viewPager.adapter?.let { a -> for (i in 0 until a.count) addTab(a.getPageTitle(i).toString()) }
        super.setViewPager(viewPager)
    }

    /** Selects tab [position] as a click on it would (the pager follows); without such a tab only the index is set. */
    fun setCurrentPosition(position: Int) {
        layout_content.getChildAt(position)?.performClick() ?: onSelected(position)
    }
}
