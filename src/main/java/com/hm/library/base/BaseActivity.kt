/*
 * Template screen. onCreate registers the screen with HMActivityManager and calls setUIParams, so
 * subclasses set layout, title-bar and status-bar fields there. It then builds a vertical root
 * holding a code-made title bar, an optional cutline and the inflated layout, applies the status
 * bar, and runs initUI when checkParams passes. Delayed work and timers go through uiHandler,
 * title-bar clicks launch in a main-thread scope, and requests are kept in hmRequstCallList.
 * onDestroy cancels all of these before the screen is removed from the manager.
 */
package com.hm.library.base

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.hm.library.R
import com.hm.library.app.HMActivityManager
import com.hm.library.http.okhttp.request.RequestCall
import com.hm.library.ui.resource.tiptoast.TipsToast
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * desc：基类页面
 * onCreate: setUIParams -> 内容(标题栏 + layoutResID) -> checkParams -> initUI (-> loadData, autoLoad)
 */
open class BaseActivity : BaseAppCompatActivity(), View.OnClickListener {

    /**
     * These are shared by every screen and are read when each screen is built or exits, so set
     * them before the first screen opens.
     */
    companion object {
        // 1: 双击返回退到后台；其它: 关闭全部页面
        var baseExitMode = 0
        // 状态栏默认颜色 (资源 id, 0 = 不设置)
        var baseStatusBarColor = 0
        // 网页关闭图标
        var baseCloseIcon = R.mipmap.icon_del
    }

    /**
     * Click handlers of the title bar launch here. Cancelling it in onDestroy stops any click work
     * still running.
     */
    private val scope = MainScope()

    // 页面布局
    open var layoutResID: Int = 0
    /**
     * The property's own JVM setter is already setLayoutResID(int), so the function gets a
     * different JVM name to avoid a signature clash. Kotlin callers still write
     * setLayoutResID(id).
     */
    @JvmName("setLayoutResIDFn") fun setLayoutResID(id: Int) { layoutResID = id }

    // 隐藏标题栏
    open var hideActionBar: Boolean = false
    @JvmName("setHideActionBarFn") fun setHideActionBar(hide: Boolean) { hideActionBar = hide }
    /**
     * For an "is" property Kotlin names the JVM setter setHideActionBar, which would clash with
     * the two members above, so it is renamed. All three paths write the same hideActionBar field.
     */
    var isHideActionBar: Boolean get() = hideActionBar; @JvmName("setIsHideActionBar") set(v) { hideActionBar = v }

    // 侧滑返回 (标记)
    open var swipeBack: Boolean = true
    @JvmName("setSwipeBackFn") fun setSwipeBack(enable: Boolean) { swipeBack = enable }
    var isSwipeBack: Boolean get() = swipeBack; @JvmName("setIsSwipeBack") set(v) { swipeBack = v }

    // initUI 后自动 loadData
    open var autoLoad: Boolean = true
    @JvmName("setAutoLoadFn") fun setAutoLoad(auto: Boolean) { autoLoad = auto }
    var isAutoLoad: Boolean get() = autoLoad; @JvmName("setIsAutoLoad") set(v) { autoLoad = v }

    // 状态栏
    var statusBarBgColor: Int = 0
    @JvmName("setStatusBarBgColorFn") fun setStatusBarBgColor(color: Int) { statusBarBgColor = color }
    var statusBarDarkTheme: Boolean = false
    @JvmName("setStatusBarDarkThemeFn") fun setStatusBarDarkTheme(dark: Boolean) { statusBarDarkTheme = dark }
    var isStatusBarDarkTheme: Boolean get() = statusBarDarkTheme; @JvmName("setIsStatusBarDarkTheme") set(v) { statusBarDarkTheme = v }
    /**
     * The plain setters take effect only at onCreate's applyStatusBar. This one also reapplies at
     * once when a window exists, so it works after the screen is shown.
     */
    fun setStatusBarTheme(dark: Boolean) {
        statusBarDarkTheme = dark
        if (window != null) applyStatusBar()
    }
    var fitSystemWindows: Boolean = false
    @JvmName("setFitSystemWindowsFn") fun setFitSystemWindows(fit: Boolean) { fitSystemWindows = fit }
    var isFitSystemWindows: Boolean get() = fitSystemWindows; @JvmName("setIsFitSystemWindows") set(v) { fitSystemWindows = v }
    var immersedStatusbar: Boolean = false
    @JvmName("setImmersedStatusbarFn") fun setImmersedStatusbar(immersed: Boolean) { immersedStatusbar = immersed }
    var isImmersedStatusbar: Boolean get() = immersedStatusbar; @JvmName("setIsImmersedStatusbar") set(v) { immersedStatusbar = v }

    // 标题栏
    var titleStyle: Int = Gravity.START
    @JvmName("setTitleStyleFn") fun setTitleStyle(gravity: Int) { titleStyle = gravity }
    var customerTitleColor: Int = Color.WHITE
    @JvmName("setCustomerTitleColorFn") fun setCustomerTitleColor(color: Int) { customerTitleColor = color }
    var navigationColor: Int = Color.parseColor("#6FBAFF")
    @JvmName("setNavigationColorFn") fun setNavigationColor(color: Int) { navigationColor = color }
    var navigationIcon: Int = R.mipmap.img_back_white
    @JvmName("setNavigationIconFn") fun setNavigationIcon(resId: Int) { navigationIcon = resId }
    var toolBarCutline: Int = 0
    var toolbar: View? = null
    @JvmName("setToolbarFn") fun setToolbar(view: View) { toolbar = view }

    // 双击返回键退出
    var doubleClickToExit: Boolean = false
    @JvmName("setDoubleClickToExitFn") fun setDoubleClickToExit(enable: Boolean) { doubleClickToExit = enable }
    /**
     * Runs on the second back press, before the screen goes to the background or all screens are
     * finished.
     */
    var exitRunnable: () -> Unit = BaseActivityExitRunnable
    var initCompleteRunnable: () -> Unit = BaseActivityInitCompleteRunnable
    private var lastBackTime = 0L

    // HMActivityManager 关闭全部页面时保留
    var keepResident: Boolean = false

    // 本页面发出的请求，销毁时取消未返回的
    val hmRequstCallList: MutableList<RequestCall> = ArrayList()

    /**
     * runDelayed, finish(delay) and startTimer post through this main-looper handler. If it is set
     * to null they do nothing, and onDestroy clears every pending post.
     */
    var uiHandler: Handler? = Handler(Looper.getMainLooper())

    private var timer: Timer? = null
    private var loadingDialog: Dialog? = null
    private var loadingText: TextView? = null
    private var titleView: TextView? = null
    private var backView: ImageView? = null
    private var rightLayout: LinearLayout? = null
    private var rightLabel: TextView? = null

    // <editor-fold desc="生命周期模板">
    open fun setUIParams() {}
    open fun checkParams(): Boolean = true
    // 默认: autoLoad 时加载数据 (子类 initUI 调 super.initUI())
    open fun initUI() {
        // Subclasses that override initUI must call super to keep the autoLoad behaviour.
        if (autoLoad) loadData()
    }
    open fun loadData() {}
    open fun refreshUI() {}
    open fun initComplete() { initCompleteRunnable() }
    override fun onClick(v: View?) {}

    /**
     * The order matters: setUIParams must run before createContent and applyStatusBar read the
     * fields it sets, and initUI runs only after the content view exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        HMActivityManager.addActivity(this)
        setUIParams()
        // A layout of 0 or -1 means the subclass sets its own content. No title bar is built then,
        // so the title helpers find null views and do nothing.
        if (layoutResID != 0 && layoutResID != -1) setContentView(createContent())
        applyStatusBar()
        if (checkParams()) initUI()
    }

    override fun onResume() {
        super.onResume()
        // Marks this screen as the current one each time it comes to the front.
        HMActivityManager.setCurrentActivity(this)
    }

    override fun onDestroy() {
        stopTimer()
        cancelLoading()
        // Only requests still waiting for a response are cancelled. The list is then emptied so
        // the calls are no longer held.
        for (call in hmRequstCallList) if (!call.hasResponsed()) call.cancel()
        hmRequstCallList.clear()
        uiHandler?.removeCallbacksAndMessages(null)
        scope.cancel()
        HMActivityManager.removeActivity(this)
        super.onDestroy()
    }

    override fun onBackPressed() {
        if (!doubleClickToExit) return super.onBackPressed()
        val now = System.currentTimeMillis()
        // lastBackTime starts at 0, so the first press always shows the tip. Example: a press at
        // 10000 ms shows the tip; a press at 11500 ms (1500 ms later) exits; a press at 12500 ms
        // (2500 ms later) would have shown the tip again instead.
        if (now - lastBackTime > 2000) {
            lastBackTime = now
            showTips("再按一次退出")
            return
        }
        exitRunnable()
        // baseExitMode 1 keeps the task alive in the background; any other value finishes every
        // screen HMActivityManager holds.
        if (baseExitMode == 1) moveTaskToBack(true) else HMActivityManager.finishAll()
    }

    fun finishWithoutAnim() {
        finish()
        // Called after finish, this suppresses the closing animation.
        overridePendingTransition(0, 0)
    }
    // </editor-fold>

    // <editor-fold desc="标题栏">
    private fun dp(v: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, resources.displayMetrics).toInt()

    // 标题栏 (代码创建) + 分割线 + 页面内容
    private fun createContent(): View {
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.fitsSystemWindows = fitSystemWindows
        // A toolbar supplied through setToolbar before onCreate replaces the built one. In that
        // case titleView, backView and rightLayout stay null, because only createToolbar fills
        // them.
        val bar = toolbar ?: createToolbar()
        toolbar = bar
        // A hidden bar is still added, as GONE, so hideActionBar can be flipped later without
        // rebuilding the layout.
        bar.visibility = if (hideActionBar) View.GONE else View.VISIBLE
        root.addView(bar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // toolBarCutline is a background resource id drawn as a 1 px line. It is skipped when it
        // is 0 or when the bar is hidden.
        if (toolBarCutline != 0 && !hideActionBar) {
            val line = View(this)
            line.setBackgroundResource(toolBarCutline)
            root.addView(line, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1))
        }
        // Inflating against root without attaching gives the layout's root element the right
        // layout params. Height 0 with weight 1 then makes the content fill all the height left
        // below the bar.
        val content = LayoutInflater.from(this).inflate(layoutResID, root, false)
        root.addView(content, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        return root
    }

    private fun createToolbar(): View {
        val bar = FrameLayout(this)
        bar.setBackgroundColor(navigationColor)
        bar.minimumHeight = dp(48f)
        val back = ImageView(this)
        back.setImageResource(navigationIcon)
        back.setPadding(dp(12f), dp(12f), dp(12f), dp(12f))
        back.setOnClickListener { v -> scope.launch { baseActivityOnCreate(this@BaseActivity, v) } }
        bar.addView(back, FrameLayout.LayoutParams(dp(48f), dp(48f), Gravity.START or Gravity.CENTER_VERTICAL))
        val tv = TextView(this)
        tv.setTextColor(customerTitleColor)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        tv.setSingleLine()
        // The bar starts with the activity's title. onTitleChanged keeps it updated afterwards.
        tv.text = title
        val lp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, titleStyle or Gravity.CENTER_VERTICAL)
        // The mask keeps only the horizontal bits. START (…03) and LEFT get a 52 dp start margin
        // to clear the 48 dp back button. CENTER (0x11) and CENTER_HORIZONTAL give 0x01 and get no
        // margin.
        if (titleStyle and Gravity.HORIZONTAL_GRAVITY_MASK != Gravity.CENTER_HORIZONTAL) lp.marginStart = dp(52f)
        bar.addView(tv, lp)
        val right = LinearLayout(this)
        right.gravity = Gravity.CENTER_VERTICAL
        // The right-side container sits at the end edge at full bar height. setTitleRightLabel,
        // addTitleRightView and setRightIcon1 all add to it.
        bar.addView(right, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END))
        titleView = tv
        backView = back
        rightLayout = right
        return bar
    }

    override fun onTitleChanged(title: CharSequence?, color: Int) {
        super.onTitleChanged(title, color)
        titleView?.text = title
    }

    fun setTitle(title: String, showBack: Boolean) {
        setTitle(title)
        backView?.visibility = if (showBack) View.VISIBLE else View.GONE
    }

    fun setTitleRightLabel(text: String, color: Int, size: Int = 0, clicker: () -> Unit) {
        // The label is created and added once. Later calls reuse it and replace its text, colour
        // and click listener.
        val label = rightLabel ?: TextView(this).also {
            it.gravity = Gravity.CENTER
            it.setPadding(dp(8f), 0, dp(8f), 0)
            rightLayout?.addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
            rightLabel = it
        }
        label.text = text
        label.setTextColor(color)
        // The size is in pixels; 0 or less keeps the TextView's default size.
        if (size > 0) label.setTextSize(TypedValue.COMPLEX_UNIT_PX, size.toFloat())
        label.setOnClickListener { v -> scope.launch { baseActivitySetTitleRightLabel1(v, clicker) } }
        label.visibility = View.VISIBLE
    }

    fun hiddenTitleRightLabel(hidden: Boolean) {
        rightLabel?.visibility = if (hidden) View.GONE else View.VISIBLE
    }

    fun addTitleRightView(view: View) {
        rightLayout?.addView(view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /**
     * Each call adds a new icon, so calling it twice shows two icons.
     */
    fun setRightIcon1(resId: Int, clicker: () -> Unit) {
        val icon = ImageView(this)
        icon.setImageResource(resId)
        icon.setPadding(dp(10f), dp(10f), dp(10f), dp(10f))
        icon.setOnClickListener { v -> scope.launch { baseActivitySetRightIcon1(v, clicker) } }
        rightLayout?.addView(icon, LinearLayout.LayoutParams(dp(44f), dp(44f)))
    }
    // </editor-fold>

    // <editor-fold desc="状态栏">
    private fun applyStatusBar() {
        // The per-screen colour is already a colour int, while baseStatusBarColor is a resource id
        // that must be resolved. Example: statusBarBgColor 0 and baseStatusBarColor R.color.x
        // gives the resolved x; both 0 gives 0, and the bar colour is left alone.
        val color = when {
            statusBarBgColor != 0 -> statusBarBgColor
            baseStatusBarColor != 0 -> resources.getColor(baseStatusBarColor, theme)
            else -> 0
        }
        var flags = window.decorView.systemUiVisibility
        // Immersed mode wins over any colour: content is laid out under a transparent status bar.
        if (immersedStatusbar) {
            flags = flags or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            window.statusBarColor = Color.TRANSPARENT
        } else if (color != 0) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = color
        }
        // The light-status-bar flag (dark icons) exists from API 23. statusBarDarkTheme true sets
        // it, false clears it, and older versions keep the icons unchanged.
        if (Build.VERSION.SDK_INT >= 23) {
            flags = if (statusBarDarkTheme) flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            else flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
        window.decorView.systemUiVisibility = flags
    }
    // </editor-fold>

    // <editor-fold desc="提示">
    fun showTips(msg: String?) = TipsToast.show(msg)
    fun showTipsMessage(msg: String?) = TipsToast.showTipsMessage(msg)
    fun showTipsSuccess(msg: String?) = TipsToast.showTipsSuccess(msg)
    fun showTipsError(msg: String?) = TipsToast.showTipsError(msg)
    fun showTipsWarning(msg: String?) = TipsToast.showTipsWarning(msg)
    // </editor-fold>

    // <editor-fold desc="加载框">
    fun showLoading(msg: String = "", cancelable: Boolean = true, showProgress: Boolean = true) {
        if (isFinishing || isDestroyed) return
        // The dialog and its text view are built once per screen and reused by later calls.
        val dialog = loadingDialog ?: Dialog(this).also { d ->
            val box = LinearLayout(this)
            box.orientation = LinearLayout.VERTICAL
            box.gravity = Gravity.CENTER
            box.setPadding(dp(24f), dp(20f), dp(24f), dp(20f))
            box.setBackgroundColor(Color.parseColor("#CC000000"))
            box.addView(ProgressBar(this))
            val tv = TextView(this)
            tv.setTextColor(Color.WHITE)
            tv.gravity = Gravity.CENTER
            box.addView(tv)
            d.setContentView(box)
            d.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            loadingText = tv
            loadingDialog = d
        }
        (loadingText?.parent as? ViewGroup)?.getChildAt(0)?.visibility = if (showProgress || TextUtils.isEmpty(msg)) View.VISIBLE else View.GONE
        loadingText?.text = msg
        loadingText?.visibility = if (TextUtils.isEmpty(msg)) View.GONE else View.VISIBLE
        dialog.setCancelable(cancelable)
        dialog.setCanceledOnTouchOutside(false)
        // A repeated call updates a dialog that is already open instead of showing it again.
        if (!dialog.isShowing) dialog.show()
    }

    fun cancelLoading() {
        // Any exception thrown by dismiss is swallowed, so onDestroy can call this
        // unconditionally.
        try {
            loadingDialog?.dismiss()
        } catch (e: Exception) {
        }
    }

    fun hideLoading() = cancelLoading()

    fun showLoadProgerss(cancelable: Boolean, msg: String? = null) = showLoading(msg ?: "", cancelable, true)

    fun cancelLoadProgerss() = cancelLoading()
    // </editor-fold>

    // <editor-fold desc="工具">
    fun bindClicker(vararg ids: Int) {
        // Ids with no matching view are skipped. Clicks on the others go to this screen's onClick.
        for (id in ids) findViewById<View>(id)?.setOnClickListener(this)
    }

    /** Closes the screen after delay ms. */
    fun finish(delay: Long) = runDelayed({ finish() }, delay)
    fun finish(delay: Int) = finish(delay.toLong())

    fun runDelayed(block: () -> Unit, delay: Long) {
        // Wraps the block in a Runnable and posts it to uiHandler, so the posts are dropped when
        // onDestroy clears the handler.
        uiHandler?.postDelayed(BaseActivitySamRunnable(block), delay)
    }

    fun runOnUIThread(block: () -> Unit) {
        runOnUiThread(BaseActivitySamRunnable(block))
    }

    fun startTimer(block: () -> Unit, delay: Long = 0, period: Long = 1000) {
        // Stopping first keeps at most one timer per screen.
        stopTimer()
        val handler = uiHandler ?: return
        timer = Timer().also {
            // TimerTask runs on the Timer's own thread, so the block is posted to the main-thread
            // handler. Example: delay 0 and period 1000 run it at 0, 1 and 2 seconds, and so on,
            // until stopTimer.
            it.schedule(object : TimerTask() {
                override fun run() {
                    handler.post(BaseActivitySamRunnable(block))
                }
            }, delay, period)
        }
    }

    fun stopTimer() {
        // Cancelling stops future runs, but posts already queued on uiHandler still run unless the
        // handler is cleared.
        timer?.cancel()
        timer = null
    }
    // </editor-fold>
}
