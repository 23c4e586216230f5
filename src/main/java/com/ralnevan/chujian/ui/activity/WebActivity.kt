/*
 * Sets up a BaseWebActivity with a white status bar, dark status text and a fixed indicator
 * colour, and finishes at once if no URL extra is passed.
 */
package com.ralnevan.chujian.ui.activity

import android.graphics.Color
import com.hm.library.base.BaseWebActivity
import com.hm.library.util.ArgumentUtil
import com.hm.library.util.TextUtil
import com.ralnevan.chujian.app.App

class WebActivity : BaseWebActivity(){

    override fun setUIParams() {
        super.setUIParams()
        setStatusBarBgColor(Color.WHITE)
        setStatusBarDarkTheme(true)
        needShowLoading = false
        indicatorColor = Color.parseColor("#ff41b8f3")
        closeIconRes = 8
        // suffix holds the uid and login token; with no userLoginData, the token part reads
        // "null".
        suffix = "uid=" + App.instance.uid + "&token=" + App.instance.userLoginData?.token
    }

    override fun checkParams(): Boolean {
        if (TextUtil.isEmpty(intent.getStringExtra(ArgumentUtil.URL))){
            finish()
            return false
        }
        return super.checkParams()
    }
}
