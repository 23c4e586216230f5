/*
 * Hides the call's iv_warning image, reaching the activity through the given VideoCallDoSnap.
 */
package com.ralnevan.chujian.ui.activity.video

import android.view.View
import android.widget.ImageView
import com.ralnevan.chujian.R

internal class VideoCallHideWarning(private val doSnap: VideoCallDoSnap): () -> Unit {
    override fun invoke() {
        doSnap.videoCallActivity.findViewById<ImageView>(R.id.iv_warning).visibility = View.GONE
    }
}
