/*
 * Debounces clicks on any View by keeping the last accepted click time in a view tag, which
 * onSingleClick reads and updates on each click.
 */
package com.hm.library.expansion

import android.view.View
import android.widget.Checkable

import com.hm.library.R

/**
 * Reads 0 when the tag is unset.
 */
var <T : View> T.lastClickTime: Long
    set(value) = setTag(R.id.tag_view_lastclick_time, value)
    get() = getTag(R.id.tag_view_lastclick_time) as? Long ?: 0

/**
 * 点击事件扩展函数，单击事件
 * @param time 默认时间间隔 1000L，如果是Checkable视图控件，不拦截点击事件
 */
fun <T : View> T.onSingleClick(time: Long = 1000L, block: (T) -> Unit) {
    setOnClickListener {
        var currentTime = System.currentTimeMillis()
        if ((currentTime - this.lastClickTime > time || this is Checkable)) {
            this.lastClickTime = currentTime;
            block(this)
        }
    }
}
