/*
 * Shows the share description kept in share_content and reacts to three controls. Back closes the
 * screen, the detail button opens InviteListActivity, and the share image opens a ShareDialog
 * whose URL names the current uid as inviter.
 */
package com.ralnevan.chujian.ui.activity.mine.share

import android.view.View
import com.hm.library.base.BaseActivity
import com.hm.library.ui.resource.view.AutoSplitTextView
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.app.AppConfig
import com.ralnevan.chujian.ui.view.dialog.ShareDialog
import org.jetbrains.anko.internals.AnkoInternals

class ShareActivity : BaseActivity() {

    companion object {
        /**
         * Static and read only once in initUI, so it must be set before this activity starts.
         */
        var share_content: String? = null
    }

    override fun setUIParams() {
        fitSystemWindows = false
        layoutResID = R.layout.activity_my_share
    }

    override fun initUI() {
        findViewById<AutoSplitTextView>(R.id.tv_share_desc).text = share_content
        // Registers these ids so taps reach onClick.
        bindClicker(R.id.actionbar_back, R.id.btn_share_detail, R.id.iv_share)
        super.initUI()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.actionbar_back -> finish()
            R.id.btn_share_detail -> AnkoInternals.internalStartActivity(this, InviteListActivity::class.java, arrayOf())
            R.id.iv_share -> {
                ShareDialog(this)
                        .builder
                        .setUrl(AppConfig.url_share + "?inviter=" + App.instance.uid)
                        .show()
            }
        }
    }
}
