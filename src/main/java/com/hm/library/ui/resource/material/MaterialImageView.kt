/*
 * An ImageView that passes every touch event to a MaterialBackgroundDetector before handling it
 * normally, and lets the detector paint its pressed layer over the image.
 */
package com.hm.library.ui.resource.material

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ImageView

/**
 * A ImageView with Material press feedback (MaterialBackgroundDetector).
 */
open class MaterialImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ImageView(context, attrs, defStyleAttr) {
    private val detector = MaterialBackgroundDetector(this)

    init {
        // A view that is not clickable stops getting the gesture after DOWN, so the layer would
        // never clear on UP.
        isClickable = true
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        detector.onTouchEvent(event)
        return super.onTouchEvent(event)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        detector.draw(canvas)
    }
}
