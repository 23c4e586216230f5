// A stand-in for com.previewlibrary.enitity.IThumbViewInfo, written from the app's callers: what the
// preview needs of one picture (its address and where its thumbnail sits on screen). Kotlin, so
// that the app's Kotlin class can serve it with plain properties.
package com.previewlibrary.enitity

import android.graphics.Rect

interface IThumbViewInfo {
    val url: String?
    val bounds: Rect?
}
