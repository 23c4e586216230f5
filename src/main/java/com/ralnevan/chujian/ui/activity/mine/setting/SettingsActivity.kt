/*
 * Builds the settings screen and routes each row tap in onClick. Logout asks for confirmation
 * first, the blacklist row opens MyFriendsListActivity with type 3, the WeChat row shows
 * WechatDialog, and the youth row picks its target from a cached code. The notification and about
 * rows open NotifySettingsActivity and AboutActivity.
 */
package com.ralnevan.chujian.ui.activity.mine.setting

import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import com.hm.library.app.Cacher
import com.hm.library.base.BaseActivity
import com.hm.library.ui.resource.view.ActionSheetDialog
import com.hm.library.util.ArgumentUtil
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.app.AppCode
import com.ralnevan.chujian.ui.activity.mine.MyFriendsListActivity
import com.ralnevan.chujian.ui.activity.youth.YouthOpenedActivity
import com.ralnevan.chujian.ui.view.dialog.WechatDialog
import com.ralnevan.chujian.ui.view.dialog.YouthDialog
import org.jetbrains.anko.startActivity

class SettingsActivity : BaseActivity() {

    override fun setUIParams() {
        setHideActionBar(false)
        setStatusBarBgColor(Color.WHITE)
        layoutResID = R.layout.activity_settings
    }

    override fun initUI() {
        setTitle("设置")

        findViewById<TextView>(R.id.tv_about).text = "关于${App.app_name}"

        // Six rows are bound in two calls, and each of these ids has a branch in onClick.
        bindClicker(R.id.layout_notify, R.id.layout_about, R.id.layout_logout)
        bindClicker(R.id.layout_balck, R.id.layout_youth, R.id.layout_wechat)

        super.initUI()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.layout_logout -> {
                ActionSheetDialog(this).builder()
                        .setTitle("确认退出吗？")
                        .addSheetItem("确认", Color.BLUE, ActionSheetDialog.OnSheetItemClickListener {
                            // Logout runs only from the sheet's confirm item; closing the sheet
                            // calls nothing here.
                            App.instance.logout(true, null, true)
                        })
                        .show()
            }
            R.id.layout_notify -> startActivity<NotifySettingsActivity>()
            R.id.layout_about -> startActivity<AboutActivity>()
            R.id.layout_balck -> startActivity<MyFriendsListActivity>(ArgumentUtil.TYPE to 3)
            R.id.layout_wechat -> WechatDialog(this).builder.show()
            R.id.layout_youth -> {
                // When no youth code is cached (null or empty), YouthDialog is shown; any stored
                // code opens YouthOpenedActivity instead.
                if(TextUtils.isEmpty(Cacher.get<String>(AppCode.key_youth_code))){
                    YouthDialog(this).builder.show()
                }else{
                    startActivity<YouthOpenedActivity>()
                }
            }
        }
    }
}
