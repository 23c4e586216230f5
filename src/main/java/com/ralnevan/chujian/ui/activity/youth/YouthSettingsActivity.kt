/*
 * Sets the youth mode password. checkParams closes the screen if a password is already stored
 * under AppCode.key_youth_code. initUI raises the keyboard on the first field and binds the button
 * to setYouthMode, which validates the two entries, stores the password and moves on to
 * YouthOpenedActivity. This key is the only state this screen shares with YouthCloseActivity.
 */
package com.ralnevan.chujian.ui.activity.youth

import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import com.hm.library.app.Cacher
import com.hm.library.base.BaseActivity
import com.hm.library.expansion.showSoftInput
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.AppCode
import kotlinx.android.synthetic.main.activity_youth_settings.*
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.startActivity

/**
 * 青少年设置密码界面
 */
class YouthSettingsActivity : BaseActivity() {
    override fun setUIParams() {
        setLayoutResID(R.layout.activity_youth_settings)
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

    override fun checkParams(): Boolean {
        // A non-empty stored value means the mode is already on; null or empty lets the screen
        // open.
        val cache = Cacher.get(AppCode.key_youth_code) as String?
        if (!TextUtils.isEmpty(cache)) {
            showTipsWarning("您已开启青少年模式")
            finish()
            return false
        } else
            return super.checkParams()
    }

    override fun initUI() {
        setTitle("设置密码")
        btn_go.onClick { setYouthMode() }

        ed_pwd.postDelayed({ ed_pwd.showSoftInput() }, 300)

        super.initUI()
    }

    private fun setYouthMode() {
        val pwd = ed_pwd.text.toString()
        val resetPwd = ed_repwd.text.toString()

        // Checks run in order, length first and then match: "1234" and "1243" pass the length
        // check but fail the match, so nothing is stored.
        if (pwd.length != 4) {
            showTipsWarning("密码为4位纯数字")
            ed_pwd.showSoftInput(true)
            return
        } else if (pwd != resetPwd) {
            showTipsWarning("两次密码不一致")
            return
        } else {
            Cacher.set(AppCode.key_youth_code, pwd)
            showTipsSuccess("设置成功")
            startActivity<YouthOpenedActivity>()
            finishWithoutAnim()
        }
    }
}
