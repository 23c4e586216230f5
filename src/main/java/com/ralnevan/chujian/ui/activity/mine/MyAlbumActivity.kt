/*
 * Shows the signed-in user's own album by hosting FriendPhotoListFragment, for App's uid, inside
 * the base frame layout. checkParams reads the type extra first, and initUI then passes it to the
 * fragment.
 */
package com.ralnevan.chujian.ui.activity.mine

import android.graphics.Color

import com.hm.library.base.BaseActivity
import com.hm.library.util.ArgumentUtil
import com.hm.library.util.FragmentUtil
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.ui.activity.friend.detail.FriendPhotoListFragment

class MyAlbumActivity : BaseActivity() {
    var fragment: FriendPhotoListFragment? = null
    /**
     * Stays 1 when the intent carries no TYPE extra.
     */
    var type = 1

    override fun setUIParams() {
        setHideActionBar(false)
        setStatusBarBgColor(Color.WHITE)
        layoutResID = R.layout.activity_base_frame
    }

    override fun checkParams(): Boolean {
        type = intent.getIntExtra(ArgumentUtil.TYPE, 1)
        return super.checkParams()
    }

    override fun initUI() {
        setTitle("我的相册")
        fragment = FriendPhotoListFragment.newInstance(
                App.getInstance().uid,
                type)
        // The fragment is created just above, so the !! cannot fail here. It replaces whatever is
        // in layout_content.
        FragmentUtil.replace(supportFragmentManager,
                R.id.layout_content,
                fragment!!, false, false)
        super.initUI()
    }
}
