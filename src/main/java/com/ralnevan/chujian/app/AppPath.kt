package com.ralnevan.chujian.app

import android.content.Context
import java.io.File

/**
 * The app's cache folders, under the root given to init (Path.cache); init creates them.
 */
object AppPath {
    var HEAD_DIR = ""
    var BANNER_DIR = ""
    var RECHARGE_DIR = ""
    var IMAGES_DIR = ""
    var MALL_DIR = ""
    var MOMENT_DIR = ""
    var GIFT_DIR = ""
    var EMOTION_DIR = ""
    var BEAUTY_DIR = ""
    var MUSIC_DIR = ""
    var COMPRESS_DIR = ""
    var SNAP_DIR = ""

    fun init(context: Context, root: String) {
        val base = if (root.isEmpty()) context.cacheDir.absolutePath else root
        HEAD_DIR = "$base/head"
        BANNER_DIR = "$base/banner"
        RECHARGE_DIR = "$base/recharge"
        IMAGES_DIR = "$base/images"
        MALL_DIR = "$base/mall"
        MOMENT_DIR = "$base/moment"
        GIFT_DIR = "$base/gift"
        EMOTION_DIR = "$base/emotion"
        BEAUTY_DIR = "$base/beauty"
        MUSIC_DIR = "$base/music"
        COMPRESS_DIR = "$base/compress"
        SNAP_DIR = "$base/snap"
        listOf(HEAD_DIR, BANNER_DIR, RECHARGE_DIR, IMAGES_DIR, MALL_DIR, MOMENT_DIR, GIFT_DIR, EMOTION_DIR,
            BEAUTY_DIR, MUSIC_DIR, COMPRESS_DIR, SNAP_DIR).forEach { File(it).mkdirs() }
    }
}
