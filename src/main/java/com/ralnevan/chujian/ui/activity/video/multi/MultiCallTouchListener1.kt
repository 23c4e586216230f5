/*
 * Swallows every touch on its view by always returning true.
 */
package com.ralnevan.chujian.ui.activity.video.multi

import android.view.MotionEvent
import android.view.View

object MultiCallTouchListener1 : View.OnTouchListener {

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        return true
    }
}
