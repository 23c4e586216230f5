/*
 * Builds a vertical layout with a content frame above a 56dp row of tabs, and switches which
 * fragment is visible when a tab is chosen. The chained setters only store titles, icons,
 * fragments, listeners and the FragmentManager. build() creates one tab view per entry, adds every
 * fragment to the frame hidden, and selects tab 0. Clicks go through onTabClick, which lets
 * OnTabClickListener veto a switch. selectTab then recolours the tabs, shows the fragment with the
 * same index and reports the change. currentPosition is shared by these steps and is -1 while no
 * tab is selected.
 */
package com.hm.library.ui.resource.easynavigation.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/**
 * Bottom tabs over a content area: each tab shows its fragment (the others are hidden).
 * Configure with the chained setters, then build().
 */
class EasyNavigationBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    LinearLayout(context, attrs, defStyleAttr) {

    interface OnTabLoadListener {
        fun onTabLoadCompleteEvent()
    }

    interface OnCenterTabSelectListener {
        fun onCenterTabSelectEvent(view: View?): Boolean
    }

    interface OnTabClickListener {
        /** true: the tab is not switched */
        fun onTabSelectEvent(view: View?, position: Int): Boolean
        /**
         * Called instead of onTabSelectEvent when the tab that is already current is clicked; its
         * result is not used.
         */
        fun onTabReSelectEvent(view: View?, position: Int): Boolean
    }

    interface OnTabChangedListener {
        fun onTabChanged(index: Int)
    }

    /**
     * The tab count is the larger of titles and normalIcons, so a tab missing from either array
     * gets no text or no icon.
     */
    private var titles: Array<String> = arrayOf()
    private var normalIcons = IntArray(0)
    private var selectIcons = IntArray(0)
    /**
     * Matched to tabs by index. A fragment without a tab is never shown, and choosing a tab
     * without a fragment hides them all.
     */
    private var fragments: List<Fragment> = ArrayList()
    private var fragmentManager: FragmentManager? = null
    private var tabClickListener: OnTabClickListener? = null
    private var centerTabListener: OnCenterTabSelectListener? = null
    private var tabLoadListener: OnTabLoadListener? = null
    private var tabChangedListener: OnTabChangedListener? = null
    private var smoothScroll = false
    private var canScroll = false
    private var normalTextColor = Color.parseColor("#666666")
    private var selectTextColor = Color.parseColor("#6FBAFF")
    /**
     * build resets this to -1, so selecting tab 0 there counts as a change.
     */
    private var currentPosition = -1
    /**
     * A generated id is needed because FragmentTransaction.add places fragments by container id.
     */
    private val content = FrameLayout(context).apply { id = View.generateViewId() }
    private val tabBar = LinearLayout(context).apply { orientation = HORIZONTAL; setBackgroundColor(Color.WHITE) }
    private val tabViews = ArrayList<View>()

    init {
        orientation = VERTICAL
    }

    fun getCurrentPosition(): Int = currentPosition

    /**
     * Clears only titles, icons and fragments; the listeners, the manager and the colours are
     * kept.
     */
    fun defaultSetting(): EasyNavigationBar {
        titles = arrayOf()
        normalIcons = IntArray(0)
        selectIcons = IntArray(0)
        fragments = ArrayList()
        return this
    }

    fun titleItems(items: Array<String>) = apply { titles = items }
    fun normalIconItems(items: IntArray) = apply { normalIcons = items }
    fun selectIconItems(items: IntArray) = apply { selectIcons = items }
    fun setOnTabClickListener(listener: OnTabClickListener?) = apply { tabClickListener = listener }
    fun setOnCenterTabClickListener(listener: OnCenterTabSelectListener?) = apply { centerTabListener = listener }
    fun setOnTabLoadListener(listener: OnTabLoadListener?) = apply { tabLoadListener = listener }
    fun setOnTabChangedListener(listener: OnTabChangedListener?) = apply { tabChangedListener = listener }
    fun fragmentList(list: ArrayList<Fragment>) = apply { fragments = list }
    fun fragmentManager(manager: FragmentManager) = apply { fragmentManager = manager }
    fun smoothScroll(smooth: Boolean) = apply { smoothScroll = smooth }
    fun canScroll(can: Boolean) = apply { canScroll = can }

    private fun dp(v: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, resources.displayMetrics).toInt()

    /**
     * Can be called again, since all views are rebuilt from scratch; any setter change takes
     * effect only on the next build().
     */
    fun build(): EasyNavigationBar {
        removeAllViews()
        tabBar.removeAllViews()
        tabViews.clear()
        // Height 0 with weight 1 lets the content take all the height left above the tab row.
        addView(content, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        addView(tabBar, LayoutParams(LayoutParams.MATCH_PARENT, dp(56f)))
        val count = maxOf(titles.size, normalIcons.size)
        for (i in 0 until count) {
            val tab = LinearLayout(context).apply {
                orientation = VERTICAL
                gravity = Gravity.CENTER
            }
            tab.addView(ImageView(context), LayoutParams(dp(24f), dp(24f)))
            tab.addView(TextView(context).apply {
                text = titles.getOrNull(i) ?: ""
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
                gravity = Gravity.CENTER
            })
            // i is captured on each pass of the loop, so each tab reports its own index.
            tab.setOnClickListener { v -> onTabClick(v, i) }
            tabBar.addView(tab, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
            tabViews.add(tab)
        }
        fragmentManager?.let { fm ->
            val tx = fm.beginTransaction()
            // Fragments already added, e.g. by an earlier build, are not added twice. All
            // fragments are hidden until selectTab shows one.
            fragments.forEach { if (!it.isAdded) tx.add(content.id, it); tx.hide(it) }
            // commitAllowingStateLoss lets this run even after the host has saved its state, but
            // the change may then be lost on restore.
            tx.commitAllowingStateLoss()
        }
        currentPosition = -1
        // Fires onTabChanged(0), because currentPosition was just reset to -1.
        if (count > 0) selectTab(0, false)
        // Called even when no tab was built.
        tabLoadListener?.onTabLoadCompleteEvent()
        return this
    }

    private fun onTabClick(view: View, position: Int) {
        if (position == currentPosition) {
            tabClickListener?.onTabReSelectEvent(view, position)
            return
        }
        // Only a true result keeps the current tab; false, or no listener (null), goes on to
        // switch.
        if (tabClickListener?.onTabSelectEvent(view, position) == true) return
        selectTab(position, smoothScroll)
    }

    fun selectTab(position: Int, smoothScroll: Boolean) {
        // An out-of-range position changes nothing and calls no listener.
        if (position < 0 || position >= tabViews.size) return
        val old = currentPosition
        currentPosition = position
        tabViews.forEachIndexed { i, tab ->
            val on = i == position
            val group = tab as LinearLayout
            // A tab with no entry at its index in the chosen icon array keeps its previous image.
            val icons = if (on) selectIcons else normalIcons
            icons.getOrNull(i)?.let { (group.getChildAt(0) as ImageView).setImageResource(it) }
            (group.getChildAt(1) as TextView).setTextColor(if (on) selectTextColor else normalTextColor)
        }
        fragmentManager?.let { fm ->
            val tx = fm.beginTransaction()
            fragments.forEachIndexed { i, f -> if (i == position) tx.show(f) else tx.hide(f) }
            tx.commitAllowingStateLoss()
        }
        // Only a real change is reported. Selecting the current position again still reapplies the
        // colours and the fragment visibility.
        if (old != position) tabChangedListener?.onTabChanged(position)
    }
}
