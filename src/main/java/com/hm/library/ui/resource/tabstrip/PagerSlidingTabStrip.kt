package com.hm.library.ui.resource.tabstrip

import android.content.Context
import android.util.AttributeSet

/**
 * The library name of the app's tab strip (com.ralnevan.chujian.ui.view.PagerSlidingTabStrip).
 */
class PagerSlidingTabStrip @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    com.ralnevan.chujian.ui.view.PagerSlidingTabStrip(context, attrs, defStyleAttr)
