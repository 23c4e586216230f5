/*
 * Loads each preview path into the given ImageView with Glide, the request tied to the passed
 * context.
 */
package com.ralnevan.chujian.ui.helper

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.previewlibrary.loader.IZoomMediaLoader

/**
 * The picture preview draws its pictures with Glide.
 */
class PhotoViewImageLoader : IZoomMediaLoader {
    override fun displayImage(context: Context, path: String, imageView: ImageView) {
        Glide.with(context).load(path).into(imageView)
    }
}
