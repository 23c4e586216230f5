/*
 * Shows the call history as two tabs, all calls and missed calls, each a CallLogListFragment built
 * at construction with type 0 or 1. Opening the screen stores the current time in seconds under
 * lastCallMissed. The title's clear action deletes every call-group message of the current uid and
 * then closes the screen. The shared needRefresh flag is checked in onResume to jump back to the
 * first tab and reload it.
 */
package com.ralnevan.chujian.ui.activity.video

import android.graphics.Color
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.hm.library.adapter.SampleFragmentPagerAdapter
import com.hm.library.app.Cacher
import com.hm.library.base.BaseActivity
import com.hm.library.ui.resource.view.ActionSheetDialog
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.app.AppCode
import com.ralnevan.chujian.config.MessageGroup
import com.ralnevan.chujian.db.dao.MessageDao
import kotlinx.android.synthetic.main.activity_call_log.*
import kotlin.concurrent.thread

/**
 * 通话记录
 */
class CallLogActivity : BaseActivity() {
    lateinit var adapter: SampleFragmentPagerAdapter

    val fragment_all = CallLogListFragment.newInstance(0)
    val fragment_missed = CallLogListFragment.newInstance(1)

    companion object {
        // Process-wide flag that is read and cleared only in onResume; while it is set, the next
        // resume reloads the all-calls tab.
        var needRefresh = false
    }

    override fun setUIParams() {
        setLayoutResID(R.layout.activity_call_log)
        setHideActionBar(false)
        setStatusBarBgColor(Color.WHITE)
    }

    override fun initUI() {
        Cacher.set(AppCode.lastCallMissed, System.currentTimeMillis() / 1000)
        setTitle("通话记录", true)
        setTitleRightLabel("  清空  ", Color.parseColor("#74befd")) {
            ActionSheetDialog(this@CallLogActivity)
                    .builder()
                    .setTitle("即将清空所有通话记录")
                    .addSheetItem("确定", Color.RED) {
                        // The delete runs on a worker thread, and the toast and finish are posted
                        // back to the UI thread because views may only be touched there.
                        thread {
                            MessageDao.getInstance().cleanByTypes(App.getInstance().uid, MessageGroup.call)

                            runOnUIThread {
                                showTipsSuccess("消息已清空")

                                finish(300)
                            }
                        }
                    }
                    .show()
        }

        adapter = SampleFragmentPagerAdapter(supportFragmentManager).apply {
            titles = arrayListOf("所有通话", "未接来电")
            fragments = arrayListOf<Fragment>(fragment_all, fragment_missed)
        }

        viewPager.canScroll = true
        // There are two pages and the limit is 2, so both fragments stay alive and switching tabs
        // does not rebuild either list.
        viewPager.offscreenPageLimit = 2
        viewPager.adapter = adapter
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {

            }
        })

        // 将标签栏和ViewPager进行关联，让两者联动起来
        layout_tabstrip.setViewPager(viewPager)

        super.initUI()
    }

    override fun onResume() {
        super.onResume()

        if (needRefresh) {
            // The flag is cleared before the reload, so one request gives exactly one refresh.
            needRefresh = false
            viewPager.currentItem = 0
            fragment_all.loadRefresh()
        }
    }
}
