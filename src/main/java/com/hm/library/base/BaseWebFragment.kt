/*
 * Hosts a web page inside a fragment through AgentWeb: initWebView builds the web view into
 * webFrame and installs default Chrome and view clients whose callbacks feed the fragment's open
 * hooks, then loads mainUrl. Those hooks run the loading dialog, the progress bar, the activity
 * title and the HMWebListener. Pause, resume and view destruction are passed on to AgentWeb's
 * lifecycle. Fields such as mainUrl, suffix, the clients and indicatorColor take effect only if
 * set before initWebView runs.
 */
package com.hm.library.base

import android.graphics.Bitmap
import android.graphics.Color
import android.text.TextUtils
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import com.hm.library.R
import com.hm.library.expansion.then
import com.hm.library.util.ArgumentUtil
import com.just.agentweb.AgentWeb
import com.just.agentweb.WebChromeClient
import com.just.agentweb.WebViewClient
import com.orhanobut.logger.Logger

open class BaseWebFragment : BaseFragment() {

    override var layoutResID = R.layout.fragment_base_web
    //注入框架后的视图
    open var webFrame: ViewGroup? = null

    /**
     * Builder kept from createBuilder; webPre loads URLs and webController reads the AgentWeb from
     * it, so every web call does nothing until initWebView has run.
     */
    private var commonBuilder: AgentWeb.CommonBuilder? = null
    private var webPre: AgentWeb.PreAgentWeb? = null
    private val webController: AgentWeb?
        get() = webPre?.get()

    //网页加载地址
    open var mainUrl: String? = null
    //链接设置后缀
    open var suffix: String? = null
    //web的共有操作监听
    open var listener: HMWebListener? = null
    open var webChromeClient: WebChromeClient? = null
    open var webViewClient: WebViewClient? = null
    //设置是否自动设置title
    open var autoTitle = true
    open var alwaysNewWindow = false
    //页面加载时是否显示loading
    open var needShowLoading = true
    //进度条颜色，为白色(-1)时关闭进度条
    open var indicatorColor: Int = Color.WHITE
    //页面是否开启硬件加速
    open var hardwareAccelerated = true

    open fun getWebView(): WebView? {
        return webController?.webCreator?.webView
    }

    /**
     * Returns false when no AgentWeb exists yet or its back() did not report true.
     */
    open fun onBackPressed(): Boolean {
        return webController?.back() == true
    }

    open fun callJS(method: String) {
        webController?.jsAccessEntrace?.quickCallJs(method)
    }

    override fun initUI() {
        initWebView()
        super.initUI()
    }

    open fun initWebView() {
        // Falls back to the layout's frame view when no subclass supplied one; with neither,
        // initialization stops with an exception.
        if (webFrame == null) {
            webFrame = rootView?.findViewById(R.id.layout_frame)
        }
        if (webFrame == null) {
            throw Exception("请指定WebFrame")
        }
        if (hardwareAccelerated) {
            try {
                activity?.window?.setFlags(
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                )
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
        // Default clients are installed only when none was set, so a custom client replaces these
        // forwards and the hooks below are not called unless it calls them itself.
        if (webChromeClient == null) {
            webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    this@BaseWebFragment.onProgressChanged(newProgress)
                }

                override fun onReceivedTitle(view: WebView?, title: String?) {
                    this@BaseWebFragment.onReceivedTitle(title)
                }
            }
        }

        if (webViewClient == null) {
            webViewClient = object : com.just.agentweb.WebViewClient() {
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    this@BaseWebFragment.onPageStarted(url)
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    this@BaseWebFragment.onPageFinished(url)
                }
            }
        }

        commonBuilder = createBuilder()
        webPre = commonBuilder!!.createAgentWeb().ready()

        loadUrl(mainUrl)

    }

    open fun createBuilder(): AgentWeb.CommonBuilder {
        // The fragment hosts AgentWeb, and -1 by -1 layout params mean MATCH_PARENT in both
        // directions.
        val builder: AgentWeb.CommonBuilder = AgentWeb.with(this)
            .setAgentWebParent(webFrame!!, ViewGroup.LayoutParams(-1, -1))
            .let {
                (indicatorColor == Color.WHITE).then(it.closeIndicator()) ?: it.useDefaultIndicator(indicatorColor)
            }
        if (webChromeClient != null) {
            builder.setWebChromeClient(webChromeClient)//设置WebChromeClient对象
        }
        if (webViewClient != null) {
            builder.setWebViewClient(webViewClient!!) //设置WebViewClient对象
        }
        // Its return value is ignored here, so an override must change the given builder itself.
        setMainFrameErrorView(builder)
        return builder
    }

    open fun setMainFrameErrorView(builder: AgentWeb.CommonBuilder): AgentWeb.CommonBuilder {

        return builder
    }

    open fun loadUrl(url: String?) {
        // Empty or null URLs are ignored. The suffix joins with & when a query exists, else with
        // ?: a.com/p?x=1 plus t=2 gives a.com/p?x=1&t=2, while a.com/p gives a.com/p?t=2.
        if (TextUtils.isEmpty(url)) return
        val mainUrl = if (!TextUtils.isEmpty(suffix)) {
            if (url?.contains("?") == true)
                "$url&$suffix"
            else
                "$url?$suffix"
        } else {
            url
        }
        Logger.e("loadUrl:$mainUrl")
        webPre?.go(mainUrl)
    }

    open fun onProgressChanged(newProgress: Int) {

    }

    open fun onPageStarted(url: String?) {
        if (needShowLoading) {
            showLoading("")
        }
        listener?.onPageStarted(url)

    }

    open fun onPageFinished(url: String?) {
        if (needShowLoading) {
            cancelLoading()
        }
        // Forces the progress indicator to 100 once the page reports finished, then notifies the
        // listener.
        webController?.indicatorController?.setProgress(100)
        listener?.onPageFinished(url)

    }

    open fun onReceivedTitle(title: String?) {

        if (autoTitle) {
            if (!TextUtils.isEmpty(title)) {
                activity?.title = title
            }
        }
    }

    override fun onPause() {
        // The web view is paused or resumed before the fragment's own handling, and destroyed in
        // onDestroyView.
        webController?.webLifeCycle?.onPause()
        super.onPause()
    }

    override fun onResume() {
        webController?.webLifeCycle?.onResume()
        super.onResume()
    }

    override fun checkParams(): Boolean {
        // Intent extras override mainUrl and the activity title only when non-empty; the check
        // never fails.
        val url = activity?.intent?.getStringExtra(ArgumentUtil.URL)
        if (!TextUtils.isEmpty(url)) mainUrl = url

        val title = activity?.intent?.getStringExtra(ArgumentUtil.TITLE)
        if (!TextUtils.isEmpty(title)) activity?.title = title
        return true
    }

    override fun onDestroyView() {
        webController?.webLifeCycle?.onDestroy()
        super.onDestroyView()
    }

}
