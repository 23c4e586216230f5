package com.ralnevan.chujian.ui.activity.friend.detail

import android.content.Intent
import android.view.View
import com.hm.library.util.ArgumentUtil
import com.ralnevan.chujian.R
import com.ralnevan.chujian.ui.activity.friend.FriendAreaBase
import com.ralnevan.chujian.ui.activity.message.ChatActivity
import com.ralnevan.chujian.ui.activity.mine.FeedbackActivity
import org.junit.Assert.assertEquals
import org.junit.Test

class FriendDetailTest : FriendAreaBase() {

    fun detail(peer: Int): FriendDetailActivity =
        open(FriendDetailActivity::class.java, Intent(app, FriendDetailActivity::class.java).putExtra(ArgumentUtil.ID, peer)).also { d ->
            waitFor("the profile") { d.hasLoadData && d.userInfo.userId == peer }
        }

    @Test
    fun profileShowsInfoTabsAndFollowBlockUnblock() {
        val (peer, _) = loginWithPeer()
        val d = detail(peer)
        assertEquals("ID：$peer", d.findViewById<android.widget.TextView>(R.id.tv_id).text.toString())
        assertEquals(3, d.findViewById<androidx.viewpager.widget.ViewPager>(R.id.viewPager).adapter!!.count)
        click(d, R.id.tv_follow_status)
        waitFor("followed") { d.getUserInfo()!!.activeConcern == 1 }
        click(d, R.id.tv_follow_status)
        waitFor("unfollowed") { d.getUserInfo()!!.activeConcern == 0 }
        click(d, R.id.iv_more)
        pressInDialog("加入黑名单")
        waitFor("blocked") { d.isBlack == 1 }
        click(d, R.id.iv_more)
        pressInDialog("移出黑名单")
        waitFor("unblocked") { d.isBlack == 0 }
    }

    @Test
    fun reportChatAndCallButtons() {
        val (peer, _) = loginWithPeer()
        val d = detail(peer)
        click(d, R.id.iv_more)
        pressInDialog("投诉举报")
        val report = follow(d, FeedbackActivity::class.java)
        click(report, R.id.btn_submit) // nothing typed: refused on the screen
        assertEquals(false, report.isFinishing)
        type(report, R.id.ed_content, "spam")
        click(report, R.id.btn_submit)
        waitFor("the report sent") { org.robolectric.shadows.ShadowToast.getTextOfLatestToast() == "提交成功" }
        click(d, R.id.iv_chat)
        assertEquals(peer, follow(d, ChatActivity::class.java).intent.getIntExtra(ArgumentUtil.ID, 0))
    }
}
