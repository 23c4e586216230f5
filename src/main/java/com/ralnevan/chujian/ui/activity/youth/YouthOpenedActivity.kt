/*
 * Shows the screen for youth mode being on, with the same blue status bar and navigation styling
 * as the other youth screens. Its only action is a button that leads to the close screen.
 */
package com.ralnevan.chujian.ui.activity.youth

import android.graphics.Color
import android.view.Gravity
import com.hm.library.base.BaseActivity
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import kotlinx.android.synthetic.main.activity_youth_opened.*
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.startActivity

/**
 * 青少年已开启模式界面
 */
class YouthOpenedActivity : BaseActivity() {
    override fun setUIParams() {
        setLayoutResID(R.layout.activity_youth_opened)
        setImmersedStatusbar(true)
        setHideActionBar(false)
        setFitSystemWindows(true)
        setStatusBarDarkTheme(false)
        setStatusBarBgColor(Color.parseColor("#FF41b8f3"))

        setTitleStyle(Gravity.CENTER)
        setCustomerTitleColor(Color.WHITE)
        setSwipeBack(false)

        setNavigationColor(Color.parseColor("#FF41b8f3"))
        setNavigationIcon(R.mipmap.img_back_white)
    }

    override fun initUI() {
        setTitle(App.app_name)
        // The close screen is started before finishWithoutAnim is called on this one, and that
        // screen itself checks that a password is stored.
        btn_go.onClick {
            startActivity<YouthCloseActivity>()
            finishWithoutAnim()
        }
        super.initUI()
    }
}
