/*
 * Swaps two views by re-adding each at index 0 with the other's layout params, so sourceView ends
 * up below detView.
 */
package com.ralnevan.chujian.ui.activity.video

import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

class ZoomSwapRunnable(private val parentLayout: RelativeLayout, private val detView: View, private val lpSourceView: ViewGroup.LayoutParams, private val sourceView: View, private val lpDetView: ViewGroup.LayoutParams) : Runnable {
    override fun run() {
        parentLayout.addView(detView, 0, lpSourceView)
        parentLayout.addView(sourceView, 0, lpDetView)
    }
}
