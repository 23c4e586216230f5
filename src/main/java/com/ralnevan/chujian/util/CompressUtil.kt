/*
 * Compresses images with Luban into AppPath.COMPRESS_DIR, skipping empty paths and GIFs, and
 * reports progress through a single callback. The callback receives 0 when compression starts, the
 * running count of finished files after each success, and -1 with a null list on the first error.
 * The list passed to the callback is the same growing compressList each time. The single-path
 * overload wraps the path in a list and delegates to the list version.
 */
package com.ralnevan.chujian.util

import android.content.Context
import android.text.TextUtils
import com.hm.library.ui.resource.tiptoast.TipsToast
import com.orhanobut.logger.Logger
import com.ralnevan.chujian.app.AppPath
import java.io.File
import top.zibin.luban.Luban
import top.zibin.luban.OnCompressListener

object CompressUtil {

    /**
     * callback
     *witchIndex 图片下标
    -1=失败
    0=开始
    大于0开始返回下标
    返回下标等于图片数量的时候代表压缩完毕
     */
    fun compress(
        context: Context, file: String, ignoreBy: Int = 100, callback: (witchIndex: Int, fileList: List<String>?) -> Unit
    ) {
        compress(context, arrayListOf(file), ignoreBy, callback)
    }

    fun compress(
        context: Context,
        fileList: ArrayList<String>,
        ignoreBy: Int = 100,
        callback: (witchIndex: Int, fileList: ArrayList<String>?) -> Unit,
    ) {

        try {
            val compressList = arrayListOf<String>()
            // ignoreBy is passed to Luban as its size threshold, below which Luban leaves a file
            // uncompressed.
            Luban.with(context).load(fileList).ignoreBy(ignoreBy).setFocusAlpha(true)
                .setTargetDir(AppPath.COMPRESS_DIR).filter { path ->
                    (!TextUtils.isEmpty(path) && !(path.lowercase().endsWith(".gif")))
                }.setCompressListener(object : OnCompressListener {
                    override fun onStart() {
                        callback(0, compressList)
                    }

                    override fun onSuccess(file: File?) {
                        Logger.e("${file?.absolutePath}")
                        file?.run {
                            compressList.add(absolutePath)
                            // The index passed to the callback is the number of files finished so
                            // far, so the third success reports 3.
                            callback(compressList.size, compressList)
                        }
                    }

                    override fun onError(e: Throwable?) {
                        // Shows the error message as a warning toast before the callback reports
                        // -1.
                        TipsToast.showTipsWarning("${e?.message}")
                        callback(-1, null)
                    }

                }).launch()


        } catch (e: Exception) {

        }
    }

}
