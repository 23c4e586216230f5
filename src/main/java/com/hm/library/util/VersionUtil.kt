/*
 * Downloads an app update APK, reports progress through a loading dialog, an optional status-bar
 * notification and an optional response callback, then installs the file after a delay. init must
 * run first, because the notification and install steps use the stored context, notification
 * manager and app name. currentProgress, notification and builder are object-level state shared by
 * every download. When the download or the install fails, the update URL can be opened in a
 * browser chooser instead.
 */
package com.hm.library.util

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.text.TextUtils
import com.hm.library.app.Path
import com.hm.library.base.BaseActivity
import com.hm.library.http.HMRequest
import com.hm.library.http.HttpResponse
import com.hm.library.http.VersionModel
import com.orhanobut.logger.Logger
import java.io.File

object VersionUtil {

    /**
     * Null until init runs, yet the notification and install paths dereference it with !!.
     */
    private var context :Context?= null

    private var nm : NotificationManager?= null
    private var notification : Notification?= null
    private var builder : Notification.Builder ?= null
    /**
     * A fixed id, so each progress notify replaces the same entry and cancel removes it.
     */
    private var notificationId = 224
    private var appName : String?= ""
    /**
     * Last reported percent; reset to -1 at the start of each update so the first report always
     * passes the repeat filter.
     */
    private var currentProgress = -1

    fun init(context:Context){
        nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        this@VersionUtil.context = context
        appName = DeviceInfoUtil.getAppName(context)
    }

    fun show(act : BaseActivity, version: VersionModel.VersionInfo, showDialog:Boolean, showLoading:Boolean, showNotification:Boolean = false, installOnFinished : Boolean = true, browserOnFailed : Boolean = true, response : HttpResponse<File>?= null, startInstanll: ()-> Unit){
        if(TextUtils.isEmpty(version.url))return
    }

    fun update(act: BaseActivity, version: VersionModel.VersionInfo, showLoading:Boolean, showNotification:Boolean = false, installOnFinished : Boolean = true, browserOnFailed : Boolean = true, response : HttpResponse<File>?= null, startInstanll: ()-> Unit){
        currentProgress = -1
        if(showLoading){
            act.showLoading("新版本下载中...", cancelable = false, showProgress = false)
        }
        // The callback's progress of -1 signals failure, and a non-null file signals a finished
        // download.
        HMRequest.download(version.url!!, Path.download_Apk, "update.apk", true, false, act, true, 0, false){ progress, file ->
            if(progress == -1) {
                // The response callback gets -1f and a null file on failure.
                response?.onResponse(-1f, null)
                if(browserOnFailed && !TextUtils.isEmpty(version.url))openBrowser(act, version.url!!)
            }else{
                // skip repeated progress reports until the file arrives
                if(!(currentProgress == progress && file == null)) {
                    currentProgress = progress
                    if(showLoading)act.showLoading("新版本下载中...\n$progress%", cancelable = false, showProgress = false)
                    if(showNotification) {
                        // The first report creates notification, but only the builder is posted.
                        // notification is never reset, so later reports, and later downloads,
                        // rebuild the builder with percent text.
                        if(notification == null){
                            notification = Notification()
                            notification!!.icon = android.R.drawable.stat_sys_download
                            notification!!.tickerText = "${appName}开始下载"
                            notification!!.`when` = System.currentTimeMillis()
                            notification!!.defaults = Notification.DEFAULT_LIGHTS
                            notification!!.flags = Notification.FLAG_ONGOING_EVENT or Notification.FLAG_NO_CLEAR
                            builder = Notification.Builder(context)
                            builder!!.setContentTitle(appName)
                            builder!!.setContentText("${appName}开始下载")
                            builder!!.setSmallIcon(android.R.drawable.stat_sys_download)
                        }else{
                            builder = Notification.Builder(context)
                            builder!!.setContentTitle("${appName}正在下载")
                            builder!!.setContentText("$progress%")
                            builder!!.setSmallIcon(android.R.drawable.stat_sys_download)
                        }
                        nm!!.notify(notificationId, builder!!.notification)
                    }

                    if(file != null){
                        act.cancelLoading()
                        // nm is only set by init, so this line also depends on init having run.
                        nm!!.cancel(notificationId)
                        if(installOnFinished){
                            // The install runs 2000 ms later on the looper of the thread that runs
                            // this callback. If AdbUtil.instanll returns false, the browser
                            // fallback applies.
                            Handler().postDelayed({
                                Logger.e("开始安装")
                                startInstanll()
                                if (!AdbUtil.instanll(file, context!!)) {
                                    if(browserOnFailed)openBrowser(context!!, version.url!!)
                                }
                            }, 2000)
                        }
                    }
                    // A finished file always reports 100f; for example, progress 99 with a file
                    // gives 100f.
                    response?.onResponse(if(file != null)100f else progress.toFloat(), file)
                }
            }
        }
    }

    fun openBrowser(context : Context, url : String){
        try{
            val intent =  Intent()
            intent.action = "android.intent.action.VIEW"
            intent.data = Uri.parse(url)
            // The chooser opens only when some activity handles VIEW for this URL; any exception
            // is swallowed, so failure is silent.
            if (intent.resolveActivity(context!!.getPackageManager()) != null) {
                context.startActivity(Intent.createChooser(intent, "请选择下载方式"))
            }
        }catch (e:Exception){
        }
    }
}
