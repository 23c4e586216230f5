/*
 * Application object that holds the signed-in session in memory, configures the request layer and
 * third-party SDKs at startup, and tears the session down on logout. The property forms and
 * getters derive user fields from userLoginData, myInfo and myWallet, and fall back to fixed
 * defaults when these are absent. Requests are built with createParams or
 * createParamsByTokenAndUid and signed by createHeader, which both refreshMyWallet, refreshMyInfo
 * and checkOssToken use. checkOssToken caches the storage token in the companion and hands a fresh
 * one to OSSController. logout clears this state and sets isLogout, so that repeated calls are
 * dropped.
 */
package com.ralnevan.chujian.app

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.text.TextUtils
import android.util.Log
import com.fm.openinstall.OpenInstall
import com.hm.amap.location.LocationController
import com.hm.amap.search.PoiSearchController
import com.hm.library.app.Cacher
import com.hm.library.app.Config
import com.hm.library.app.HMActivityManager
import com.hm.library.app.HMApp
import com.hm.library.app.Path
import com.hm.library.base.BaseActivity
import com.hm.library.http.HMRequest
import com.hm.library.http.Method
import com.hm.library.ui.resource.material.MaterialBackgroundDetector
import com.hm.library.util.ArgumentUtil
import com.hm.library.util.Md5Util
import com.hm.library.util.NotifyUtil
import com.hm.onekey.login.OKLoginListener
import com.hm.onekey.login.OneKeyLoginController
import com.hm.third.login.ThridLoginListener
import com.hm.third.login.wechat.WXLoginController
import com.lzf.easyfloat.EasyFloat
import com.orhanobut.logger.Logger
import com.previewlibrary.ZoomMediaLoader
import com.quasavel.daemon.ForegroundNotificationUtils
import com.quasavel.daemon.watch.WatchProcessPrefHelper
import com.ralnevan.chujian.R
import com.ralnevan.chujian.controller.KmsgController
import com.ralnevan.chujian.controller.ResourceController
import com.ralnevan.chujian.http.ExceptionInfo
import com.ralnevan.chujian.http.HttpUrl
import com.ralnevan.chujian.http.OssToken
import com.ralnevan.chujian.http.OssTokenModel
import com.ralnevan.chujian.http.MineInfoModel
import com.ralnevan.chujian.http.WalletModel
import com.hm.aliyun.oss.OSSController
import com.ralnevan.chujian.http.UidChalln
import com.ralnevan.chujian.http.UserInfo
import com.ralnevan.chujian.http.UserLoginData
import com.ralnevan.chujian.http.WalletInfo
import com.ralnevan.chujian.ui.activity.welcome.LogoActivity
import com.ralnevan.chujian.ui.helper.PhotoViewImageLoader
import com.ralnevan.chujian.util.CityUtil
import com.ralnevan.chujian.wxapi.WXPayEntryActivity
import com.tencent.bugly.crashreport.CrashReport

/**
 * Session data lives in instance fields, while settings flags and the storage token live in the
 * companion, so they can be read without an App reference.
 */
class App : HMApp() {
    companion object {
        lateinit var instance: App
        @JvmName("getApp") fun getInstance(): App = instance

        /**
         * Cacher keys: key_uid_challn is written by updateUser and read back in initConfig,
         * key_plat is read only in debug mode, and the three can* keys are read in initConfig.
         */
        val key_uid_challn = "key_uid_challn"
        val key_plat = "key_plat"
        val key_canSound = "key_canSound"
        val key_canVibrate = "key_canVibrate"
        val key_canNotify = "key_canNotify"

        var debug_user_id: String? = null
        /**
         * The three notification flags start as true and are reset to true if reading them from
         * the cache throws.
         */
        var canVibrate = true
        var canSound = true
        var canNotify = true
        var defaultAgent = 1
        var defaultPlat = 1
        var checkPGYUpdate = false
        var ossToken: OssToken? = null
        /**
         * Set by logout and not cleared anywhere in this class, so once it is set, only a forced
         * logout runs again.
         */
        var isLogout = false

        var app_name: String = "陌对"
    }


    var uidChalln: UidChalln? = null
    var userLoginData: UserLoginData? = null
    var myInfo: UserInfo? = null
    var myWallet: WalletInfo? = null

    // Property forms of the getters below, for the callers that read them as properties.
    @get:JvmName("userInfoProperty") val userInfo: UserInfo? get() = getUserInfo()
    @get:JvmName("uidProperty") val uid: Int get() = getUid()
    @get:JvmName("uNameProperty") val uName: String get() = getUName()
    @get:JvmName("uSexProperty") val uSex: Int get() = getUSex()
    @get:JvmName("uHeadProperty") val uHead: String get() = getUHead()
    @get:JvmName("myAgaricProperty") val myAgaric: Int get() = getMyAgaric()
    @get:JvmName("myIntegralProperty") val myIntegral: Int get() = getMyIntegral()
    @get:JvmName("isVipProperty") val isVip: Boolean get() = isVip()
    @get:JvmName("myTypeProperty") val myType: Int get() = getMyType()
    @get:JvmName("debugModeProperty") val debugMode: Boolean get() = HMApp.debugMode

    /**
     * Returns null whenever no login data is held, which every getter below treats as the
     * signed-out state.
     */
    fun getUserInfo(): UserInfo? {
        userLoginData?.let { return it.userInfo }
        return null
    }


    fun getUserToken(): String? {
        return userLoginData?.token
    }

    /**
     * Returns 0 when signed out, so callers cannot tell this apart from a real uid of 0.
     */
    fun getUid(): Int {
        getUserInfo()?.let {
            return it.uid
        }
        return 0
    }

    /**
     * Prefers nickName over nickname. For example, nickName "" and nickname "Li" gives "Li".
     * Returns "" when both are blank or no user is held.
     */
    fun getUName(): String {
        getUserInfo()?.let { info ->
            if (!info.nickName.isNullOrEmpty()) {
                return info.nickName!!
            }
            if (!info.nickname.isNullOrEmpty()) {
                return info.nickname!!
            }
            return ""
        }
        return ""
    }

    /**
     * Falls back to 1 when there is no user.
     */
    fun getUSex(): Int {
        getUserInfo()?.let { return it.sex }
        return 1
    }

    /**
     * Reads myInfo rather than login data, so this is "" until refreshMyInfo has stored a profile
     * with a non-empty headUrl.
     */
    fun getUHead(): String {
        myInfo?.let { return if (it.headUrl.isNullOrEmpty()) "" else it.headUrl!! }
        return ""
    }

    /**
     * Wallet values are 0 until refreshMyWallet has stored a wallet.
     */
    fun getMyAgaric(): Int {
        myWallet?.let { return it.agaric }
        return 0
    }

    fun getMyIntegral(): Int {
        myWallet?.let { return it.integral }
        return 0
    }

    /**
     * True only when is_vip is exactly 1. A value of 2 or 0, or no profile at all, gives false.
     */
    fun isVip(): Boolean {
        myInfo?.let { return it.is_vip == 1 }
        return false
    }

    /**
     * Falls back to 1 when no profile is loaded.
     */
    fun getMyType(): Int {
        myInfo?.let { return it.type }
        return 1
    }

    /**
     * Overwrites myWallet with whatever comes back, so a failed response leaves it null before the
     * callback runs.
     */
    fun refreshMyWallet(callback: (WalletInfo?) -> Unit = {}) {
        val params = createParamsByTokenAndUid()
        HMRequest.go<WalletModel>(HttpUrl.mine_wallet, params, header = createHeader(params)) {
            myWallet = it?.data?.wallet
            callback(myWallet)
        }
    }

    /**
     * Same flow as refreshMyWallet. A failed response sets myInfo to null, which resets getUHead,
     * isVip and getMyType to their defaults.
     */
    fun refreshMyInfo(callback: (UserInfo?) -> Unit = {}) {
        val params = createParamsByTokenAndUid()
        HMRequest.go<MineInfoModel>(HttpUrl.mine_home, params, header = createHeader(params)) {
            myInfo = it?.data?.info
            callback(myInfo)
        }
    }

    override fun onCreate() {
        // Both instance fields are assigned before super.onCreate runs.
        HMApp.instance = this
        App.instance = this
        super.onCreate()

        // Channel, icon, title and text for the notification the keep-alive foreground service
        // shows.
        ForegroundNotificationUtils.setChannelId("notify")
        ForegroundNotificationUtils.setResId(R.mipmap.icon_logo)
        ForegroundNotificationUtils.setNotifyTitle(app_name)
        ForegroundNotificationUtils.setNotifyContent("保持在线状态")

        // May be null, in which case none of the branches below match.
        val processName = getProcessName(applicationContext)

        // Only the watchdog process does any work here: it records which service class to watch.
        // The other two branches just log.
        if (packageName == processName) {
            //主进程
            Log.d("wsh-daemon", "启动主进程")
        } else if ((packageName + ":work") == processName) {
            //工作进程
            Log.d("wsh-daemon", "启动了工作进程")
        } else if ((packageName + ":watch") == processName) {
            //看门狗进程
            WatchProcessPrefHelper.mWorkServiceClass = MainWorkService::class.java
            Log.d("wsh-daemon", "启动了看门狗进程")
        }
    }


    /**
     * Called with no argument, this clears both the field and the cached copy. The crash reporter
     * then gets the string "null" as the user id.
     */
    fun updateUser(uidChalln: UidChalln? = null) {
        this.uidChalln = uidChalln
        Cacher.set(key_uid_challn, uidChalln)
        try {
            CrashReport.setUserId(uidChalln?.uid.toString())
        } catch (ignored: Exception) {
        }
    }

    /**
     * Time of the last confirmation that a token was still valid. The value -1 means there has
     * never been one.
     */
    var checkOssTokenTime = -1L

    fun checkOssToken(callback: (Boolean) -> Unit = {}) {
        // Within 3000 ms of a confirmation, the call returns true at once and skips every check
        // below.
        if (ossToken != null && checkOssTokenTime != -1L && (System.currentTimeMillis() - checkOssTokenTime) < 3000) {
            callback(true)
            return
        }
        if (getUserInfo() == null || getUserToken().isNullOrEmpty()) {
            Logger.e("checkOssToken user is empty")
            callback(false)
            return
        }
        // drop a token that is expired or expires within a minute
        ossToken?.let {
            // expiration is compared after being multiplied by 1000, so it is in seconds. With now
            // at 1,000,000 ms and expiration 1030, the token has 30,000 ms left, which is under
            // 60,000, so it is dropped.
            if (it.expiration * 1000 >= System.currentTimeMillis()) {
                if (ossToken!!.expiration * 1000 - System.currentTimeMillis() < 60 * 1000) {
                    Logger.e("ossToken need refresh")
                    ossToken = null
                }
            } else {
                Logger.e("ossToken need refresh")
                ossToken = null
            }
        }
        if (ossToken == null) {
            // These params are built by hand without agent or plat and carry uid and token. The
            // request retries up to 2 times.
            val params = HashMap<String, Any>()
            params["uid"] = getUserInfo()!!.uid
            params["token"] = getUserToken()!!
            HMRequest.go<OssTokenModel>(HttpUrl.system_getOssToken, params, header = createHeader(params), retryNum = 2) { result ->
                ossToken = result?.data
                Logger.e("ossToken stful empty , obj?null=${ossToken == null} , ${ossToken?.expiration}")
                if (ossToken == null) {
                    callback(false)
                } else {
                    // The timestamp is only stamped when a token is present. A failed fetch never
                    // opens the 3 s shortcut. The storage clients are built with the new token.
                    OSSController.ready(ossToken!!.accessKeyId ?: "", ossToken!!.accessKeySecret ?: "", ossToken!!.securityToken ?: "", CheckOssTokenLambda(this, callback))
                }
            }
        } else {
            // The cached token is still good for over a minute. Stamping the time opens the 3 s
            // shortcut for the next calls.
            Logger.e("ossToken within validity : ${ossToken?.expiration}")
            checkOssTokenTime = System.currentTimeMillis()
            callback(true)
        }
    }


    /**
     * Sorts params by key, joins them as key=value with "&" and skips "token". It then prefixes
     * the held login token with no separator and MD5s the result. Example: {uid=5, token=t,
     * agent=1} with login token "abc" signs "abcagent=1&uid=5".
     */
    fun createHeader(params: HashMap<String, Any>): HashMap<String, String> {
        var params = params.entries.sortedBy {
            it.key
        }.associateBy({ it.key }, { it.value }).toMap(LinkedHashMap())

        var bf = ""
        for (p in params) {
            if (p.key != "token") {
                bf += "${p.key}=${p.value}&"
            }
        }
        // Strips the trailing "&". If token was the only key, bf stays empty and only the login
        // token is hashed.
        if (!TextUtils.isEmpty(bf)) {
            bf = bf.substring(0, bf.length - 1)
        }
        if (!TextUtils.isEmpty(userLoginData?.token)) {
            bf = "${userLoginData?.token}" + bf
        }
        val sign = Md5Util.md5(bf, 32)
        val header = createHeader()
        header["sign"] = sign
        return header
    }


    /**
     * Adds the agent and plat values loaded in setConfig (plat may be replaced in initConfig) on
     * top of the base params.
     */
    override fun createParams(): HashMap<String, Any> {
        val params = super.createParams()
        params["agent"] = defaultAgent
        params["plat"] = defaultPlat
        return params
    }


    /**
     * Calls super directly, so agent and plat are not added. uid and token are included only when
     * a non-empty token and a user are both present. Otherwise the base params are returned as
     * they are.
     */
    fun createParamsByTokenAndUid(): HashMap<String, Any> {
        val params = super.createParams()
        if (!TextUtils.isEmpty(userLoginData?.token) && getUserInfo() != null) {
            params["uid"] = getUserInfo()!!.uid
            params["token"] = userLoginData!!.token!!
        }
        return params
    }

    override fun setConfig() {
        super.setConfig()
        DebugMode = false
        defaultMode = 1
        // toInt throws if the agent or plat resource is not a whole number.
        defaultAgent = resources.getString(R.string.app_agent).toInt()
        defaultPlat = resources.getString(R.string.app_plat).toInt()

        app_name = resources.getString(R.string.app_name)

        AppConfig.url_user_agreement = resources.getString(R.string.url_user_agreement)
        AppConfig.url_privacy_olicy = resources.getString(R.string.url_privacy_olicy)

        autoLoadDevice = false

        // Every request is posted as JSON with 5 s timeouts. The message hook is set to a lambda
        // with an empty body.
        HMRequest.method = Method.POST_JSON
        HMRequest.readTimeOut = 5000
        HMRequest.connTimeOut = 5000
        HMRequest.baseNeedToastMSG = true
        HMRequest.parse = ExceptionInfo()
        HMRequest.showMessage = { newTag, message ->
        }

        BaseActivity.baseExitMode = 1

        if (Build.VERSION.SDK_INT >= 24) {
            // On API 24 and above the status bar color is set to 0, and below that to the dark
            // primary color resource.
            BaseActivity.baseStatusBarColor = 0
        } else {
            BaseActivity.baseStatusBarColor = R.color.colorPrimaryDark
        }
        MaterialBackgroundDetector.DEFAULT_COLOR = Color.parseColor("#8c8c8c")
    }

    override fun initConfig() {
        super.initConfig()

        AppPath.init(this, Path.cache)
        Debug.setCustomDatabaseFiles(this)
        EasyFloat.init(this, debugMode)
        // In debug mode a plat saved under key_plat replaces the resource value.
        if (debugMode) {
            defaultPlat = Cacher.get(key_plat, defaultPlat)
        }

        // Config.Mode 1 sets the test port to 0. Any other mode keeps its current value.
        KmsgController.testPort = if (Config.Mode == 1) 0 else KmsgController.testPort

        // If any read fails, all three flags go back to true, not just the one that failed.
        try {
            canVibrate = Cacher.get(key_canVibrate, true)
            canSound = Cacher.get(key_canSound, true)
            canNotify = Cacher.get(key_canNotify, true)
        } catch (e: Exception) {
            canVibrate = true
            canSound = true
            canNotify = true
        }

        // A cached value that cannot be read or cast is wiped, and uidChalln keeps its previous
        // value.
        try {
            uidChalln = Cacher.get(key_uid_challn) as UidChalln?
        } catch (e: Exception) {
            Cacher.set(key_uid_challn, null)
        }

        ZoomMediaLoader.getInstance().init(PhotoViewImageLoader())

        if (debugMode) {
            CrashReport.setIsDevelopmentDevice(this, true)
        }
        CrashReport.initCrashReport(this, AppConfig.appID_Bugly, debugMode)

        CityUtil.init(this)
        ResourceController.init(this)

        // Runs last, after the crash reporter and the city and resource helpers are set up.
        initSDK()

        Logger.e("Mode:${Config.EnvironmentName()}\nAgent:$defaultAgent\nPlat:${AppCode.agentName}\nName:$app_name")
    }


    fun initSDK() {
        LocationController.web_api_key = AppConfig.webApiKey_AMap

        LocationController.init(this)

        PoiSearchController.init(this)

        WXPayEntryActivity.init(this)

        // OpenInstall is initialized only in the main process. The other SDKs here are initialized
        // in whichever process calls initSDK.
        if (OpenInstall.isMainProcess(applicationContext)) {
            OpenInstall.init(this)
        }

        OneKeyLoginController.init(
            this,
            AppConfig.appID_shanyan,
            AppConfig.appKey_shanyan,
            object : OKLoginListener {
                override fun onResult(code: Int, msg: String?) {
                    // Code 0 is success and only posts an empty runnable after 800 ms. Any other
                    // code is logged with its message.
                    if (code == 0) {
                        handler?.postDelayed({ }, 800)
                    } else {
                        Logger.e("初始化 一键登录：code = $code , msg = $msg")
                    }
                }
            })

        WXLoginController.init(
            this,
            AppConfig.appID_WeChat,
            InitSdkLoginListener()
        )
        // The !! throws if init did not leave an instance to register.
        WXLoginController.instanse!!.register()
    }

    override fun logout(isSelf: Boolean, needRestart: Boolean) {
        // Ignores needRestart and always forwards a fixed expiry hint with force false.
        logout(isSelf, "登录状态已失效，请重新登录", false)
    }

    fun logout(isSelf: Boolean, hint: String? = "你已被强制离线", force: Boolean = false) {
        // Without force, every call after the first returns here.
        if (!force && isLogout) {
            return
        }
        isLogout = true
        // A null or empty hint falls back to the default forced-offline text.
        val h = if (TextUtils.isEmpty(hint)) "你已被强制离线" else hint
        // Session fields are cleared before the welcome screen starts, so no getter returns stale
        // user data.
        ossToken = null
        userLoginData = null
        myInfo = null
        myWallet = null
        try {
            NotifyUtil.clear()
        } catch (ignored: Exception) {
        }
        HMActivityManager.finishAllNoKeepResident()
        val intent = Intent(this, LogoActivity::class.java)
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
        // context, not from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The logout type and hint are passed only when the user did not sign out themselves.
        if (!isSelf) {
            intent.putExtra(ArgumentUtil.TYPE, "logout")
            intent.putExtra(ArgumentUtil.OBJ, h)
        }
        startActivity(intent)
        // Each cleanup step is wrapped on its own, so one that throws does not skip the rest.
        try {
            updateDevice()
        } catch (ignored: Exception) {
        }
        try {
            unBind()
        } catch (ignored: Exception) {
        }
        try {
            // With no argument this clears the cached uidChalln.
            updateUser()
        } catch (ignored: Exception) {
        }
        try {
            KmsgController.close()
        } catch (ignored: Exception) {
        }
    }


    /**
     * Finds this process by matching its pid in the running-process list. Returns null if the list
     * is null, the pid is absent, or the lookup throws.
     */
    private fun getProcessName(context: Context): String? {
        try {
            val pid = android.os.Process.myPid()

            val mActivityManager = context
                .getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

            val runningAppProcesses = mActivityManager.runningAppProcesses ?: return null

            for (appProcess in runningAppProcesses) {

                if (appProcess.pid == pid) {

                    return appProcess.processName
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }
}
