/*
 * Tests moments in the square and on profiles: publishing, the tab lists, likes, tips, deletion,
 * the author's moments tab, and starting a video call. Most tests need two users. author publishes
 * with a fresh phone and logs out; a second login then acts on that moment. For tips, the author
 * logs back in by SMS to see who tipped. logout also clears the static MainActivity.instance, so
 * the next login builds its own main screen. rows and settle wait for list data, laid-out children
 * and idle HTTP before returning views. The After hook sets the payment answer back to a cancel.
 */
package com.ralnevan.chujian.ui.activity.moment

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.alipay.sdk.app.PayTask
import com.hm.library.http.okhttp.OkHttpUtils
import com.hm.library.ui.resource.tabstrip.PagerSlidingTabStrip
import com.luck.picture.lib.PictureSelector
import com.ralnevan.chujian.AppTest
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.ui.activity.MainActivity
import com.ralnevan.chujian.ui.activity.friend.FriendSearchActivity
import com.ralnevan.chujian.ui.activity.friend.detail.FriendDetailActivity
import com.ralnevan.chujian.ui.activity.mine.MyMomentActivity
import com.ralnevan.chujian.ui.activity.mine.rechargePaid
import com.ralnevan.chujian.ui.activity.mine.text
import com.ralnevan.chujian.ui.activity.mine.wallet
import com.ralnevan.chujian.ui.activity.video.VideoCallActivity
import com.ralnevan.chujian.ui.view.dialog.SignInDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

class MomentTest : AppTest() {

    @After
    fun unpaid() = PayTask.setAnswerForTest("6001", "用户中途取消")

    /** A user who publishes [text], then logs out as Settings does: uid and phone. */
    private fun author(text: String): Pair<Int, String> {
        val phone = newPhone()
        // The publish screen finishes only after the server accepts the moment, so waiting for it
        // ensures the moment exists before log-out.
        publish(login(phone), text, photo = false).let { p -> waitFor("published") { p.isFinishing } }
        val uid = app.getUid()
        logout()
        return uid to phone
    }

    /** Logs out as Settings does. */
    private fun logout() {
        app.logout(true, null, true)
        // Consumes the login intent that log-out started, so later peeks see only newer intents.
        shadowOf(app).nextStartedActivity
        // Cleared so the static field no longer points at the previous user's main screen.
        MainActivity.instance = null
    }

    /** The row of [uid]'s newest moment in the square's Recommend list. */
    private fun rowOf(main: MainActivity, uid: Int): View {
        square(main)
        val list = main.squareFragment.fragment_recommend
        waitFor("the moment of $uid") { list.dataList.any { it.uid == uid } }
        // rows returns the first n rows from the top, so a moment at data index i needs i + 1
        // rows, and last() is its row: index 2 asks for 3 rows and takes the third.
        return rows(list, list.dataList.indexOfFirst { it.uid == uid } + 1).last()
    }

    /** A second user on the same device: no storage token or login kept from the first. */
    private fun newProcess() {
        App.ossToken = null
        app.uidChalln = null
    }

    /** Lets the answers to requests already sent arrive (a late list answer would undo a press). */
    private fun settle() {
        waitFor("answers") { OkHttpUtils.getmOkHttpClient().dispatcher().runningCallsCount() == 0 }
        // later(0) runs, on the main looper, the handling of the answers that just arrived.
        later(0)
    }

    private fun View.withText(text: String): View? =
        if (this is TextView && this.text.toString() == text) this
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).withText(text) } }

    private fun Activity.press(text: String) = check(window.decorView.withText(text)!!.performClick())

    private fun square(main: MainActivity): View {
        // Tab 1 is the square; later(1) lets the switch and the fragment's view settle before the
        // view is returned.
        main.setCurrent(1)
        later(1)
        return main.squareFragment.requireView()
    }

    /** Publishes through the square's publish button; [photo] adds one picture through the grid's add cell. */
    private fun publish(main: MainActivity, text: String, photo: Boolean): MomentPublishActivity {
        check(square(main).findViewById<View>(R.id.iv_cj_publish).performClick())
        val pub = follow(main, MomentPublishActivity::class.java)
        if (photo) {
            PictureSelector.setChosenFiles(listOf(File(pub.cacheDir, "m.png").apply { writeBytes(ByteArray(64) { it.toByte() }) }.path))
            val grid = pub.findViewById<ViewGroup>(R.id.gridView)
            // The add cell is the grid's last child, so the click goes to childCount - 1.
            check(grid.getChildAt(grid.childCount - 1).performClick())
            PictureSelector.setChosenFiles(emptyList())
        }
        type(pub, R.id.ed_content, text)
        pub.press("publish")
        return pub
    }

    private fun rows(list: MomentListFragment, n: Int): List<View> {
        // Both the data and the laid-out children must reach n; data alone can arrive before the
        // rows are drawn.
        waitFor("$n moments") { list.dataList.size >= n && list.recyclerView!!.childCount >= n }
        settle()
        return (0 until n).map { list.recyclerView!!.getChildAt(it) }
    }

    @Test
    fun publishRefusesEmptyThenPostsTextAndPhotoShownInMyMoments() {
        val main = login()
        // Text is empty but a photo is added, and the publish is still refused. Typing text on the
        // same screen and pressing again then publishes text and photo together.
        val pub = publish(main, "", photo = true)
        assertEquals("请分享此时此刻的心情", ShadowToast.getTextOfLatestToast())
        type(pub, R.id.ed_content, "hello square")
        pub.press("publish")
        waitFor("published") { pub.isFinishing }

        main.setCurrent(3)
        later(1)
        check(main.mineFragment.requireView().findViewById<View>(R.id.layout_moment).performClick())
        val mine = follow(main, MyMomentActivity::class.java)
        rows(mine.fragment!!, 1)
        assertEquals("hello square", mine.fragment!!.dataList[0].content)
        // A non-empty pictureUrl shows the photo was published with the text.
        assertTrue(mine.fragment!!.dataList[0].pictureUrl!!.isNotEmpty())
    }

    @Test
    fun squareTabsListMomentsAndOtherUserLikesTipsAndOpensAuthor() {
        val author = login()
        val authorUid = app.getUid()
        publish(author, "from author", photo = false).let { p -> waitFor("published") { p.isFinishing } }
        // Clearing the main screen and the login state lets the second login start like a new user
        // on the same device.
        MainActivity.instance = null
        newProcess()

        val main = login()
        val view = square(main)
        val tabs = view.findViewById<com.hm.library.ui.resource.tabstrip.PagerSlidingTabStrip>(R.id.layout_tabstrip)
        assertEquals(3, tabs.getTabCount())
        val recommend = main.squareFragment.fragment_recommend
        val row = rows(recommend, 1)[0]
        assertEquals("from author", recommend.dataList[0].content)

        check(row.findViewById<View>(R.id.layout_praises).performClick())
        waitFor("like counted") { row.findViewById<TextView>(R.id.tv_praises).text == "1" }
        check(row.findViewById<View>(R.id.layout_incomes_go).performClick())
        // A real one-second sleep gives the tip request time to be answered before later(1)
        // handles the result.
        Thread.sleep(1000)
        later(1)
        assertEquals(0, recommend.dataList[0].incomes) // a new user has no coins: the server refuses the tip

        check(row.findViewById<View>(R.id.iv_head).performClick())
        assertEquals(authorUid, follow(main, FriendDetailActivity::class.java).intent.getIntExtra("ID", 0))

        // Tab index 2 holds fragment_nearby and index 0 fragment_concern, as the reads after each
        // click show.
        tabs.layout_content.getChildAt(2).performClick()
        later(1)
        assertEquals("from author", rows(main.squareFragment.fragment_nearby, 1).let { main.squareFragment.fragment_nearby.dataList[0].content })
        tabs.layout_content.getChildAt(0).performClick()
        later(2)
        // The viewer follows no one, so fragment_concern stays empty.
        assertEquals(0, main.squareFragment.fragment_concern.dataList.size)
    }

    @Test
    fun ownMomentIsDeletedAndSquareOpensSearchAndSignIn() {
        val main = login()
        publish(main, "mine", photo = false).let { p -> waitFor("published") { p.isFinishing } }
        val list = main.squareFragment.fragment_recommend
        // loadRefresh reloads the list so it includes the moment just published; the wait then
        // checks that moment is first.
        list.loadRefresh()
        waitFor("my moment first") { list.dataList.firstOrNull()?.content == "mine" }
        val row = rows(list, 1)[0]
        assertEquals("mine", list.dataList[0].content)
        // On the user's own moment, layout_fuction opens a delete confirmation; on another user's
        // moment, as in the video test, it starts a call.
        check(row.findViewById<View>(R.id.layout_fuction).performClick())
        ShadowDialog.getLatestDialog().window!!.decorView.withText("确定")!!.performClick()
        waitFor("deleted") { list.dataList.none { it.content == "mine" } }

        val view = square(main)
        check(view.findViewById<View>(R.id.layout_search).performClick())
        follow(main, FriendSearchActivity::class.java)
        check(view.findViewById<View>(R.id.layout_signin).performClick())
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        ShadowDialog.getLatestDialog().cancel()
        later(1)
        // Cancelling the sign-in dialog still leaves the label showing the signed-in text.
        assertEquals("已签到", view.findViewById<TextView>(R.id.tv_signin).text.toString())
    }

    @Test
    fun authorProfileMomentsTabListsTheirMoments() {
        val (uid, _) = author("on my profile")
        val main = login()
        check(rowOf(main, uid).findViewById<View>(R.id.iv_head).performClick())
        val detail = follow(main, FriendDetailActivity::class.java)
        // Child 2 of the author's tab strip is the moments tab, whose momentFragment lists that
        // author's moments.
        detail.findViewById<PagerSlidingTabStrip>(R.id.layout_tabstrip).layout_content.getChildAt(2).performClick()
        waitFor("the author's moments") { detail.momentFragment.dataList.isNotEmpty() }
        assertEquals(listOf("on my profile"), detail.momentFragment.dataList.map { it.content })
    }

    @Test
    fun tipIsPaidFromBalanceAndAuthorSeesTheTipper() {
        val (uid, phone) = author("tip me")
        val main = login()
        val tipper = app.getUid()
        rechargePaid(main)
        // rechargePaid without a count gives 60 coins. The tip takes 10, leaving the 50 checked
        // below.
        assertEquals("60", text(wallet(main), R.id.tv_mushroom))
        val row = rowOf(main, uid)
        check(row.findViewById<View>(R.id.layout_incomes_go).performClick())
        // The row's income label changes to the one-tip text once the tip is paid.
        waitFor("the tip") { row.findViewById<TextView>(R.id.tv_incomes).text == "已赏1次" }
        assertEquals("50", text(wallet(main), R.id.tv_mushroom))

        logout()
        val logo = smsLogin(phone)
        waitFor("the main screen") { shadowOf(logo).peekNextStartedActivity() != null }
        val own = follow(logo, MainActivity::class.java)
        check(rowOf(own, uid).findViewById<View>(R.id.layout_incomes).performClick())
        val incomes = follow(own, MomentIncomeListActivity::class.java)
        waitFor("who tipped") { incomes.adapter?.data?.isNotEmpty() == true }
        // Only the tipper appears, so the list holds exactly that uid.
        assertEquals(listOf(tipper), incomes.adapter!!.data.map { it.uid })
    }

    @Test
    fun videoCallFromMomentOpensCallScreenToAuthor() {
        val (uid, _) = author("call me")
        val main = login()
        rechargePaid(main, 1) // 300 coins: over three minutes at the author's video price, so no prompt
        check(rowOf(main, uid).findViewById<View>(R.id.layout_fuction).performClick())
        waitFor("the call screen") { shadowOf(main).peekNextStartedActivity() != null }
        val call = follow(main, VideoCallActivity::class.java)
        // The screen was started as the caller, with the moment's author as to_uid.
        assertTrue(call.call.isCaller)
        assertEquals(uid, call.call.to_uid)
    }
}
