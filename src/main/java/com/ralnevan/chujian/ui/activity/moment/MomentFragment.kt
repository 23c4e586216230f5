/*
 * Shows a two-page moments screen: a tabbed ViewPager with a main list and a nearby list, plus
 * search, publish and real-name buttons. initUI wires up the buttons and pages. onResume updates
 * the real-name banner and performs any reload requested through the shared needRefresh flag.
 */
package com.ralnevan.chujian.ui.activity.moment

import android.view.View
import androidx.viewpager.widget.ViewPager
import com.hm.library.adapter.SampleFragmentPagerAdapter
import com.hm.library.base.BaseFragment
import com.hm.library.expansion.then
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.expansion.animScale
import com.ralnevan.chujian.ui.activity.friend.FriendSearchActivity
import kotlinx.android.synthetic.main.fragment_moment.*
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.startActivity

class MomentFragment(override var layoutResID: Int = R.layout.fragment_moment):BaseFragment() {

    lateinit var adapter: SampleFragmentPagerAdapter

    companion object {
        /**
         * Shared across instances. onResume clears it before reloading, so one request triggers
         * exactly one jump to the first page and refresh.
         */
        var needRefresh = false
    }

    override fun onResume() {
        super.onResume()
        // Any exception in the banner or refresh step is swallowed.
        try {
            // Real-name banner is shown only while the user is not verified
            layout_realname.visibility = (App.instance.userInfo?.isRealName != 1).then(0) ?: View.GONE
            if (needRefresh) {
                needRefresh = false
                viewPager.currentItem = 0
                fragment_normal.loadRefresh()
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Created when the fragment is constructed, so onResume can refresh the same instance the
     * adapter holds.
     */
    val fragment_normal = MomentListFragment.newInstance(0,0,true)
    val fragment_nearby = MomentListFragment.newInstance(1)

    override fun initUI() {
        iv_search.onClick {
            context?.startActivity<FriendSearchActivity>()
        }
        layout_realname.onClick {
            context?.startActivity<RealNameAuthActivity>()
        }
        iv_publish.onClick {
            iv_publish.animScale(0F,100L) {
                context?.startActivity<MomentPublishActivity>()
            }
        }
        adapter = SampleFragmentPagerAdapter(childFragmentManager)
        adapter.setTitles(arrayListOf("瞬间","附近人"))
        adapter.setFragments(arrayListOf(fragment_normal,fragment_nearby))
        viewPager.setCanScroll(true)
        // With two pages, a limit of 2 keeps both lists alive when switching tabs.
        viewPager.offscreenPageLimit = 2
        viewPager.adapter = adapter
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                (adapter.getFragments()[position] as MomentListFragment).onSelected()
            }
        })
        layout_tabstrip.setViewPager(viewPager)

        super.initUI()
    }
}
