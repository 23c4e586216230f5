/*
 * Checks the follows list, the blacklist and the fans list that MyFriendsListActivity shows,
 * reached from the Me tab or from settings. Each test first creates the relation on a user's
 * detail screen and waits until that screen reflects it, then opens the list with relations and
 * waits for the uid to appear in dataList before pressing row buttons, since rows load after the
 * screen starts.
 */
package com.ralnevan.chujian.ui.activity.mine

import android.view.View
import com.hm.library.util.ArgumentUtil
import com.ralnevan.chujian.R
import com.ralnevan.chujian.ui.activity.chatroom.pressInDialog
import com.ralnevan.chujian.ui.activity.friend.FriendAreaBase
import com.ralnevan.chujian.ui.activity.mine.setting.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import com.ralnevan.chujian.ui.activity.MainActivity

class MyFriendsListTest : FriendAreaBase() {

    /**
     * check fails the test if the view has no click handler; follow then returns the list screen
     * the press started.
     */
    fun relations(from: android.app.Activity, view: View): MyFriendsListActivity {
        check(view.performClick())
        return follow(from, MyFriendsListActivity::class.java)
    }

    @Test
    fun followsListUnfollowAndFollowAgain() {
        val (peer, main) = loginWithPeer()
        val d = detail(peer)
        click(d, R.id.tv_follow_status)
        waitFor("followed") { d.getUserInfo()!!.activeConcern == 1 }
        val list = relations(main, main.mineFragment.requireView().findViewById(R.id.layout_concerns))
        assertEquals(1, list.intent.getIntExtra(ArgumentUtil.TYPE, 0))
        waitFor("the follows list") { list.dataList.any { it._uid == peer } }
        // Unfollowing keeps the row with isConcern 0, so the same row's add button can follow
        // again.
        check(row(list.recyclerView!!, 0).findViewById<View>(R.id.btn_del).performClick())
        waitFor("unfollowed") { list.dataList[0].isConcern == 0 }
        check(row(list.recyclerView!!, 0).findViewById<View>(R.id.btn_add).performClick())
        waitFor("followed again") { list.dataList[0].isConcern == 1 }
    }

    @Test
    fun blacklistShowsBlockedUserAndUnblocks() {
        val (peer, main) = loginWithPeer()
        val d = detail(peer)
        click(d, R.id.iv_more)
        // The blacklist entry is chosen from the detail screen's more menu; isBlack becomes 1 once
        // the server agrees.
        pressInDialog("加入黑名单")
        waitFor("blocked") { d.isBlack == 1 }
        check(main.mineFragment.requireView().findViewById<View>(R.id.layout_config).performClick())
        val settings = follow(main, SettingsActivity::class.java)
        val list = relations(settings, settings.findViewById(R.id.layout_balck))
        waitFor("the blacklist") { list.dataList.any { it._uid == peer } }
        // Unblocking removes the row rather than flagging it, so success is checked as a shorter
        // list than n.
        val n = list.dataList.size
        check(row(list.recyclerView!!, 0).findViewById<View>(R.id.btn_block).performClick())
        waitFor("unblocked") { list.dataList.size < n }
    }

    @Test
    fun fansListShowsFollowerFollowBackAndUnfollow() {
        val phone = newPhone()
        login(phone)
        val me = app.getUid()
        app.logout(true, null, true)
        // Taking the activity that logout started off the application's queue keeps it from being
        // read later as the next started screen.
        shadowOf(app).nextStartedActivity
        login(sex = R.id.iv_woman)
        val fan = app.getUid()
        // The second account, registered as a woman, follows the first account's uid so that the
        // first gains a fan.
        val d = detail(me)
        click(d, R.id.tv_follow_status)
        waitFor("followed") { d.getUserInfo()!!.activeConcern == 1 }
        app.logout(true, null, true)
        shadowOf(app).nextStartedActivity
        MainActivity.instance = null
        val logo = smsLogin(phone)
        waitFor("the main screen") { shadowOf(logo).peekNextStartedActivity() != null }
        val main = follow(logo, MainActivity::class.java)

        val list = relations(main, main.mineFragment.requireView().findViewById(R.id.layout_fans))
        assertEquals(2, list.intent.getIntExtra(ArgumentUtil.TYPE, 0))
        waitFor("the fans list") { list.dataList.any { it._uid == fan } }
        // The fan's row is located by uid, since it need not be the first row.
        val at = list.dataList.indexOfFirst { it._uid == fan }
        // The fan follows this account but is not followed back, so isConcern starts at 0 and
        // btn_add follows back.
        assertEquals(0, list.dataList[at].isConcern)
        check(row(list.recyclerView!!, at).findViewById<View>(R.id.btn_add).performClick())
        waitFor("followed back") { list.dataList[at].isConcern == 1 }
        check(row(list.recyclerView!!, at).findViewById<View>(R.id.btn_del).performClick())
        waitFor("unfollowed") { list.dataList[at].isConcern == 0 }
    }
}
