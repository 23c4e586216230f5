/*
 * Hosts a three-page pager of moment feeds, shows the user's head image and sends taps on header
 * and function buttons to other screens. initUI fills the pager adapter, links the pager to the
 * tab strip, selects the middle page, loads the head image and registers the clickable ids.
 * onClick then dispatches on those same ids. The three feed fragments are fields, so the adapter
 * always holds these same instances.
 */
package com.ralnevan.chujian.ui.activity.square

import android.view.View

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.hm.library.adapter.SampleFragmentPagerAdapter
import com.hm.library.base.BaseFragment
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.config.OSSConfig
import com.ralnevan.chujian.controller.KmsgController
import com.ralnevan.chujian.expansion.showHeadByStatus
import com.ralnevan.chujian.ui.activity.chatroom.ChatRoomListActivity
import com.ralnevan.chujian.ui.activity.friend.FriendActivity
import com.ralnevan.chujian.ui.activity.friend.FriendSearchActivity
import com.ralnevan.chujian.ui.activity.mine.personal.PersonalDeatilActivity
import com.ralnevan.chujian.ui.activity.moment.MomentListFragment
import com.ralnevan.chujian.ui.activity.moment.MomentPublishActivity
import com.ralnevan.chujian.ui.activity.video.multi.MultiCallActivity
import com.ralnevan.chujian.ui.helper.UIHelper
import com.ralnevan.chujian.ui.view.dialog.SignInDialog
import com.ralnevan.chujian.ui.view.float_.RoomFloatView

import kotlinx.android.synthetic.main.fragment_square.view.*

import org.jetbrains.anko.startActivity

class SquareFragment(override var layoutResID: Int = R.layout.fragment_square) : BaseFragment() {

    lateinit var adapter: SampleFragmentPagerAdapter

    /**
     * Built once at construction. The order of these three must match the title list in initUI.
     */
    val fragment_concern = MomentListFragment.newInstance(4)
    val fragment_recommend = MomentListFragment.newInstance(0, ignoreScroll = true)
    val fragment_nearby = MomentListFragment.newInstance(1)

    /**
     * First shows the default head for the user's sex, then shows the URL from OSSConfig.headUrl
     * when its callback runs. Any exception is swallowed, including the one requireView throws
     * when the view is gone.
     */
    fun onKmsgStatusChanged(isConnected: Boolean) {
        try {
            requireView().iv_head.showHeadByStatus(null, UIHelper.defaultHead(App.getInstance().uSex))
            OSSConfig.headUrl(App.getInstance().uid, App.getInstance().userInfo?.headUrl) { headUrl ->
                requireView().iv_head.showHeadByStatus(headUrl, UIHelper.defaultHead(App.getInstance().uSex))
            }
        } catch (e: Exception) {

        }

    }

    override fun initUI() {
        adapter = SampleFragmentPagerAdapter(childFragmentManager).apply {
            setTitles(arrayListOf("关注", "推荐", "附近"))
            setFragments(arrayListOf<Fragment>(fragment_concern, fragment_recommend, fragment_nearby))
        }
        requireView().viewPager.setCanScroll(true)
        // A limit equal to the page count, three here, keeps every feed page alive, so swiping
        // never rebuilds a list.
        requireView().viewPager.offscreenPageLimit = adapter.fragments.size
        requireView().viewPager.adapter = adapter
        requireView().viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // The cast assumes every page is a MomentListFragment. Any other fragment type
                // passed to setFragments would throw here.
                val fragment = adapter.fragments[position] as MomentListFragment
                fragment.onSelected()
            }
        })

        requireView().layout_tabstrip.setViewPager(requireView().viewPager)

        // Index 1 opens the second tab, fragment_recommend.
        requireView().layout_tabstrip.setCurrentPosition(1)

        // Runs once at setup with the current connection state, so the head shows before any
        // status change arrives.
        onKmsgStatusChanged(KmsgController.isConnected())

        bindClicker(
                R.id.iv_head,
                R.id.layout_search,
                R.id.layout_signin,
                R.id.iv_cj_publish
        )

        bindClicker(
                R.id.tv_function_1,
                R.id.tv_function_2,
                R.id.tv_function_3,
                R.id.tv_function_4
        )

        // Called last, after the views and clicks are wired.
        super.initUI()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_head -> {
                context?.startActivity<PersonalDeatilActivity>()
            }
            R.id.layout_search -> {
                context?.startActivity<FriendSearchActivity>()
            }
            R.id.iv_cj_publish -> {
                context?.startActivity<MomentPublishActivity>()
            }
            R.id.layout_signin -> {
                // The label switches to the signed-in text when the dialog is cancelled, not when
                // it is shown.
                val dialog = SignInDialog(requireContext())
                dialog.builder.setOnCancelListener {
                    requireView().tv_signin.text = "已签到"
                }.show()
            }
            R.id.tv_function_1 -> {
                ChatRoomListActivity.showRoomList(baseActivity)
            }
            R.id.tv_function_2 -> {
                context?.startActivity<FriendActivity>()
            }
            R.id.tv_function_3 -> {
                context?.startActivity<MultiCallActivity>()
            }
            R.id.tv_function_4 -> {
                // While the room float view is showing, a warning appears and the method returns
                // before joining the public room.
                if (RoomFloatView.isShowing()) {
                    showTipsWarning("当前您已在交友派对中，暂时不能进入哟")
                    return
                }
                ChatRoomListActivity.joinPublicRoom(baseActivity)
            }
        }
    }
}
