/*
 * Reacts to progress reports from one photo upload on PersonalDeatilActivity. A progress of -1
 * means failure, 1 to 99 updates the loading text, and any other value with a result starting with
 * "success" records the file's MD5 and calls uploadPhoto again with the same callback.
 */
package com.ralnevan.chujian.ui.activity.mine.personal

import android.text.TextUtils
import com.hm.library.util.FileUtil
import com.orhanobut.logger.Logger
import com.ralnevan.chujian.app.App
import java.io.File

class PhotoUploadCallback(private val activity: PersonalDeatilActivity, private val callback:(progress:Int)->Unit,private val path:String) : (Int, String?) -> Unit {

    override fun invoke(progress: Int, result: String?) {
        if (progress == -1) {
            // On failure the collected photos are cleared, App.ossToken is reset and callback
            // receives -1.
            activity.cancelLoading()
            activity.showTipsWarning("图片上传失败，请稍后再试")
            if (App.instance.debugMode) {
                activity.runDelayed({
                    activity.showTipsMessage(result.toString())
                }, 3000)
            }
            activity.photos.clear()
            App.ossToken = null
            Logger.e(result.toString())
            callback.invoke(-1)
        } else if (progress > 0 && progress < 100) {
            // For example, 2 photos done out of 5 selected at 40% shows 2/5 and 40%.
            activity.showLoading("图片上传中\n${activity.photos.size}/${activity.selectionData.size}\n$progress%", false, false)
        } else {
            if (!TextUtils.isEmpty(result)) {
                if (result?.startsWith("success") == true) {
                    val file = File(path)
                    val md5 = FileUtil.getFileMD5(file)
                    // A null MD5, or one already in the list, leaves photos unchanged, so one file
                    // never counts twice.
                    if (md5 != null && !activity.photos.contains(md5)) {
                        activity.photos.add(md5)
                    }
                    activity.uploadPhoto(callback)
                }
            }
        }
    }
}
