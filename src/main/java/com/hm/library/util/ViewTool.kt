package com.hm.library.util

import android.content.Context
import android.os.SystemClock

/**
 * Screen size, dp conversion and a guard against double taps.
 */
object ViewTool {
    private var lastClickTime = 0L

    fun getWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    fun getHeight(context: Context): Int = context.resources.displayMetrics.heightPixels

    fun dip2px(context: Context, dp: Float): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()

    /** True when called again within 500 ms of the last call. */
    fun isFastDoubleClick(): Boolean {
        val now = SystemClock.elapsedRealtime()
        val fast = now - lastClickTime in 0..499
        lastClickTime = now
        return fast
    }
}
