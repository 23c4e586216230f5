/*
 * Fragment counterpart of BaseActivity. onCreateView calls setUIParams and inflates the layout
 * once into rootView, which is kept and reused when the view is recreated. The first onViewCreated
 * runs checkParams and initUI, and isInit stops later view recreations from running them again.
 * Loading dialogs are shown by the host screen when it is a BaseActivity.
 */
package com.hm.library.base

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.hm.library.ui.resource.tiptoast.TipsToast

/**
 * desc：基类 Fragment
 * onCreateView: setUIParams -> rootView (layoutResID); onViewCreated (首次): checkParams -> initUI (-> loadData, autoLoad)
 */
open class BaseFragment : Fragment(), View.OnClickListener {

    // 页面布局
    open var layoutResID: Int = 0
    @JvmName("setLayoutResIDFn") fun setLayoutResID(id: Int) { layoutResID = id }

    // initUI 后自动 loadData
    open var autoLoad: Boolean = true
    @JvmName("setAutoLoadFn") fun setAutoLoad(auto: Boolean) { autoLoad = auto }
    var isAutoLoad: Boolean get() = autoLoad; @JvmName("setIsAutoLoad") set(v) { autoLoad = v }

    // 保留的根视图 (重建视图时复用)
    var rootView: View? = null
    // 尚未初始化
    var isInit: Boolean = true
    var uiHandler: Handler? = Handler(Looper.getMainLooper())
    private var initCompleteRunnable: (() -> Unit)? = null

    val baseActivity: BaseActivity?
        get() = activity as? BaseActivity

    open fun setUIParams() {}
    open fun checkParams(): Boolean = true
    open fun initUI() {
        if (autoLoad) loadData()
        // The completion block runs after loadData, so set it with setInitCompleteRunnable before
        // the view is first created.
        initCompleteRunnable?.invoke()
    }
    open fun loadData() {}
    open fun refreshUI() {}
    override fun onClick(v: View?) {}

    // initUI 完成后执行
    fun setInitCompleteRunnable(block: () -> Unit) {
        initCompleteRunnable = block
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setUIParams()
        // An existing rootView is not inflated again. A layout of 0 or -1 with no rootView returns
        // a null view.
        if (rootView == null && layoutResID != 0 && layoutResID != -1) {
            rootView = inflater.inflate(layoutResID, container, false)
        }
        (rootView?.parent as? ViewGroup)?.removeView(rootView)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Runs checkParams and initUI only once per fragment instance, even when the view is
        // recreated.
        if (isInit) {
            isInit = false
            if (checkParams()) initUI()
        }
    }

    override fun onDestroy() {
        // Pending posts are dropped when the fragment itself is destroyed, not when only its view
        // is.
        uiHandler?.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    fun showTips(msg: String?) = TipsToast.show(msg)
    fun showTipsMessage(msg: String?) = TipsToast.showTipsMessage(msg)
    fun showTipsSuccess(msg: String?) = TipsToast.showTipsSuccess(msg)
    fun showTipsError(msg: String?) = TipsToast.showTipsError(msg)
    fun showTipsWarning(msg: String?) = TipsToast.showTipsWarning(msg)

    fun showLoading(msg: String = "", cancelable: Boolean = true, showProgress: Boolean = true) {
        // Does nothing when the host is not a BaseActivity.
        baseActivity?.showLoading(msg, cancelable, showProgress)
    }

    fun cancelLoading() {
        baseActivity?.cancelLoading()
    }

    fun bindClicker(vararg ids: Int) {
        // Looks up views inside rootView, so nothing is bound before onCreateView or when there is
        // no layout.
        for (id in ids) rootView?.findViewById<View>(id)?.setOnClickListener(this)
    }
}
