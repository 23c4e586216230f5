/*
 * Builds the app's shared folder paths from one root, which defaults to the app's internal files
 * directory. The init blocks set every path when the object is first loaded. Calling init
 * recomputes them all from a new root, so a path read before that call still holds the old root.
 */
package com.hm.library.app

import android.text.TextUtils
import com.orhanobut.logger.Logger

//项目共享的文件夹路径定义
object Path {
    var Root: String = HMApp.instance.filesDir.absolutePath

    //文件夹保存 前部分一样
    var Download: String
    var Download_Apk: String
    /**
     * Read-only alias, seen from Java as downloadApkLower, that always returns the current
     * Download_Apk.
     */
    @get:JvmName("downloadApkLower") val download_Apk: String get() = Download_Apk
    var Download_Photo: String
    var Download_Video: String
    init {
        Download = "$Root/download"
        Download_Apk = "$Download/apk"
        Download_Photo = "$Download/photo"
        Download_Video = "$Download/Video"
    }

    var Cache: String
    @get:JvmName("cacheLower") val cache: String get() = Cache
    var Cache_Photo: String
    var Cache_Video: String
    init {
        Cache = "$Root/cache"
        Cache_Photo = "$Cache/photo"
        Cache_Video = "$Cache/Video"
    }

    /**
     * A null or empty root falls back to the files directory. A root of "/data/x" gives Download
     * "/data/x/download" and Cache_Photo "/data/x/cache/photo".
     */
    fun init(root:String? = null) {
        if (TextUtils.isEmpty(root)) {
            Root  = HMApp.instance.filesDir.absolutePath
            Logger.e("Path init default:" + root)
        } else {
            Root = root!!
            Logger.e("Path init with:" + root)
        }

        //文件夹保存 前部分一样
        Download = "$Root/download"
        // Rebuilt after Root, since each path is built from Root or Download.
        Download_Apk = "$Download/apk"
        Download_Photo = "$Download/photo"
        Download_Video = "$Download/Video"

        Cache = "$Root/cache"
        Cache_Photo = "$Cache/photo"
        Cache_Video = "$Cache/Video"
    }
}
