/*
 * Pages a ViewPager through a stored list of views, either passed to the constructor or built by
 * init from an array of resource ids or strings. instantiateItem attaches the stored view itself
 * to the container, and destroyItem detaches it, so each page view is reused rather than
 * recreated. Returning POSITION_NONE makes the pager rebuild every page after
 * notifyDataSetChanged.
 */
package com.hm.library.adapter

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.hm.library.expansion.show

open class SamplePagerAdapter(context: Context, list: ArrayList<View>? = null) : PagerAdapter() {
    var list = ArrayList<View>()
    var context: Context? = null

    init {
        this.list = list ?: ArrayList()
        this.context = context
    }

    /**
     * Each entry becomes an ImageView with FIT_XY scaling, appended after any existing views. A
     * String goes to show, and any other type only gets match-parent layout params. With no
     * context, nothing is added and the adapter is returned unchanged.
     */
    open fun init(resIdList: Array<Any>): SamplePagerAdapter {
        val context = context ?: return this
        resIdList.forEach {
            val view = ImageView(context).apply {
                scaleType = ImageView.ScaleType.FIT_XY
                when (it) {
                    is Int -> {
                        // -1 stands for an empty (transparent) page
                        if (it == -1) {
                            setBackgroundColor(Color.TRANSPARENT)
                        } else {
                            setBackgroundResource(it)
                        }
                    }
                    is String -> show(it)
                    else -> layoutParams = ViewGroup.LayoutParams(-1, -1)
                }
            }
            list.add(view)
        }
        return this
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object`as View?)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // A reused view may still be attached to an old parent, and addView throws for a child
        // that already has one, so it is detached first.
        if (list[position].parent != null) {
            (list[position].parent as ViewGroup).removeView(list[position])
        }
        // This cast throws ClassCastException if the adapter is attached to a container that is
        // not a ViewPager.
        container as ViewPager
        // Inserts at child index 0, with -1 by -1 meaning MATCH_PARENT in both directions.
        container.addView(list[position], 0, ViewGroup.LayoutParams(-1, -1))
        return list[position]
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    override fun getCount(): Int {
        return list.size
    }

    override fun getItemPosition(`object`: Any): Int {
        return POSITION_NONE
    }
}
