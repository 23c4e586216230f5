/*
 * Decides from the login data whether an app update is due, offers it in a dialog, downloads the
 * APK and starts its installation. Results go to the callback as codes: 0 means no update is
 * needed, -1 means failure, and 3 means the download finished and install is starting.
 * checkVersion stores the update type, and doUpdate reads it later, so checkVersion must run
 * first. Type 1 lets the dialog be dismissed. Type 2 is forced: a failed download ends in a dialog
 * that exits the app instead of reporting -1.
 */
package com.ralnevan.chujian.controller

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.view.View
import com.hm.library.app.Path
import com.hm.library.base.BaseActivity
import com.hm.library.http.HMRequest
import com.hm.library.ui.resource.tiptoast.TipsToast
import com.hm.library.ui.resource.view.BaseDialog
import com.hm.library.util.FileProviderUtil
import com.orhanobut.logger.Logger
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.http.UserLoginData
import com.ralnevan.chujian.ui.view.dialog.VersionDialog
import java.io.File

//版本更新管理器
object VersionController {

    private lateinit var mData: UserLoginData

    private var mUpdateType: Int = 0

    //判断版本更新，是否需要更新取决于后台
    fun checkVersion(context: Context, data: UserLoginData, callback: (Int) -> Unit) {
        // A type of 0 answers at once without showing any dialog.
        val type = data.updateType(context)

        when (type) {
            0 -> callback(0) //无需更新

            else -> {
                mData = data
                mUpdateType = type

                VersionDialog(context)
                    .builder
                    .setTitle(data.lastVersionTitle)
                    .setName(data.lastVersionName)
                    .setContent(data.lastVersionContent)
                    .setUrl(data.lastVersionUrl)
                    .setCancelable(type == 1)
                    .setCallback(callback)
                    .show()
            }
        }
    }


    //下载后台返回的最新版app
    fun doUpdate(context: Context, url: String?, callback: (Int) -> Unit) {
        // A null or empty URL fails before any loading indicator is shown.
        if (TextUtils.isEmpty(url)) {
            TipsToast.showTipsWarning("下载地址异常")
            callback(-1)
            return
        }

        if (context is BaseActivity)
            context.showLoading("下载中...", false, false)

        // The completion handler has three cases: progress -1 means failure, a null file means
        // progress, and a file means the download finished.
        HMRequest.download(url!!, Path.download_Apk, "update.apk",
            true, false, completionHandler = { progress, file ->

                if (progress == -1) {
                    if (context is BaseActivity)
                        context.cancelLoading()

                    // For a forced update, failure never reaches the callback. Both buttons end
                    // with exiting the app.
                    if (mUpdateType == 2) {
                        BaseDialog(context, R.layout.v_my_base_dialog)
                            .builder
                            .create()
                            .setTitle("更新失败")
                            .setMessage("请重新更新，或到应用市场下载最新版本")
                            .setCancelable(false)
                            .setCanceledOnTouchOutside(false)
                            .setOnLeftClickListener("退出", View.OnClickListener {
                                App.getInstance().exit()
                            })
                            .setOnRightClickListener("前往市场", View.OnClickListener {
                                // If no app handles the market URI, startActivity throws. The user
                                // then gets a toast, and the app still exits.
                                try {
                                    val intent = Intent(Intent.ACTION_VIEW)
                                    val uri = Uri.parse(
                                        "market://details?id=${context.packageName}"
                                    )
                                    intent.data = uri
                                    context.startActivity(intent)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    TipsToast.showTipsWarning("您的手机上没有安装应用市场")
                                }

                                App.getInstance().exit()
                            })
                            .show()

                    } else
                        callback(-1)

                } else if (file == null) {
                    if (context is BaseActivity)
                        // The loading text is replaced on each progress report, so 42 shows as
                        // 42%.
                        context.showLoading("下载中...\n${progress}%", false, false)
                } else {
                    if (context is BaseActivity)
                        context.cancelLoading()

                    // Code 3 is sent before install starts, and the boolean that install returns
                    // is not used here.
                    callback(3)
                    install(context, file)
                }
            })
    }


    //安装下载好的apk
    fun install(context: Context, file: File): Boolean {
        try {
            val mIntent = Intent(Intent.ACTION_VIEW)
            mIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            FileProviderUtil.setIntentDataAndType(
                context,
                mIntent,
                "application/vnd.android.package-archive",
                file
            )

            // Logging is wrapped separately so that it cannot stop the install.
            try {
                Logger.e(mIntent.data.toString())
            } catch (e: Exception) {

            }

            context.startActivity(mIntent)
            return true
        } catch (e: Exception) {
            Logger.e(e.message.toString())
        }

        return false
    }


}
