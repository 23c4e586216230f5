/*
 * Serves as the base Application. On creation it stores itself in companion singletons,
 * initializes Cacher, a main-thread Handler and activity tracking, then runs init unless autoInit
 * is false. init skips processes whose name contains ':', sets up logging gated by DebugMode,
 * fills deviceInfo with screen metrics, then calls initConfig and bind in that order. The cached
 * Device and deviceInfo together feed createHeader, whose map is pushed to HMRequest in initConfig
 * and again on every updateDevice. logout, restart and exit build on unBind and destory to drop
 * the receiver and service before the process is killed.
 */
package com.hm.library.app

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.net.ConnectivityManager
import android.os.Build
import android.os.Handler
import android.text.TextUtils
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import com.hm.library.broadcast.NetworkConnectChangedReceiver
import com.hm.library.http.Device
import com.hm.library.http.HMRequest
import com.hm.library.model.DeviceInfoModel
import com.hm.library.ui.resource.tiptoast.TipsToast
import com.hm.library.util.ActivityUtil
import com.hm.library.util.DataCleanManager
import com.hm.library.util.DeviceInfoUtil
import com.hm.library.util.RunningUtil
import com.hm.library.util.VersionUtil
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger
import com.orhanobut.logger.PrettyFormatStrategy
import java.io.IOException

open class HMApp : MultiDexApplication(), IAPP {

    // <editor-fold defaultstate="collapsed" desc="单例">

    companion object {

        /**
         * Assigned in onCreate, while instance is only set inside init, so with autoInit false
         * instance stays uninitialized until init is called and reading it earlier throws.
         */
        lateinit var self: HMApp

        lateinit var instance:Application
        /**
         * JvmName makes Java callers see this getter as getApp().
         */
        @JvmName("getApp") fun getInstance(): Application = instance

        /**
         * 应用是否处于debug模式
         */
        var debugMode: Boolean = false

        /**
         * 启动检查Root
         */
        var checkRoot: Boolean = false

        /**
         * 启动检查网络
         */
        var checkNetwork: Boolean = false

        /**
         * 启动检查模拟器
         */
        var checkEmulator: Boolean = false

        /**
         * Set in init, falling back to an empty DeviceInfoModel when DeviceInfoUtil throws;
         * createHeader reads it, so init must have run before headers are built.
         */
        lateinit var deviceInfo: DeviceInfoModel

        var needClean = false


    }

// </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="生命周期">

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()

        self = this

        // Cacher comes first because initConfig, reached through init, reads the cached device and
        // debug mode from it.
        Cacher.init(this)

        // Bound to the main looper; logout posts its delayed restart through it.
        handler = Handler(this.mainLooper)

        registerActivityLifecycleCallbacks(ActivityUtil)

        // setConfig runs before init, so a subclass can change autoInit, DebugMode, the check
        // flags or defaultMode there and have them take effect.
        setConfig()

        if (autoInit)
            init(this)
    }

    /**
     * Pins fontScale to 1 so the system font size does not scale text. On API 17 and up it returns
     * resources from a configuration context and sets scaledDensity to density times 1, e.g.
     * density 2.75 gives scaledDensity 2.75; older versions update the resources in place. Any
     * exception returns the original resources.
     */
    override fun getResources(): Resources {

        var res = super.getResources()

        try {

            val newConfig = res!!.configuration

            val metrics = res.displayMetrics

            if (newConfig.fontScale != 1F) {

                newConfig.fontScale = 1F

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

                    val configurationContext = createConfigurationContext(newConfig)

                    res = configurationContext.resources

                    metrics.scaledDensity = metrics.density * newConfig.fontScale

                } else {

                    res.updateConfiguration(newConfig, metrics)
                }
            }
        } catch (e: Exception) {
        }

        return res

    }

    open fun init(application: Application) {

        instance = application

        // Copies the instance flag into the companion so static readers such as exit can see it.
        debugMode = DebugMode

        val cur = RunningUtil.getCurrentProcessName(this)
        // Secondary processes have ':' in their name and get no logging, device info or HMRequest
        // setup.
        if (cur.contains(":"))
            return

        val formatStrategy = PrettyFormatStrategy.newBuilder()
                .showThreadInfo(false)
                .methodCount(logMethodCount)
                .methodOffset(logMethodOffset)
                .tag("HMLogger")
                .build()

        Logger.addLogAdapter(object : AndroidLogAdapter(formatStrategy) {
            // Reads DebugMode on every call, so a later change to it turns logging on or off.
            override fun isLoggable(priority: Int, tag: String?): Boolean {
                return DebugMode
            }
        })

        try {

            deviceInfo = DeviceInfoUtil.getDeviceInfo(this)

        } catch (ex: Exception) {

            deviceInfo = DeviceInfoModel()
        }

        val dm = resources.displayMetrics

        deviceInfo.screenwidth = dm.widthPixels
        deviceInfo.screenheight = dm.heightPixels
        deviceInfo.density = dm.density
        deviceInfo.densityDpi = dm.densityDpi

        try {

            // If the system dimen is missing the id is 0 and statusBarHeight keeps its default.
            val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")

            if (resourceId > 0) {

                deviceInfo.statusBarHeight = resources.getDimensionPixelSize(resourceId)

            }
        } catch (e: Exception) {
        }

        Logger.e("screenWidth = ${deviceInfo.screenwidth}, " + "" +
                "screenHeight = ${deviceInfo.screenheight}," +
                " density = ${deviceInfo.density}, " +
                "densityDpi = ${deviceInfo.densityDpi}, " +
                "dpi = ${deviceInfo.dpi()}, " +
                "statusBarHeight = ${deviceInfo.statusBarHeight}")

        VersionUtil.init(applicationContext)

        // getExternalFilesDir can return null when external storage is unavailable, and Path.init
        // then receives null.
        Path.init(getExternalFilesDir(null)?.absolutePath)

        initConfig()

        bind()
    }

    /**
     * Starts the package's own launch intent with CLEAR_TOP, then exit kills this process; with no
     * launch intent it only exits.
     */
    override fun restart() {

        val packageManager = baseContext.packageManager

        val intent = packageManager.getLaunchIntentForPackage(baseContext.packageName)

        intent?.let {

            it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

            startActivity(it)

        }

        exit()

    }

    override fun destory() {
        unBind()
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="参数">

    open var autoInit: Boolean = true

    /**
     * 应用是否处于debug模式
     */
    open var DebugMode: Boolean = false

    open var defaultMode: Int = 1

    /**
     * print method info count
     */
    open var logMethodCount: Int = 2

    /**
     * log method offset
     */
    open var logMethodOffset: Int = 0

    open var autoLoadDevice = true

    //</editor-fold>

    // <editor-fold defaultstate="collapsed" desc="设备">

    val DEVICE = "Cacher_Device"

    /**
     * Null means no logged-in device; createHeader then leaves out Token and Serial.
     */
    var device: Device? = null

    /**
     * Called with no argument it clears the device, stores null in Cacher and rebuilds the HTTP
     * headers; logout relies on this.
     */
    open fun updateDevice(device: Device? = null) {
        this.device = device
        Cacher.set(DEVICE, this.device)
        HMRequest.setHeader(createHeader())
    }

    /**
     * Example: with token "t" and an empty serial the map holds Token, Platform, Identifier,
     * Version and Sequence, but no Serial.
     */
    override fun createHeader(): HashMap<String, String> {

        val header = HashMap<String, String>()

        if (!TextUtils.isEmpty(device?.token))
            header.put("Token", device!!.token!!)

        if (!TextUtils.isEmpty(device?.serial))
            header.put("Serial", device!!.serial!!)

        header.put("Platform", "Android")
        header.put("Identifier", deviceInfo.uuid)
        header.put("Version", deviceInfo.app_versionName)
        header.put("Sequence", deviceInfo.app_version)

        return header
    }

    /**
     * Returns an empty map; subclasses override it to supply the default params set on HMRequest
     * in initConfig.
     */
    override fun createParams(): HashMap<String, Any> {

        return HashMap()
    }

    //</editor-fold>

    var handler: Handler? = null

    //<editor-fold defaultstate="collapsed" desc="服务">

    /**
     * 观察者监听
     */
    var observeActivityService: Intent? = null

    /**
     * 网络监听
     */
    var networkConnectChangedReceiver: NetworkConnectChangedReceiver? = null

    open fun bindPush(deviceToken: String) {
    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="配置">

    /**
     * 设备令牌
     */
    var pushDeviceToken: String? = null

    open fun setConfig() {}

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="系统方法">

    override fun bind() {

        // The receiver is only registered when checkNetwork is set; unBind unregisters it and
        // clears the field.
        if (checkNetwork) {

            val intentFilter = IntentFilter()

            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)

            networkConnectChangedReceiver = NetworkConnectChangedReceiver()

            registerReceiver(networkConnectChangedReceiver, intentFilter)

        }
    }

    override fun unBind() {

        try {

            if (observeActivityService != null)
                stopService(observeActivityService)
            observeActivityService = null

            if (networkConnectChangedReceiver != null)
                unregisterReceiver(networkConnectChangedReceiver)
            networkConnectChangedReceiver = null

        } catch (e: Exception) {
        }

    }

    /**
     * Cleared when a logout ends without a restart, so calls made while a restart is pending do
     * nothing.
     */
    private var waittingForLoginout = false

    /**
     * Not isSelf: shows the message and restarts after 1000 ms, leaving the flag set so further
     * calls return early until the process dies. isSelf with needRestart restarts at once.
     * Otherwise the device is cleared and unbound with no restart.
     */
    override fun logout(isSelf: Boolean, needRestart: Boolean) {

        if (waittingForLoginout)
            return

        waittingForLoginout = true

        // Clearing the device removes Token and Serial from the HTTP headers.
        updateDevice()

        unBind()

        if (!isSelf) {

            val err = "登录状态已失效"
            Logger.e(err)
            TipsToast.show(err)

            handler?.postDelayed(
                    {
                        restart()
                    }, 1000)

        } else if (needRestart) {
            restart()
        } else {
            waittingForLoginout = false
        }
    }

    /**
     * Finishes activities, unbinds via destory, then kills its own process; exceptions are only
     * printed in debug mode.
     */
    override fun exit() {

        try {

            // stop all activities
            HMActivityManager.finishAllNoKeepResident()

            //clear
            destory()
            android.os.Process.killProcess(android.os.Process.myPid())
            System.exit(0)

        } catch (ex: Exception) {

            if (debugMode)
                ex.printStackTrace()

        }

    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="方法">

    open fun initConfig() {

        // secondary processes have a ':' in their name
        val cur = RunningUtil.getCurrentProcessName(this)
        // Repeats the process-name check, so a direct call from a secondary process also returns
        // early.
        if (cur.contains(":"))
            return

        if (autoLoadDevice) {

            try {

                // If the cached value cannot be read or cast, it is reset to null so later loads
                // start clean.
                device = Cacher.get(DEVICE) as Device?

            } catch (e: Exception) {

                Cacher.set(DEVICE, null)
            }

        }

        //设置参数
        if (DebugMode) {

            // In debug mode the environment comes from the cached "debug_mode" value, defaulting
            // to defaultMode; reading it as Number lets any stored numeric type be converted with
            // toInt.
            val mode = Cacher.get("debug_mode", defaultMode) as Number
            Config.setMode(mode.toInt())
            Logger.e(Config.EnvironmentName())

        } else {

            Config.setMode(defaultMode)
        }

        TipsToast.init(this)

        // HMRequest is initialized before its params and headers are set.
        HMRequest.init(this)

        HMRequest.setParams(createParams())

        HMRequest.setHeader(createHeader())
    }

    /**
     * Clears app data through DataCleanManager, then runs pm clear on its own package; any
     * exception is ignored.
     */
    open fun cleanCache() {

        try {
            val manager = DataCleanManager(this)
            manager.clearAllDataOfApplication()

            execRuntimeProcess("pm clear $packageName")

        } catch (e: Exception) {
        }
    }

    /**
     * Clears the app's cache and app_webview directories under its /data/data folder.
     */
    open fun cleanWebView() {

        DataCleanManager(this).clearCustomCache("/data/data/$packageName/cache")

        DataCleanManager(this).clearCustomCache("/data/data/$packageName/app_webview")
    }

    /**
     * Returns null when exec throws IOException; the command and resulting process are logged
     * either way.
     */
    open fun execRuntimeProcess(commond: String): Process? {

        var process: Process? = null

        try {

            process = Runtime.getRuntime().exec(commond)

        } catch (e: IOException) {

            Logger.e("exec Runtime commond:$commond, IOException$e")

            e.printStackTrace()
        }

        Logger.e("exec Runtime commond:$commond, Process:$process")

        return process
    }

    //</editor-fold>
}
