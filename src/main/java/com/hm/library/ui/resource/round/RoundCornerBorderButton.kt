/*
 * Makes RoundCornerBorderTextView clickable and focusable, so it takes touches and shows its
 * pressed colours like a button.
 */
package com.hm.library.ui.resource.round

import android.content.Context
import android.util.AttributeSet

/**
 * The clickable (button) form of RoundCornerBorderTextView.
 */
open class RoundCornerBorderButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    RoundCornerBorderTextView(context, attrs, defStyleAttr) {
    init {
        isClickable = true
        isFocusable = true
    }
}
