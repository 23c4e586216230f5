/*
 * Shows the about screen: a back button, the app version, and two rows that open WebActivity with
 * the user agreement or privacy policy URL from AppConfig.
 */
package com.ralnevan.chujian.ui.activity.mine.setting

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.hm.library.base.BaseActivity
import com.hm.library.util.ArgumentUtil
import com.hm.library.util.DeviceInfoUtil
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.AppConfig
import com.ralnevan.chujian.ui.activity.WebActivity
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.startActivity

class AboutActivity : BaseActivity() {

    override fun setUIParams() {
        setStatusBarBgColor(Color.WHITE)
        layoutResID = R.layout.activity_settings_about
    }

    override fun initUI() {
        findViewById<ImageView>(R.id.iv_back).onClick {
            finish()
        }
        // If reading the version name throws, the error is dropped and the text view keeps its
        // layout value.
        try {
            findViewById<TextView>(R.id.tv_version).text = "v${DeviceInfoUtil.getVersionName(this)}"
        } catch (e: Exception) {
        }

        // Both rows are handled in onClick below, which matches the view id to pick the URL.
        bindClicker(R.id.layout_user_agreement, R.id.layout_privacy_olicy)

        super.initUI()
    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.layout_user_agreement -> startActivity<WebActivity>(ArgumentUtil.URL to AppConfig.url_user_agreement)
            R.id.layout_privacy_olicy -> startActivity<WebActivity>(ArgumentUtil.URL to AppConfig.url_privacy_olicy)
        }
    }
}
