/*
 * Gates a launch screen on runtime permissions: checkParams starts the request instead of letting
 * setup go on, and the permission callback decides what happens next. A full grant records
 * hasPermissions, closes any open explanation dialog and runs initUI. A partial grant or a refusal
 * shows a dialog that cannot be dismissed, offering either a cache clear or the app's settings
 * page. hasPermissions keeps a later denial callback from covering a screen that was already
 * granted.
 */
package com.hm.library.base

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import com.hjq.permissions.OnPermission
import com.hjq.permissions.XXPermissions
import com.hm.library.app.HMApp
import com.hm.library.ui.resource.view.BaseDialog
import com.orhanobut.logger.Logger

/**
 * desc：基类页面 (启动页使用)
 * 检测权限，有权限继续往下走，没有权限就弹框解释，可前往设置或重新打开
 *
 */
abstract class BaseLogoActivity : BaseActivity() {
    var requestAgain = false// 是否已跳转设置页，需再次请求权限

    /**
     * Set from the all flag before either handler runs, so onPermissionsDenied returns early once
     * every permission was granted.
     */
    private var hasPermissions = false //是否已获得权限

    var dialog: BaseDialog.Builder? = null

    // 动态权限集合
    open var permissions: List<String> = arrayListOf(
        Manifest.permission.WRITE_EXTERNAL_STORAGE, // 存储权限
        Manifest.permission.READ_PHONE_STATE // 电话状态
    )

    //请求权限，由权限回调继续初始化
    override fun checkParams(): Boolean {
        requestPermissions()
        // Returning false stops setup here; initUI is invoked later only from
        // onPermissionsGranted.
        return false
    }

    /**
     * 请求动态权限
     */
    open fun requestPermissions() {
        val xPermission = XXPermissions.with(this)
        xPermission.permission(permissions)
            .request(object : OnPermission {
                override fun hasPermission(granted: List<String>, all: Boolean) {
                    //是否拥有请求的权限
                    hasPermissions = all
                    // A partial grant goes down the denial path with never forced to false, and it
                    // passes the granted list rather than a denied one.
                    if (all) onPermissionsGranted(granted, all)
                    else onPermissionsDenied(granted, false)
                }

                override fun noPermission(denied: List<String>, never: Boolean) {
                    onPermissionsDenied(denied, never)
                }
            })
    }

    /**
     * 获取权限成功时
     */

    open fun onPermissionsGranted(granted: List<String>, all: Boolean) {
        Logger.e("onPermissionsGranted")
        hasPermissions = true
        dialog?.cancel()
        initUI()
    }

    /**
     * 获取权限失败
     */
    open fun onPermissionsDenied(denied: List<String>, never: Boolean) {
        if (hasPermissions) return
        Logger.e("onPermissionsDenied")

        dialog?.cancel()
        // The old dialog is cancelled before a new one is built, so repeated denials leave only
        // one dialog on screen.
        dialog = BaseDialog(this).builder
            .create()
            .setCancelable_2(false)
            .setCanceledOnTouchOutside_2(false)
            .setTitle_2("需要以下权限才可正常使用:")
            .setMessage_2("存储权限：\n存储图片，降低流量消耗\n\n硬件权限：\n根据设备信息登录账号，恢复记录等\n\n位置权限：\n提供精准服务")
            .setOnLeftClickListener("重新打开", View.OnClickListener {
                showTips("已尝试清除缓存，请重新打开")
                // cleanCache runs one second after the tip is shown.
                runDelayed({
                    HMApp.self.cleanCache()
                }, 1000)
            })
            .setOnRightClickListener("前往设置", View.OnClickListener {
                toSetting()
                finish()
            })
        dialog!!.show()
    }

    /**
     * 跳转系统设置
     */
    open fun toSetting() {
        try {
            requestAgain = true
            val intent = Intent()
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            val uri = Uri.fromParts("package", packageName, null)
            intent.data = uri
            startActivity(intent)
        } catch (e: Exception) {
            // If the app details page cannot be opened, the general settings screen opens instead,
            // without the new-task flag.
            startActivity(Intent(Settings.ACTION_SETTINGS))
        }
    }
}
