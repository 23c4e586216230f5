package com.ralnevan.chujian.ui.bean

import android.graphics.Rect
import com.previewlibrary.enitity.IThumbViewInfo

/**
 * One picture handed to the preview: its address and where its thumbnail sits on screen.
 */
class PhotoViewInfo(override var url: String?) : IThumbViewInfo {
    override var bounds: Rect? = null

    @JvmName("putBounds")
    fun setBounds(bounds: Rect?) { this.bounds = bounds }
}
