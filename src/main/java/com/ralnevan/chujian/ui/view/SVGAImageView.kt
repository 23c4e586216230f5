/*
 * SVGA player view that is its own playback callback and tracks whether it is playing.
 * startAnimation wraps the entity in a drawable, shows the view and starts playback, setting
 * isPlaying. onFinished clears it. While it is set, every touch is consumed so none reaches the
 * base view.
 */
package com.ralnevan.chujian.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import com.opensource.svgaplayer.SVGACallback
import com.opensource.svgaplayer.SVGADrawable
import com.opensource.svgaplayer.SVGAVideoEntity
import java.net.MalformedURLException
import java.security.NoSuchAlgorithmException

class SVGAImageView @JvmOverloads @Throws(MalformedURLException::class, NoSuchAlgorithmException::class)
constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : com.opensource.svgaplayer.SVGAImageView(context, attrs, defStyleAttr),SVGACallback  {
    var drawable: SVGADrawable? = null

    /**
     * 是否正在播放中
     */
    var isPlaying = false

    init {
        callback = this
    }


    override fun onTouchEvent(event: MotionEvent?): Boolean {//播放期间拦截触摸事件
        if (isPlaying) {
            return true
        }

        return super.onTouchEvent(event)
    }

    fun startAnimation(videoItem: SVGAVideoEntity) {
        try {
            drawable = SVGADrawable(videoItem)
            setImageDrawable(drawable)
            isPlaying = true
            visibility = VISIBLE
            startAnimation()

        } catch (e: Exception) {
            // If building or starting playback throws, the flag is cleared so touches are not
            // blocked.
            isPlaying = false
        }
    }

    override fun onFinished() {
        isPlaying = false
    }

    override fun onPause() {
    }

    override fun onRepeat() {
    }

    override fun onStep(frame: Int, percentage: Double) {
    }

}
