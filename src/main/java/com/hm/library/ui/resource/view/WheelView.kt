package com.hm.library.ui.resource.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * A vertical picker wheel: drag to scroll, on release it settles on the nearest item and tells
 * the listener (endSelect); selecting is told while dragging.
 */
class WheelView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr) {

    interface OnSelectListener {
        fun endSelect(id: Int, text: Any?)
        fun selecting(id: Int, text: Any?)
    }

    private val items = ArrayList<Any>()
    private var selected = 0
    private var offset = 0f
    private var lastY = 0f
    private var listener: OnSelectListener? = null
    private val density = resources.displayMetrics.density
    private val itemHeight = 40 * density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }

    fun setData(data: List<Any>?) {
        items.clear()
        if (data != null) items.addAll(data)
        selected = 0
        offset = 0f
        invalidate()
    }

    fun setDefault(index: Int) {
        if (index < 0 || index >= items.size) return
        selected = index
        offset = 0f
        invalidate()
    }

    fun setOnSelectListener(listener: OnSelectListener?) {
        this.listener = listener
    }

    fun getSelectedText(): String = if (selected in items.indices) items[selected].toString() else ""

    fun getListSize(): Int = items.size

    fun getItem(index: Int): Any? = items.getOrNull(index)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
            resolveSize((itemHeight * 5).toInt(), heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val cy = height / 2f
        for (i in items.indices) {
            val y = cy + (i - selected) * itemHeight + offset
            if (y < -itemHeight || y > height + itemHeight) continue
            val near = Math.abs(y - cy) < itemHeight / 2
            paint.color = if (near) Color.parseColor("#333333") else Color.parseColor("#AAAAAA")
            paint.textSize = (if (near) 18 else 15) * density
            canvas.drawText(items[i].toString(), width / 2f, y - (paint.descent() + paint.ascent()) / 2, paint)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (items.isEmpty()) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> lastY = event.y
            MotionEvent.ACTION_MOVE -> {
                offset += event.y - lastY
                lastY = event.y
                val shift = Math.round(-offset / itemHeight)
                val target = (selected + shift).coerceIn(0, items.size - 1)
                if (target != selected) {
                    offset += (target - selected) * itemHeight
                    selected = target
                    listener?.selecting(selected, items[selected])
                }
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                offset = 0f
                invalidate()
                listener?.endSelect(selected, items[selected])
            }
        }
        return true
    }
}
