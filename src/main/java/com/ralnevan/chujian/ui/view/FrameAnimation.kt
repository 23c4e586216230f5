package com.ralnevan.chujian.ui.view

import android.os.Handler
import android.os.Looper
import android.widget.ImageView

/**
 * Plays image frames on an ImageView, one every durationMs, starting at once. With loop the frames
 * start over after the last one (onAnimationRepeat); without it the animation ends on the last frame.
 * release() stops it.
 */
class FrameAnimation(private val imageView: ImageView, private val frames: IntArray, private val durationMs: Int, private val loop: Boolean) {

    interface AnimationListener {
        fun onAnimationStart()
        fun onAnimationEnd()
        fun onAnimationRepeat()
        fun onAnimationPause() {}
    }

    private val handler = Handler(Looper.getMainLooper())
    private var listener: AnimationListener? = null
    private var index = 0
    private var released = false

    private val step = object : Runnable {
        override fun run() {
            if (released) return
            index++
            if (index >= frames.size) {
                if (!loop) {
                    listener?.onAnimationEnd()
                    return
                }
                index = 0
                listener?.onAnimationRepeat()
                if (released) return
            }
            imageView.setImageResource(frames[index])
            handler.postDelayed(this, durationMs.toLong())
        }
    }

    init {
        if (frames.isNotEmpty()) {
            imageView.setImageResource(frames[0])
            // Posted so that the listener set right after construction sees onAnimationStart.
            handler.post {
                if (!released) {
                    listener?.onAnimationStart()
                    handler.postDelayed(step, durationMs.toLong())
                }
            }
        }
    }

    fun setAnimationListener(listener: AnimationListener) {
        this.listener = listener
    }

    fun release() {
        released = true
        handler.removeCallbacksAndMessages(null)
    }
}
