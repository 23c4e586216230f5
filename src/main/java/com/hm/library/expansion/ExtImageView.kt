/*
 * Glide loaders that put a URL string or a drawable resource into an ImageView, with optional
 * rounded-corner or circle cropping and placeholder or error drawables, plus a lookup that sets an
 * image by resource name. Each loader builds one Glide request on the view's context, caches with
 * DiskCacheStrategy.ALL and binds with into(this); exceptions thrown while doing so are swallowed.
 */
package com.hm.library.expansion

import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

//////////////////////////////////////////  NetImage加载方式  //////////////////////////////////////////

/**
 * 加载网络图片
 */
fun ImageView.show(imageUrl: String?) {
    try {
        // The try only covers errors raised while the request is built and started; download
        // failures arrive later through Glide and are not seen here.
        Glide.with(context)
            .load(imageUrl)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(this)
    } catch (e: Exception) {
    }
}

/**
 * 加载网络图片，并圆角处理
 * @param roundedCorners 圆角，单位：px
 */
fun ImageView.show(imageUrl: String?, roundedCorners: Float) {
    try {
        // The Float radius is truncated by toInt, so 12.7f gives a 12 px radius and anything below
        // 1 gives 0.
        Glide.with(context)
            .load(imageUrl)
            .apply(
                RequestOptions.bitmapTransform(
                    RoundedCorners(roundedCorners.toInt())
                )
            )
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(this)
    } catch (e: Exception) {
    }
}

/**
 * 加载网络头像
 */
fun ImageView.showCircle(imageUrl: String?) {
    try {
        // Same request as the plain URL loader, with CircleCrop as the bitmap transform.
        Glide.with(context)
            .load(imageUrl)
            .apply(RequestOptions.bitmapTransform(CircleCrop()))
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(this)
    } catch (e: Exception) {
    }
}

/**
 * 加载资源图片
 */
fun ImageView.show(imageResId: Int) {
    try {
        // A resource id goes through the same Glide path and disk caching as a URL.
        Glide.with(context)
            .load(imageResId)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(this)
    } catch (e: Exception) {
    }
}

//////////////////////////////////////////  带占位图加载方式  //////////////////////////////////////////

/**
 * 加载网络图片
 * @defaultResId 如果下载失败，使用默认图片
 */
fun ImageView.show(
    imageResId: String?,
    defaultResId: Int
) {
    try {
        // The one defaultResId is shown both while loading and when the load fails; imageResId
        // here is the String model passed to load.
        Glide.with(context)
            .load(imageResId)
            .placeholder(defaultResId)
            .error(defaultResId)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(this)
    } catch (e: Exception) {
    }
}

/**
 * 加载网络图片，并圆角处理
 * @defaultResId 如果下载失败，使用默认图片
 * @param roundedCorners 圆角，单位：px
 */
fun ImageView.show(
    imageResId: String?,
    defaultResId: Int,
    roundedCorners: Float
) {
    try {
        // Same as the default-image loader plus the truncated radius, e.g. 8.9f gives 8 px.
        Glide.with(context)
            .load(imageResId)
            .placeholder(defaultResId)
            .error(defaultResId)
            .apply(RequestOptions.bitmapTransform(RoundedCorners(roundedCorners.toInt())))
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(this)
    } catch (e: Exception) {
    }
}

/**
 * 加载网络头像
 * @param imageResId 网络图片链接
 * @param defaultResId 如果下载失败使用默认图片
 */
fun ImageView.showCircle(imageResId: String?, defaultResId: Int) {
    try {
        // defaultResId serves as both placeholder and error drawable, with a circle crop.
        Glide.with(context)
            .load(imageResId)
            .placeholder(defaultResId)
            .error(defaultResId)
            .apply(RequestOptions.bitmapTransform(CircleCrop()))
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(this)
    } catch (e: Exception) {
    }
}

/**
 * 加载网络图片，并自定义占位符和错误占位符
 */
fun ImageView.show(
    imageResId: String?,
    placeholderResId: Int,
    errorResId: Int
) {
    try {
        // Unlike the two-argument form, placeholder and error drawables differ.
        Glide.with(context)
            .load(imageResId)
            .placeholder(placeholderResId)
            .error(errorResId)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(this)
    } catch (e: Exception) {
    }
}

/**
 * 加载网络图片，并自定义占位符和错误占位符及圆角
 * @param roundedCorners 圆角，单位：px
 */
fun ImageView.show(
    imageResId: String?,
    placeholderResId: Int,
    errorResId: Int,
    roundedCorners: Float
) {
    try {
        Glide.with(context)
            .load(imageResId)
            .placeholder(placeholderResId)
            .error(errorResId)
            .apply(RequestOptions.bitmapTransform(RoundedCorners(roundedCorners.toInt())))
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(this)
    } catch (e: Exception) {
    }
}

/**
 * 按资源名称设置图片
 * @param defType 资源类型，默认 mipmap
 */
fun ImageView.setImageResourceByName(resName: String?, defType: String = "mipmap") {
    try {
        // getIdentifier returns 0 when no resource named resName of type defType exists in the
        // app's package, and that 0 is passed on to setImageResource; e.g. "ic_logo" is searched
        // under mipmap by default.
        setImageResource(resources.getIdentifier(resName, defType, context.packageName))
    } catch (e: Exception) {
    }
}
