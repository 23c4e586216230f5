/*
 * Shows the user's own moments by placing a MomentListFragment into the base frame layout, with a
 * publish button in the title bar that opens MomentPublishActivity. initUI creates the fragment
 * once, and onResume reloads it only when the shared needRefresh flag has been set.
 */
package com.ralnevan.chujian.ui.activity.mine

import android.graphics.Color
import com.hm.library.base.BaseActivity
import com.hm.library.util.FragmentUtil
import com.ralnevan.chujian.R
import com.ralnevan.chujian.ui.activity.moment.MomentListFragment
import com.ralnevan.chujian.ui.activity.moment.MomentPublishActivity
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.sdk27.coroutines.onClick

class MyMomentActivity : BaseActivity(){

    /**
     * Lives in the companion object, so every instance shares one flag. onResume clears it once the list is refreshed.
     */
    companion object {
        //标记是否需要刷新
        var needRefresh = false
    }

    var fragment : MomentListFragment?=null

    override fun setUIParams() {
        setHideActionBar(false)
        setStatusBarBgColor(Color.WHITE)
        setLayoutResID(R.layout.activity_base_frame)
    }

    override fun onResume() {
        super.onResume()

        //刷新
        if(needRefresh){
            fragment?.loadRefresh()
            // When no fragment exists yet, the flag stays true, so a later resume still reloads
            // the list.
            needRefresh = fragment == null
        }
    }

    override fun initUI() {
        setTitle("我的瞬间")

        //发布一个瞬间
        var publishView = layoutInflater.inflate(R.layout.v_my_moment_publish, null)
        publishView.onClick {
            //去发布瞬间
            AnkoInternals.internalStartActivity(this@MyMomentActivity,
                MomentPublishActivity::class.java, arrayOf())
        }
        addTitleRightView(publishView)

        //添加列表内容
        fragment = MomentListFragment.newInstance(2, 0, true)
        // The fragment goes into layout_content of activity_base_frame; the fragment variable must
        // be set before this line, since it is forced non-null here.
        FragmentUtil.replace(supportFragmentManager,
            R.id.layout_content, fragment!!, false, false)

        super.initUI()
    }
}
