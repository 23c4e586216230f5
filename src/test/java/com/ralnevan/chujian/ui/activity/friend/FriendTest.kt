/*
 * Robolectric tests of the friend area, driven through the real screens: each test logs users in,
 * taps views and then waits on list data or activity state until the stub server has answered.
 * FriendAreaBase resets FriendFragment's static filters before every test, because they are
 * process-wide state that would otherwise carry from one test into the next. loginWithPeer has to
 * run before the friend screens are opened, so that the peer already exists when the second user's
 * lists load. Rows are read only after a forced measure and layout pass, since without one the
 * RecyclerView has no view holders to click.
 */
package com.ralnevan.chujian.ui.activity.friend

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.hm.library.util.ArgumentUtil
import com.ralnevan.chujian.AppTest
import com.ralnevan.chujian.R
import com.ralnevan.chujian.ui.activity.WebActivity
import com.ralnevan.chujian.ui.activity.friend.detail.FriendDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Helpers shared by the friend-area tests. */
abstract class FriendAreaBase : AppTest() {
    /** A new process starts with FriendFragment's shared filters unset. */
    @org.junit.Before
    fun resetFilters() { FriendFragment.sex = 2; FriendFragment.cityCode = null; FriendFragment.cityName = null }

    /**
     * Opens the profile with the peer's uid as the ArgumentUtil.ID extra. It returns only once the
     * screen has loaded and its userInfo is that uid, so callers can read the profile straight
     * away.
     */
    fun detail(peer: Int): FriendDetailActivity =
        open(FriendDetailActivity::class.java, Intent(app, FriendDetailActivity::class.java).putExtra(ArgumentUtil.ID, peer)).also { d ->
            waitFor("the profile") { d.hasLoadData && d.userInfo.userId == peer }
        }

    /** A woman who completed her profile (the peer); then a new man is logged in and his main screen returned. */
    fun loginWithPeer(): Pair<Int, com.ralnevan.chujian.ui.activity.MainActivity> {
        login(sex = R.id.iv_woman)
        // The peer's uid is read here, while she is still the app's current user; after the logout
        // below, getUid would describe someone else.
        val peer = app.getUid()
        app.logout(true) // the app's own logout: the session goes, the login form shows again
        // Consumes the login screen that logout started, so the next login and later follow calls
        // see only activities started after this point.
        shadowOf(app).nextStartedActivity
        return peer to login()
    }

    /**
     * measure(0, 0) followed by a 1080x4000 layout makes the list bind holders for every row that
     * fits in 4000 pixels. The result is the adapter's item count, or 0 when there is no adapter;
     * a null list throws at the !!.
     */
    fun rows(rv: RecyclerView?): Int { rv!!.measure(0, 0); rv.layout(0, 0, 1080, 4000); return rv.adapter?.itemCount ?: 0 }

    fun row(rv: RecyclerView, position: Int): View {
        rows(rv)
        // Only positions that fit into the forced 4000-pixel layout have a holder; a row further
        // down makes the !! throw.
        return rv.findViewHolderForAdapterPosition(position)!!.itemView
    }
}

class FriendTest : FriendAreaBase() {

    @Test
    fun recommendedUsersShowBannerTabsAndOpenProfile() {
        val (peer, main) = loginWithPeer()
        // tv_function_2 on the home fragment is the shortcut that starts FriendActivity.
        check(main.mainFragment.requireView().findViewById<View>(R.id.tv_function_2).performClick())
        val friends = follow(main, FriendActivity::class.java)
        val fragment = friends.fragment!!
        val banner = fragment.requireView().findViewById<View>(R.id.banner)
        // The banner fills in after the server answers, so the test waits until it is both visible
        // and has at least one child view before tapping the first one.
        waitFor("banner") { banner.visibility == View.VISIBLE && (banner as android.view.ViewGroup).childCount > 0 }
        check((banner as android.view.ViewGroup).getChildAt(0).performClick())
        // The banner opens WebActivity; the test downloads the page at its URL extra and checks
        // the body for the expected text.
        check(fetch(follow(friends, WebActivity::class.java).intent.getStringExtra(ArgumentUtil.URL)!!).contains("充值瓜分钻石"))
        val first = fragment.adapter.fragments[0] as FriendListFragment
        waitFor("recommended users") { first.dataList.any { it.uid == peer } }
        // The peer's index in dataList is used as the adapter position, so this relies on the list
        // having no header rows.
        row(first.getRecyclerView()!!, first.dataList.indexOfFirst { it.uid == peer }).performClick()
        val detail = follow(friends, FriendDetailActivity::class.java)
        assertEquals(peer, detail.intent.getIntExtra(ArgumentUtil.ID, 0))
    }

    @Test
    fun swapSexAndFilterByCity() {
        val (peer, main) = loginWithPeer()
        check(main.mainFragment.requireView().findViewById<View>(R.id.tv_function_2).performClick())
        val fragment = follow(main, FriendActivity::class.java).fragment!!
        val first = fragment.adapter.fragments[0] as FriendListFragment
        waitFor("recommended women") { first.dataList.any { it.uid == peer } }
        // iv_exchange toggles the shared sex filter; from the reset value 2 it becomes 1.
        check(fragment.requireView().findViewById<View>(R.id.iv_exchange).performClick())
        assertEquals(1, FriendFragment.sex)
        check(fragment.requireView().findViewById<View>(R.id.iv_screen).performClick())
        val dialog = org.robolectric.shadows.ShadowDialog.getShownDialogs().last { it is com.ralnevan.chujian.ui.view.dialog.FriendScreenDialog }
        // Picking the woman option and confirming with btn_right sets the filter back to 2 and
        // moves the pager to index 2, the city page.
        check(dialog.findViewById<View>(R.id.iv_woman).performClick())
        check(dialog.findViewById<View>(R.id.btn_right).performClick())
        val last = fragment.adapter.fragments[2] as FriendListFragment
        assertEquals(2, FriendFragment.sex)
        assertEquals(2, (fragment.requireView().findViewById<androidx.viewpager.widget.ViewPager>(R.id.viewPager)).currentItem)
        // The city page may legitimately stay empty; in that case the no-more-users toast is the
        // signal that loading has finished.
        waitFor("the chosen city's page") { !last.dataList.isEmpty() || org.robolectric.shadows.ShadowToast.getTextOfLatestToast() == "暂无更多用户" }
        // Every loaded user must carry FriendFragment.cityCode; on an empty page both counts are 0
        // and the check passes.
        assertEquals(last.dataList.size, last.dataList.count { it.cityCode == FriendFragment.cityCode })
    }

    @Test
    fun searchByIdThenFollowAndUnfollow() {
        val (peer, main) = loginWithPeer()
        check(main.squareFragment.requireView().findViewById<View>(R.id.layout_search).performClick())
        val search = follow(main, FriendSearchActivity::class.java)
        // With empty input nothing is searched, and the button keeps its label.
        click(search, R.id.tv_search) // empty input searches nothing
        assertEquals("搜索", search.findViewById<android.widget.TextView>(R.id.tv_search).text.toString())
        type(search, R.id.ed_input, peer.toString())
        click(search, R.id.tv_search)
        waitFor("the search result") { search.dataList.any { it.searchId == peer } }
        // The lambda looks the row up again on each call, because rebinding after a follow change
        // can replace the row's views.
        val button = { row(search.recyclerView!!, 0).findViewById<android.widget.TextView>(R.id.btn_follow) }
        check(button().performClick())
        waitFor("followed") { button().text.toString() == "取消关注" }
        check(button().performClick())
        waitFor("unfollowed") { button().text.toString() == "+ 关注" }
    }

    @Test
    fun ownEntryInListAndSearchOpensProfileEditor() {
        // Here the logged-in woman is herself the subject, so no peer is needed.
        val main = login(sex = R.id.iv_woman)
        val me = app.getUid()
        check(main.mainFragment.requireView().findViewById<View>(R.id.tv_function_2).performClick())
        val friends = follow(main, FriendActivity::class.java)
        val first = friends.fragment!!.adapter.fragments[0] as FriendListFragment
        waitFor("recommended users") { first.dataList.any { it.uid == me } }
        row(first.getRecyclerView()!!, first.dataList.indexOfFirst { it.uid == me }).performClick()
        // Tapping her own row opens the profile editor rather than FriendDetailActivity.
        follow(friends, com.ralnevan.chujian.ui.activity.mine.personal.PersonalDeatilActivity::class.java)

        check(main.squareFragment.requireView().findViewById<View>(R.id.layout_search).performClick())
        val search = follow(main, FriendSearchActivity::class.java)
        type(search, R.id.ed_input, me.toString())
        click(search, R.id.tv_search)
        waitFor("the search result") { search.dataList.any { it.searchId == me } }
        // On her own search result the follow button is INVISIBLE, which hides it but keeps its
        // space in the row.
        assertEquals(View.INVISIBLE, row(search.recyclerView!!, 0).findViewById<View>(R.id.btn_follow).visibility)
        row(search.recyclerView!!, 0).performClick()
        follow(search, com.ralnevan.chujian.ui.activity.mine.personal.PersonalDeatilActivity::class.java)
    }
}
