/*
 * Draws the image clipped to a circle centred in the view, then up to two stroked rings around it.
 * The radius comes from the shorter side. Each ring whose colour is not transparent takes
 * borderThickness pixels from that radius, which shrinks the image circle to make room. Each
 * setter stores its value and invalidates.
 */
package com.hm.library.ui.resource.round

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.widget.ImageView

/**
 * A circular ImageView with optional inside and outside border rings.
 */
open class RoundImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ImageView(context, attrs, defStyleAttr) {
    private var borderThickness = 0
    private var borderInsideColor = Color.TRANSPARENT
    private var borderOutsideColor = Color.TRANSPARENT
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val clip = Path()

    fun setBorderThickness(px: Int) { borderThickness = px; invalidate() }
    fun setBorderInsideColor(color: Int) { borderInsideColor = color; invalidate() }
    fun setBorderOutsideColor(color: Int) { borderOutsideColor = color; invalidate() }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        val radius = minOf(width, height) / 2f
        // An unsized view draws normally, with no clip and no rings.
        if (radius <= 0f) return super.onDraw(canvas)
        val rings = (if (borderInsideColor != Color.TRANSPARENT) 1 else 0) + (if (borderOutsideColor != Color.TRANSPARENT) 1 else 0)
        // For example, a 100x80 view with thickness 4 and both colours set gives radius 40 and
        // inner 32.
        val inner = radius - rings * borderThickness
        clip.reset()
        clip.addCircle(cx, cy, inner, Path.Direction.CW)
        canvas.save()
        canvas.clipPath(clip)
        super.onDraw(canvas)
        canvas.restore()
        // With zero thickness, only the clipped image is drawn.
        if (borderThickness <= 0) return
        paint.strokeWidth = borderThickness.toFloat()
        // Strokes are centred on their radius, so r starts half a thickness outside the image. In
        // the example the rings sit at 34 and 38 and fill the band from 32 to 40.
        var r = inner + borderThickness / 2f
        if (borderInsideColor != Color.TRANSPARENT) {
            paint.color = borderInsideColor
            canvas.drawCircle(cx, cy, r, paint)
            r += borderThickness
        }
        if (borderOutsideColor != Color.TRANSPARENT) {
            paint.color = borderOutsideColor
            canvas.drawCircle(cx, cy, r, paint)
        }
    }
}
