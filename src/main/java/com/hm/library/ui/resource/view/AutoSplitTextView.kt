/*
 * Rewrites its own text after measuring, inserting a line break before any character that would
 * overflow the width inside the padding, then measures again. Existing line breaks are kept and
 * carriage returns are removed.
 */
package com.hm.library.ui.resource.view

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

/**
 * A TextView that breaks lines at the last character that fits instead of at word boundaries.
 */
class AutoSplitTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    TextView(context, attrs, defStyleAttr) {
    private var splitting = false

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val avail = measuredWidth - paddingLeft - paddingRight
        if (splitting || avail <= 0 || text.isNullOrEmpty()) return
        val out = StringBuilder()
        for (line in text.toString().replace("\r", "").split("\n")) {
            if (out.isNotEmpty()) out.append('\n')
            var width = 0f
            for (c in line) {
                val w = paint.measureText(c.toString())
                // The check on width keeps at least one character per line, even when that
                // character alone is wider than avail.
                if (width > 0f && width + w > avail) { out.append('\n'); width = 0f }
                out.append(c)
                width += w
            }
        }
        // If the text is unchanged it is not set again, so text that already fits causes no second
        // measure.
        if (out.toString() != text.toString()) {
            // The flag makes any onMeasure reached while the text is being replaced return after
            // the plain measure.
            splitting = true
            text = out
            splitting = false
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}
