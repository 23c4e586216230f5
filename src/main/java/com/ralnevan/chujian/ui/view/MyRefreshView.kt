/*
 * Refresh header for the pull-to-refresh library that shows the logo image. While refreshing it
 * animates a 500 ms rotation to 360 degrees, and it snaps back to 0 on complete, reset and pull.
 */
package com.ralnevan.chujian.ui.view

import android.content.Context
import androidx.appcompat.widget.AppCompatImageView
import com.ajguan.library.IRefreshHeader
import com.ajguan.library.State
import com.ralnevan.chujian.R

class MyRefreshView(context: Context) : AppCompatImageView(context),
    IRefreshHeader {

    init {
        initUI()
    }

    private fun initUI() {
        setImageResource(R.mipmap.icon_logo)
    }


    override fun onPositionChange(
        currentOffsetdistance: Float,
        lastOffsetDistance: Float,
        canRefreshOffsetDistance: Float,
        isTouch: Boolean,
        state: State?
    ) {
    }

    override fun refreshing() {
        animate().rotation(360f)
            .setDuration(500)
            .start()
    }

    override fun complete() {
        // The animation targets an absolute 360, so without this reset a later refresh would start
        // at 360 and not visibly turn.
        rotation = 0f
    }

    override fun reset() {
        rotation = 0f
    }

    override fun pull() {
        rotation = 0f
    }


}
