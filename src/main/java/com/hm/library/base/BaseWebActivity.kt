/*
 * Shows a web page inside a fragment and adds a toolbar with back and close buttons. onCreate
 * installs the web toolbar and reads the URL and title from the intent in checkParams. It then
 * copies this activity's open settings onto the fragment, places the fragment in layout_content,
 * and waits for the fragment's init-complete callback to capture its WebView and set up the
 * toolbar icons. The captured webView then follows the activity's pause, resume and destroy
 * lifecycle. Back presses go to the fragment first.
 */
package com.hm.library.base

import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.widget.ImageView

import com.hm.library.R
import com.hm.library.app.HMApp
import com.hm.library.util.ArgumentUtil
import com.hm.library.util.DeviceInfoUtil
import com.hm.library.util.FragmentUtil
import com.orhanobut.logger.Logger

import org.jetbrains.anko.imageResource
import org.jetbrains.anko.sdk27.coroutines.onClick

open class BaseWebActivity : BaseActivity(), HMWebListener {
    override var layoutResID: Int = R.layout.activity_base_frame
    open var fragment: BaseWebFragment? = null
    var webView: WebView? = null
    open var mainUrl: String = ""
    open var suffix: String? = null
    open var autoTitle: Boolean = true
    open var alwaysCleanOnFinish: Boolean = false//退出时，清理内存
    open var needShowLoading: Boolean = true//显示Loading框的时候，是否显示进度条
    open var indicatorColor = Color.WHITE//Loading框的进度条颜色
    open var alwaysNewWindow: Boolean = false//总是在新窗口中打开
    open var hardwareAccelerated: Boolean = true
    /**
     * setCloseIcon hides the close button when this is 0 or equals View.GONE.
     */
    open var closeIconRes: Int = baseCloseIcon
    var app_version: String = ""

    override fun setUIParams() {
        setAutoLoad(false)
        setHideActionBar(false)
        setFitSystemWindows(true)
    }

    override fun checkParams(): Boolean {
        // Intent extras replace the defaults only when they are non-empty, so a subclass's preset
        // mainUrl or title survives a missing or empty extra.
        val tempUrl = intent?.getStringExtra(ArgumentUtil.URL)
        if (!TextUtils.isEmpty(tempUrl)) {
            mainUrl = tempUrl ?: ""
        }
        val tempTitle = intent?.getStringExtra(ArgumentUtil.TITLE)
        if (!TextUtils.isEmpty(tempTitle)) {
            title = tempTitle
        }
        return super.checkParams()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setToolbar(layoutInflater.inflate(R.layout.toolbar_web, null))
        super.onCreate(savedInstanceState)
        app_version = DeviceInfoUtil.getVersionName(this@BaseWebActivity)
        if (checkParams()) {
            // A subclass may supply its own fragment, and a plain BaseWebFragment is created only
            // when none is set.
            if (fragment == null) {
                fragment = BaseWebFragment()
            }
            // The settings are copied once, before the fragment is added, so changing these fields
            // later does not reach the fragment.
            fragment?.let {
                it!!.mainUrl = mainUrl
                it!!.autoTitle = autoTitle
                it!!.suffix = suffix
                it!!.alwaysNewWindow = alwaysNewWindow
                it!!.needShowLoading = needShowLoading
                it!!.indicatorColor = indicatorColor
                it!!.hardwareAccelerated = hardwareAccelerated
                FragmentUtil.replace(
                        supportFragmentManager,
                        R.id.layout_content, it, false, false
                )
            }
            // initUI waits for this callback, so webView stays null until the fragment finishes
            // setup, and the lifecycle handlers skip it until then.
            fragment?.setInitCompleteRunnable {
                webView = fragment!!.getWebView()
                initUI()
            }
        }
    }

    override fun initUI() {
        super.initUI()
        setBackIcon(navigationIcon)
        setCloseIcon(closeIconRes)
    }

    open fun setBackIcon(resId: Int) {
        val backView = toolbar!!.findViewById<ImageView>(R.id.toolbar_back)
        backView.imageResource = resId
        backView.onClick {
            // The fragment gets the first chance to handle the press, and the activity finishes
            // only when fragment.onBackPressed returns false.
            if (!fragment!!.onBackPressed()) {
                finish()
            }
        }
        backView.visibility = View.VISIBLE
    }

    open fun setCloseIcon(resId: Int) {
        val closeView = toolbar!!.findViewById<ImageView>(R.id.toolbar_close)
        // A value of 0 or View.GONE hides the button and leaves it without a click handler.
        if (resId == View.GONE || resId == 0) {
            closeView.visibility = View.GONE
            return
        }
        closeView.imageResource = resId
        closeView.onClick { finish() }
        closeView.visibility = View.VISIBLE
    }

    /**
     * A new map is built on every read. It always holds deviceType and appVersion, plus appName,
     * plus token when both the app's device and its token are non-null. Exceptions while reading
     * these are swallowed, so the other entries are still returned.
     */
    open val extHeader: HashMap<String, String>
        get() {
            val extHeader = HashMap<String, String>()
            extHeader["deviceType"] = "android"
            extHeader["appVersion"] = app_version
            try {
                extHeader["appName"] = packageName
            } catch (e: Exception) {

            }
            try {
                if (HMApp.self.device != null && HMApp.self.device!!.token != null) {
                    extHeader["token"] = HMApp.self.device!!.token!!
                }
            } catch (e: Exception) {

            }
            // The log string joins key=value pairs with '&' in HashMap iteration order, so the
            // order of entries is not fixed.
            val sb = StringBuilder()
            val iterator = extHeader.keys.iterator()
            while (iterator.hasNext()) {
                val str = iterator.next()
                // the token value is masked so it never reaches the log
                sb.append(str).append("=").append(if (str == "token") "***" else extHeader[str]).append("&")
            }
            // This drops the trailing '&', and an empty builder is logged as an empty string.
            val result = if (sb.isNotEmpty())
                sb.substring(0, sb.length - 1)
            else
                sb.toString()
            Logger.e("header:$result")
            return extHeader
        }

    override fun onHomePage(isHome: Boolean) {

    }

    override fun onPageStarted(url: String?) {
    }

    override fun onPageFinished(url: String?) {
    }

    /**
     * When no fragment exists yet, the listener is silently dropped.
     */
    fun setWebListener(listener: HMWebListener) {
        fragment?.listener = listener
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Only a first, non-repeated back key press goes to the fragment. If the fragment consumes
        // it, the event ends here, and otherwise default key handling runs.
        return if (keyCode == KeyEvent.KEYCODE_BACK && event != null && event.repeatCount == 0) if (fragment != null && fragment!!.onBackPressed()) true else super.onKeyDown(keyCode, event)
        else super.onKeyDown(keyCode, event)
    }

    override fun onPause() {
        super.onPause()
        try {
            webView?.onPause()
            // pauseTimers pauses timers for all WebViews in the process, not just this one.
            webView?.pauseTimers()
        } catch (e: Exception) {

        }
    }

    override fun onResume() {
        super.onResume()
        try {
            webView?.resumeTimers()
            webView?.onResume()
        } catch (e: Exception) {

        }
    }

    override fun onDestroy() {
        try {
            // The WebView is hidden and destroyed before super.onDestroy, and the reference is
            // cleared so the pause and resume handlers skip it afterwards.
            webView?.visibility = View.GONE
            webView?.destroy()
            webView = null
            if (alwaysCleanOnFinish) {
                HMApp.self.cleanWebView()
            }
        } catch (e: Exception) {

        }
        super.onDestroy()
    }
}
