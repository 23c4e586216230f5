/*
 * On a true flag, deletes the user's album image from the user OSS bucket in sysConfig and logs
 * the outcome; false does nothing.
 */
package com.ralnevan.chujian.ui.activity.mine.personal

import com.hm.aliyun.oss.OSSController
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.controller.UserController

class DeleteOssFileAction(private val fileName: String) : Function1<Boolean, Unit> {
    override fun invoke(success :Boolean) {
        if (success) {
            // For uid 12 and fileName abc the key is 12/album/abc.png.
            val oss = "${App.instance.uid}/album/$fileName.png"
            OSSController.delete (
                    oss,
                    UserController.sysConfig.usrOssBucket,
                    DeleteOssDirCallback(oss)
            )
        }
    }
}
