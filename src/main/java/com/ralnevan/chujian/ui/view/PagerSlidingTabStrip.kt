/*
 * A horizontally scrolling row of tabs, each inflated with a label, a selection marker and an
 * optional right icon. Tabs go in order into one LinearLayout, and each tab's tag holds its index,
 * so a click maps straight to a position. With a ViewPager attached, clicks move the pager and its
 * page callback drives onSelected; without one, clicks call onSelected directly. Size and color
 * settings affect tabs added later and the restyling done in onSelected.
 */
package com.ralnevan.chujian.ui.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.viewpager.widget.ViewPager
import com.ralnevan.chujian.R

//tab
open class PagerSlidingTabStrip : HorizontalScrollView, View.OnClickListener {
    /**
     * Child index equals the tab position stored in each tab's tag.
     */
    lateinit var layout_content: LinearLayout
    private var mViewPager: ViewPager? = null

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init()
    }

    /**获取
     * Tab总数
     */
    fun getTabCount(): Int {
        return layout_content.childCount
    }


    /**
     * Runs from every constructor. The container wraps its width so the scroll view can scroll
     * when tabs overflow.
     */
    private fun init() {
        setHorizontalScrollBarEnabled(false)
        layout_content = LinearLayout(context)
        layout_content.orientation = LinearLayout.HORIZONTAL
        layout_content.gravity = Gravity.CENTER_VERTICAL
        addView(layout_content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }


    /**
     * Sizes are in sp. addTab uses the normal values, and onSelected uses both.
     */
    var normalTextSize: Float = 16f
    var selectedTextSize: Float = 18f
    var normalTextColor: Int = Color.parseColor("#6FBAFF")
    var selectedTextColor: Int = Color.parseColor("#6FBAFF")
    /**
     * Returns this so it can be chained with addTab; tabs already added keep their style until
     * onSelected runs.
     */
    fun setTextSize(normal: Float, selected: Float): PagerSlidingTabStrip {
        normalTextSize = normal
        selectedTextSize = selected
        return this
    }

    fun setTextColor(normal: Int, selected: Int): PagerSlidingTabStrip {
        normalTextColor = normal
        selectedTextColor = selected
        return this
    }

    /**
     * A positive imageResid shows the icon and stores the id, plus the label under
     * tag_view_bind_value. onSelected later reads these to decide whether the icon comes back.
     * With zero, the icon's tag stays null.
     */
    fun addTab(label: String, @DrawableRes imageResid: Int = 0): PagerSlidingTabStrip {
        val child = LayoutInflater.from(context).inflate(R.layout.child_friend_type, null)

        child.findViewById<TextView>(R.id.tv_type).text = label
        if (imageResid > 0) {
            child.findViewById<ImageView>(R.id.iv_right).tag = imageResid
            child.findViewById<ImageView>(R.id.iv_right).setTag(R.id.tag_view_bind_value, label)
            child.findViewById<ImageView>(R.id.iv_right).visibility = View.VISIBLE
            child.findViewById<ImageView>(R.id.iv_right).setImageResource(imageResid)
        }
        child.findViewById<TextView>(R.id.tv_type).setTextSize(TypedValue.COMPLEX_UNIT_SP, normalTextSize)
        child.findViewById<TextView>(R.id.tv_type).setTextColor(normalTextColor)
        // This is the count before adding, so the first tab gets 0, the second 1, and so on,
        // matching its layout position.
        child.tag = layout_content.childCount
        child.setOnClickListener(this)
        layout_content.addView(child)
        return this
    }


    /**
     * Only later page changes reach onSelected, so the initial selection needs its own onSelected
     * call.
     */
    open fun setViewPager(viewPager: ViewPager) {
        this.mViewPager = viewPager
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                onSelected(position)
            }
        })

    }


    var currentIndex: Int = 0
    /**
     * A position outside 0 until getTabCount() leaves every tab styled as unselected.
     */
    fun onSelected(position: Int = 0) {
        currentIndex = position
        for (index in 0 until layout_content.childCount) {
            val view = layout_content.getChildAt(index)
            val isSelected = index == currentIndex
            if (isSelected) {
                view.findViewById<TextView>(R.id.tv_type).setTextSize(TypedValue.COMPLEX_UNIT_SP, selectedTextSize)
                view.findViewById<TextView>(R.id.tv_type).setTextColor(selectedTextColor)
            } else {
                view.findViewById<TextView>(R.id.tv_type).setTextSize(TypedValue.COMPLEX_UNIT_SP, normalTextSize)
                view.findViewById<TextView>(R.id.tv_type).setTextColor(normalTextColor)
            }
            view.findViewById<TextView>(R.id.tv_type).paint.isFakeBoldText = isSelected
            view.findViewById<ImageView>(R.id.iv_selected).visibility = if (isSelected) View.VISIBLE else View.GONE
            if (view.findViewById<ImageView>(R.id.iv_right).tag != null) {
                if (isSelected) {//如果有右边图标，则选中时隐藏
                    view.findViewById<ImageView>(R.id.iv_right).visibility = View.GONE
                } else {
                    // An unselected tab shows its icon again only if its label still equals the
                    // one it was added with. For example, after updateLabel renames "A" to "B",
                    // the icon stays hidden here.
                    original_label = view.findViewById<ImageView>(R.id.iv_right).getTag(R.id.tag_view_bind_value) as String?
                    current_label = view.findViewById<TextView>(R.id.tv_type).text.toString()
                    view.findViewById<ImageView>(R.id.iv_right).visibility = if (original_label == current_label) View.VISIBLE else View.GONE
                }
            }
        }

    }

    /**
     * onSelected overwrites this and original_label for each unselected tab that has an icon.
     */
    var current_label: String? = null

    var original_label: String? = null

    /**
     * 动态修改文本内容和右侧图标
     */
    fun updateLabel(position: Int, label: String, showIcon: Boolean = false) {
        // For a position out of range, getChildAt gives null and the exception from findViewById
        // is caught and printed. A later onSelected can override the visibility set here.
        try {
            layout_content.getChildAt(position).apply {
                findViewById<TextView>(R.id.tv_type).text = label
                findViewById<ImageView>(R.id.iv_right).visibility = if (showIcon) View.VISIBLE else View.GONE
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onClick(view: View?) {
        // Views whose tag is not an Int are ignored. Through the pager, selection arrives by
        // onPageSelected.
        val tag = (view?.tag as Int?) ?: return
        if (mViewPager == null) {
            onSelected(tag)
        } else
            mViewPager?.setCurrentItem(tag)
    }
}
