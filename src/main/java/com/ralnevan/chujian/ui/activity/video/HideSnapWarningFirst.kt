/*
 * Hides the iv_warning image on the video call screen reached through the callback's parent, when
 * invoked.
 */
package com.ralnevan.chujian.ui.activity.video

import android.view.View
import android.widget.ImageView
import com.ralnevan.chujian.R

internal class HideSnapWarningFirst(private val callback: SnapCallback) : () -> Unit {
    override fun invoke() {
        callback.parent.videoActivity.findViewById<ImageView>(R.id.iv_warning).visibility = View.GONE
    }
}
