/*
 * Scrolls its list down by itself, 8 pixels every 10 ms, after a first delay of 20 ms. The view is
 * its own Runnable, and each run reposts itself while mIsRolling is set. stopRoll clears the flag
 * and removes the pending post, and detaching from the window stops it too. Touches are ignored.
 */
package com.ralnevan.chujian.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView

class AutoVerticalRollRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr),Runnable {
    private var mIsRolling = false
    override fun onTouchEvent(e: MotionEvent?): Boolean {
        return false
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopRoll()
    }

    fun startRoll() {
        try {
            // This keeps a second call from starting a second chain of posts. With no adapter
            // there is nothing to scroll.
            if (mIsRolling || adapter == null){
                return
            }
            mIsRolling = true
            this.postDelayed(this, 20)
        } catch (e: Exception) {
   
        }
    }

    fun stopRoll() {
        try {
            if(!mIsRolling){
                return
            }
            mIsRolling = false
            this.removeCallbacks(this)
        } catch (e: Exception) {
        }
    }

    override fun run() {
        if(context!=null&&mIsRolling) {
            System.out.println("AutoVerticalRollRecyclerView run....")
            scrollBy(0, 8)
            this.postDelayed(this, 10)
        }
    }
}
