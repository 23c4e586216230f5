/*
 * Validates a stored login result and walks the user through the steps needed before the app may
 * proceed. checkLogin fills the shared state (context, login data, user info, final callback),
 * blocks disabled accounts, runs the version check, then initController, and finally
 * checkUserInfoStatus. checkUserInfoStatus decides whether the final callback fires or the user is
 * first sent to phone binding or profile completion. reLogin reuses the user info saved by
 * checkLogin, so checkLogin must have succeeded first.
 */
package com.ralnevan.chujian.controller

import android.content.Context
import android.text.TextUtils
import com.hm.aliyun.oss.BucketEndPoint
import com.hm.aliyun.oss.OSSController
import com.hm.library.ui.resource.tiptoast.TipsToast
import com.hm.library.util.Md5Util
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.http.SysConfig
import com.ralnevan.chujian.http.UidChalln
import com.ralnevan.chujian.http.UserInfo
import com.ralnevan.chujian.http.UserLoginData
import com.ralnevan.chujian.ui.activity.welcome.SupplementaryActivity
import com.ralnevan.chujian.ui.view.dialog.BindPhoneDialog
import org.jetbrains.anko.internals.AnkoInternals

/**
 * @desc    用户控制器
 */
object UserController {

    private lateinit var mContext: Context
    private lateinit var mLoginData: UserLoginData
    lateinit var sysConfig: SysConfig
    private lateinit var mUserInfo: UserInfo

    private var mCallback: (Boolean) -> Unit = {}


    /**
     * Hashes uid, challn and uid again, concatenated, with length 32; for uid "a" and challn "b"
     * the input is "aba". If either part is empty, it returns an empty string and hashes nothing.
     */
    fun authCode(uidChalln: UidChalln): String =
        if (!TextUtils.isEmpty(uidChalln.uid) && !TextUtils.isEmpty(uidChalln.challn)) {
            Md5Util.md5("${uidChalln.uid}${uidChalln.challn}${uidChalln.uid}", 32)
        } else {
            ""
        }

    //检查登录有效性
    fun checkLogin(context: Context, loginData: UserLoginData?, callback: (Boolean) -> Unit) {
        // Login counts as valid only with a non-empty token and user info present; otherwise the
        // callback gets false right away.
        if (loginData != null
            && !TextUtils.isEmpty(loginData.token)
            && loginData.userInfo != null
        ) {
            mContext = context
            mLoginData = loginData
            mUserInfo = loginData.userInfo!!
            mCallback = callback

            // A status of 0 stops the flow before any later step runs.
            if (mUserInfo.status == 0) {
                TipsToast.showTipsWarning("账号已禁用，详情请咨询客服")
                return callback(false)
            }

            App.getInstance().userLoginData = mLoginData

            // Only a true result continues, and doLogin_checkVersion forwards only codes 0, 1 and
            // -1. Any other code goes nowhere, and callback is not called.
            doLogin_checkVersion {
                if (it) {
                    initController {
                        if (it) {
                            checkUserInfoStatus()
                        } else {
                            TipsToast.showTipsWarning("初始化失败，请重新登录")
                            callback(false)
                        }
                    }
                }
            }
        } else {
            callback(false)
        }
    }

    //重新检查用户资料状态
    fun reLogin(context: Context, callback: (Boolean) -> Unit) {
        mContext = context
        mCallback = callback

        // Relies on mUserInfo from an earlier checkLogin, since this lateinit field is not set
        // here.
        checkUserInfoStatus()
    }

    //登录获取token成功后检查是否需要更新app
    private fun doLogin_checkVersion(callback: (Boolean) -> Unit) {
        VersionController.checkVersion(mContext, mLoginData) {
            when (it) {
                0, 1 -> callback(true)
                -1 -> {
                    TipsToast.showTipsWarning("下载失败，请稍后再试")
                    callback(true)
                }
            }
        }
    }


    /**
     * Status 2 shows the bind dialog and re-runs this check when its chain finishes. Statuses 0
     * and 1 open SupplementaryActivity without calling mCallback. Any other value reports success.
     */
    fun checkUserInfoStatus() {
        when (mUserInfo.infoStatus) {

            2 -> BindPhoneDialog(mContext).builder.setCallbackChain {
                checkUserInfoStatus()
            }.show()

            0, 1 -> AnkoInternals.internalStartActivity(mContext, SupplementaryActivity::class.java, arrayOf())
            else -> {
                mCallback(true)
            }
        }
    }


    //初始化OSS
    fun initController(callback: (Boolean) -> Unit) {
        // Without a sysConfig there is nothing to configure, so initialisation fails.
        if (mLoginData.sysConfig == null) {
            callback(false)
            return
        }

        // Readers of the public sysConfig must wait until this assignment, or the lateinit access
        // throws.
        sysConfig = mLoginData.sysConfig!!

        // A null bucket or endpoint makes a !! throw. The catch turns that into a false result.
        try {
            OSSController.init(App.getInstance())
            OSSController.setEndPoints(
                arrayListOf(
                    BucketEndPoint(sysConfig.usrOssBucket!!, sysConfig.usrOssEndPoint!!),
                    BucketEndPoint(sysConfig.sysOssBucket!!, sysConfig.sysOssEndPoint!!),
                    BucketEndPoint(sysConfig.appOssBucket!!, sysConfig.appOssEndPoint!!)
                )
            )
            // setEndPoints drops the storage clients; only a fresh token builds them again
            App.ossToken = null

            // The token check's result becomes the result of initialisation.
            App.getInstance().checkOssToken {
                callback(it)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            callback(false)
        }
    }


}
