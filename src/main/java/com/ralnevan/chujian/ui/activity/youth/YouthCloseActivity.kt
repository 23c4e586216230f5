/*
 * Lets the user turn youth mode off by entering the password stored under AppCode.key_youth_code.
 * checkParams reads the stored password into cache_pwd and closes the screen if none exists.
 * initUI then raises the keyboard and wires the password view so that a completed entry runs
 * checkPwd. A matching entry clears the stored key, and a wrong one empties the field for another
 * try.
 */
package com.ralnevan.chujian.ui.activity.youth

import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import com.hm.library.app.Cacher
import com.hm.library.base.BaseActivity
import com.hm.library.expansion.hideSoftInput
import com.hm.library.expansion.showSoftInput
import com.hm.library.ui.resource.view.PasswordInputView
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.app.AppCode
import kotlinx.android.synthetic.main.activity_youth_close.*

/**
 * 关闭青少年模式界面
 */
class YouthCloseActivity : BaseActivity() {

    // Set only in checkParams and null before that; checkPwd compares the typed text against it.
    var cache_pwd: String? = null

    override fun setUIParams() {
        setLayoutResID(R.layout.activity_youth_close)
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
        cache_pwd = Cacher.get(AppCode.key_youth_code) as String?
        if (TextUtils.isEmpty(cache_pwd)) {
            showTipsMessage("您还未设置青少年密码")
            finish()
            return false
        }
        return super.checkParams()
    }

    override fun initUI() {
        setTitle(App.app_name)

        ed_pwd.postDelayed({ ed_pwd.showSoftInput(true) }, 300)
        ed_pwd.setInputListener(object : PasswordInputView.InputListener {
            override fun onInputCompleted(s: String) {
                checkPwd()
            }
        })

        super.initUI()
    }


    private fun checkPwd() {
        val text = ed_pwd.text?.toString()
        // Only an entry of exactly four characters is compared; anything else, including an empty
        // field, shows the format warning and leaves the field as it is.
        if (!TextUtils.isEmpty(text) && text!!.length == 4) {
            if (text != cache_pwd) {
                showTipsWarning("密码错误")
                ed_pwd.setText("")
            } else {
                ed_pwd.hideSoftInput()
                showTipsSuccess("现在已关闭青少年模式")
                // Storing null under the key makes TextUtils.isEmpty true on later reads, which is
                // how this screen's and the settings screen's checkParams tell that the mode is
                // off.
                Cacher.set(AppCode.key_youth_code, null)
                finish(500)
            }
        } else
            showTipsWarning("密码为4位纯数字")
    }
}
