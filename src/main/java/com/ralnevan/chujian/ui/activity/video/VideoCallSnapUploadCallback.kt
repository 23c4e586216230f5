/*
 * Handles a captured snapshot by taking the first file path, checking the OSS token and uploading
 * the image to the user bucket. The object name is built from the path, the call's ssid and a
 * formatted timestamp. A success message deletes the local file and passes the timestamp string to
 * callback. A negative code deletes the file and clears the cached token.
 */
package com.ralnevan.chujian.ui.activity.video

import android.text.TextUtils
import com.hm.aliyun.oss.OSSController
import com.orhanobut.logger.Logger
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.config.OSSConfig
import com.ralnevan.chujian.controller.UserController
import java.io.File
import java.util.Date
import kotlin.jvm.internal.Ref

internal class VideoCallSnapUploadCallback(
    private val videoCallActivity: VideoCallActivity,
    private val filePath: Ref.ObjectRef<String>,
    private val callback: (String) -> Unit,
) : (Int, ArrayList<String>?) -> Unit {

    override fun invoke(type: Int, data: ArrayList<String>?) {
        // With a null or empty list there is nothing to upload, so it returns quietly.
        if (data.isNullOrEmpty()) {
            return
        }
        // The path is written into the shared ObjectRef, so the holder of that reference sees the
        // chosen file.
        filePath.element = data[0]
        App.instance.checkOssToken { result ->
            if (result) {
                val dateStr = OSSConfig.format.format(Date())
                val hashCode = OSSConfig.nameForVideoSnap(filePath.element, videoCallActivity.call.ssid, dateStr)
                OSSController.upload(filePath.element!!, hashCode, UserController.sysConfig.usrOssBucket) { code: Int, msg: String? ->
                    if (code < 0) {
                        Logger.e("鉴黄截图上传失败")
                        App.ossToken = null
                        File(filePath.element).delete()
                        Logger.e("$msg")
                    } else if (!TextUtils.isEmpty(msg)) {
                        // A non-negative code without a "success" message does nothing and keeps
                        // the file.
                        if (msg!!.startsWith("success")) {
                            File(filePath.element).delete()
                            callback(dateStr)
                        }
                    }
                }
            } else {
                videoCallActivity.showTipsWarning("上传异常，请稍后再试")
            }
        }
    }
}
