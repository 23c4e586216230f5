/*
 * Shared ImageEngine that loads each thumbnail address into its ImageView through Glide.
 */
package com.ralnevan.chujian.ui.helper

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.luck.picture.lib.engine.ImageEngine

/**
 * The picture picker draws its thumbnails with Glide.
 */
class GlideEngine private constructor() : ImageEngine {
    override fun loadImage(context: Context, url: String, imageView: ImageView) {
        Glide.with(context).load(url).into(imageView)
    }

    companion object {
        /**
         * Created on first use by lazy, so every createGlideEngine call returns this same
         * instance.
         */
        private val instance by lazy { GlideEngine() }
        fun createGlideEngine(): GlideEngine = instance
    }
}
