/*
 * Shows a FriendFragment in the base frame layout under a visible action bar and white status bar,
 * with a search icon that opens FriendSearchActivity.
 */
package com.ralnevan.chujian.ui.activity.friend

import android.graphics.Color
import com.hm.library.base.BaseActivity
import com.hm.library.util.FragmentUtil
import com.ralnevan.chujian.R
import org.jetbrains.anko.startActivity

/**
 *  Description : 虚拟恋人界面
 */
class FriendActivity : BaseActivity() {
    var fragment: FriendFragment? = null

    override fun setUIParams() {
        hideActionBar = false
        statusBarBgColor = Color.WHITE
        layoutResID = R.layout.activity_base_frame
    }

    override fun initUI() {
        title = "虚拟恋人"
        setRightIcon1(R.mipmap.img_search_yellow) {
            startActivity<FriendSearchActivity>()
        }

        // A new fragment is created on each initUI call and kept in the public field before being
        // placed into layout_content.
        fragment = FriendFragment()
        FragmentUtil.replace(supportFragmentManager, R.id.layout_content, fragment!!, false, false)

        super.initUI()
    }


}
