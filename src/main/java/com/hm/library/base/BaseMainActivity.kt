/*
 * Hosts a bottom navigation bar whose tabs switch between fragments. initUI builds the bar from
 * tabTexts, normalIcons, selectIcons and fragments, and registers this activity for all four of
 * its listener types. The layout must contain main_navigationBar, because currentIndex and
 * getNavigationBar look it up by that id on each call. Once the tabs finish loading, initComplete
 * runs. The tab callbacks here do nothing and return false, so subclasses override them.
 */
package com.hm.library.base

import android.view.View
import androidx.fragment.app.Fragment
import com.hm.library.R
import com.hm.library.ui.resource.easynavigation.view.EasyNavigationBar

/**
 * desc：基类页面 (主页使用)
 *
 */
abstract class BaseMainActivity : BaseActivity(), EasyNavigationBar.OnTabLoadListener,
    EasyNavigationBar.OnCenterTabSelectListener, EasyNavigationBar.OnTabClickListener,
    EasyNavigationBar.OnTabChangedListener {
    // 菜单文字
    open lateinit var tabTexts: Array<String>
    // 菜单图标（正常）
    open lateinit var normalIcons: IntArray
    // 菜单图标（选中）
    open lateinit var selectIcons: IntArray

    /**
     * Fails with a null access if the current layout has no main_navigationBar.
     */
    val currentIndex: Int
        get() {
            val bar = findViewById<EasyNavigationBar>(R.id.main_navigationBar)
            return bar.getCurrentPosition()
        }

    // 替换布局(必须有main_navigationBar)
    override var layoutResID = R.layout.activity_base_main

    // 禁用侧滑返回
    override var swipeBack = false

    // 隐藏标题栏
    override var hideActionBar = true

    /**
     * The three lateinit tab arrays must be assigned before this runs, or reading them throws.
     */
    override fun initUI() {
        initTabs()
    }

    // 底部导航栏
    open fun getNavigationBar(): EasyNavigationBar? {
        return findViewById<EasyNavigationBar>(R.id.main_navigationBar)
    }

    // 页面内容
    open var fragments: ArrayList<Fragment> = ArrayList<Fragment>()

    // 创建底部导航标签
    open fun initTabs(build: Boolean = true): EasyNavigationBar? {
        // Returns null without configuring anything when the layout has no bar.
        val navigationBar = getNavigationBar() ?: return null
        navigationBar.defaultSetting()
            .titleItems(tabTexts)
            .normalIconItems(normalIcons)
            .selectIconItems(selectIcons)
            .setOnTabClickListener(this)
            .setOnCenterTabClickListener(this)  //OnCenterTabView 中心按钮事件
            .setOnTabLoadListener(this)
            .setOnTabChangedListener(this)
            .fragmentList(fragments)
            .fragmentManager(supportFragmentManager)
            .smoothScroll(false)
            .canScroll(true)
        // With build = false, a subclass can add its own settings to the returned bar and then
        // call build itself.
        if (build) navigationBar.build()
        return navigationBar
    }

    fun setCurrent(position: Int, smoothScroll: Boolean = false) {
        getNavigationBar()?.selectTab(position, smoothScroll)
        // The view argument is null because the selection comes from code, not a tap.
        onTabSelectEvent(null, position)
    }

    //Tab 加载完成
    override fun onTabLoadCompleteEvent() {
        initComplete()
    }

    // 中心按钮点击事件
    override fun onCenterTabSelectEvent(centerTab: View?): Boolean {
        return false
    }

    override fun onTabChanged(newIndex: Int) {
    }

    override fun onTabReSelectEvent(view: View?, position: Int): Boolean {
        return false
    }

    override fun onTabSelectEvent(view: View?, position: Int): Boolean {
        return false;
    }
}
