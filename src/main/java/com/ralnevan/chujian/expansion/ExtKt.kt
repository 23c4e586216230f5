/*
 * Extension helpers for views: a scale bounce animation, and Glide loading of avatar, blurred and
 * gift images into ImageViews. The avatar helpers that take a uid first resolve the URL through
 * OSSConfig.headUrl, and its callback hands the result to showHead. The status helpers compute a
 * ring state, load the image, then color the RoundImageView border. Every Glide load runs only
 * when the view has a context, uses full disk caching, and swallows any exception so a failed load
 * never crashes the caller.
 */
package com.ralnevan.chujian.expansion

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.BaseRequestOptions
import com.bumptech.glide.request.RequestOptions
import com.hm.library.expansion.then
import com.hm.library.ui.resource.round.RoundImageView
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.config.OSSConfig
import com.ralnevan.chujian.controller.KmsgController
import com.ralnevan.chujian.controller.ResourceController
import com.ralnevan.chujian.ui.helper.UIHelper
import jp.wasabeef.glide.transformations.BlurTransformation

// 放大到 value 后再缩回原大小，结束时回调
fun View.animScale(value: Float = 1.2f, duration: Long = 200, callback: () -> Unit = {}) {
    // Grows to value, then the end action shrinks back to 1.0 with the same duration; callback
    // fires only after the shrink finishes, and exceptions in either stage are dropped silently.
    try {
        animate().scaleX(value).scaleY(value).withEndAction {
            try {
                animate().scaleX(1.0f).scaleY(1f).setDuration(duration).withEndAction {
                    callback()
                }.start()
            } catch (e: Exception) {
            }
        }.setDuration(duration).start()
    } catch (e: Exception) {
    }
}

fun ImageView.showHeadByOss(uid: Int, headUrl: String?, width: Int = 0) {
    OSSConfig.headUrl(uid, headUrl) {
        showHead(it)
    }
}

/**
 * A null defaultRes falls through to img_default inside showHead.
 */
fun ImageView.showHeadByOss(uid: Int, defaultRes: Int?, headUrl: String?, width: Int = 0) {
    OSSConfig.headUrl(uid, headUrl) {
        showHead(it, defaultRes)
    }
}

fun ImageView.showHead(filePath: String?, options: BaseRequestOptions<*>? = null) {
    context?.run {
        try {
            Glide.with(this)
                    .load(filePath)
                    .placeholder(R.mipmap.img_default)
                    .error(R.mipmap.img_default)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .apply {
                        // Caller options are applied after the defaults above, so they can replace
                        // the placeholder, error image or cache strategy.
                        options?.let {
                            apply(it)
                        }
                    }
                    .into(this@showHead)
        } catch (e: Exception) {
        }
    }
}

fun RoundImageView.showHeadByStatus(filePath: String?, defaultRes: Int?, options: BaseRequestOptions<*>? = null) {
    // The elvis fallback gives 0 when not connected; connected gives 1, and connected with the
    // logged-in user's isRefuse equal to 1 becomes 2.
    var colorCode: Int = KmsgController.isConnected().then(1) ?: 0
    if (colorCode == 1) { //长链连接
        if (App.getInstance().userLoginData?.userInfo?.isRefuse == 1) {
            colorCode = 2
        }
    }
    showHeadByStatus(colorCode, filePath, defaultRes, options)
}

/**
 * The image load and the border color are independent, so the ring shows the status even while the
 * image is loading or has failed.
 */
fun RoundImageView.showHeadByStatus(status: Int, filePath: String?, defaultRes: Int?, options: BaseRequestOptions<*>? = null) {
    showHead(filePath, defaultRes, options)
    /////环圈
    /////环圈状态
    /////0未连接1长链连接2isRefuse
    setBorderOutsideColor(
        when (status) {
            // Status 1 and 2 each get their own border color; any other value, including 0, gets
            // the third.
            1 -> {
                Color.parseColor("#3dde17")
            }
            2 -> Color.parseColor("#ffb300")
            else -> {
                Color.parseColor("#a8a8a6")
            }
        }
    )
}

fun ImageView.showHead(filePath: String?, defaultRes: Int?, options: BaseRequestOptions<*>? = null) {
    // A null defaultRes becomes img_default; either way the same resource serves as placeholder
    // and error image.
    var actualResource = (defaultRes == null).then(R.mipmap.img_default) ?: defaultRes!!
    context?.run {
        try {
            Glide.with(this)
                    .load(filePath)
                    .placeholder(actualResource)
                    .error(actualResource)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .apply {
                        options?.let {
                            apply(it)
                        }
                    }
                    .into(this@showHead)
        } catch (e: Exception) {
        }
    }
}
fun ImageView.showHeadBlur(filePath: String?,options: BaseRequestOptions<*>? = null) {
    context?.run {
        try {
            Glide.with(this)
                .load(filePath)
                .placeholder(R.mipmap.img_default)
                .apply(RequestOptions.bitmapTransform(BlurTransformation(5,3)))
                .error(R.mipmap.img_default)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .apply {
                    options?.let {
                        apply(it)
                    }
                }
                .into(this@showHeadBlur)
        } catch (e: Exception) {
        }
    }
}

fun ImageView.showGift(giftId: Int) {
    context?.run {
        try {
            Glide.with(this)
                .load("file://" + ResourceController.getGiftPng(giftId))
                .placeholder(R.mipmap.img_default)
                .error(R.mipmap.img_default)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .override(UIHelper.value_dp_50, UIHelper.value_dp_50)
                .into(this@showGift)
        } catch (e: Exception) {
        }
    }
}
