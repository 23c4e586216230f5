/*
 * Robolectric tests of the friend profile screen: following, blocking, reporting, chat and
 * video-call shortcuts, gifts, and paid private album photos. Each behaviour is driven by taps and
 * checked against activity state, the wallet balance or the stub server. Before each test
 * GiftDialog's static gift list is cleared, so the dialog has to load it again. After each test
 * the Alipay stub is set back to a cancel answer, so no prepared payment leaks into the next test.
 * balance reads the wallet through the app's own refresh callback, and settled waits until the
 * HTTP client has no calls running before calling later(0).
 */
package com.ralnevan.chujian.ui.activity.friend.detail

import android.view.View
import com.hm.library.util.ArgumentUtil
import com.ralnevan.chujian.R
import com.ralnevan.chujian.ui.activity.chatroom.findText
import com.ralnevan.chujian.ui.activity.chatroom.pressInDialog
import com.ralnevan.chujian.ui.activity.friend.FriendAreaBase
import com.ralnevan.chujian.ui.activity.message.ChatActivity
import com.ralnevan.chujian.ui.activity.mine.FeedbackActivity
import com.alipay.sdk.app.PayTask
import com.luck.picture.lib.PictureSelector
import com.previewlibrary.GPreviewActivity
import com.previewlibrary.GPreviewBuilder
import com.ralnevan.chujian.ui.activity.mine.personal.PersonalDeatilActivity
import com.ralnevan.chujian.ui.activity.mine.vipPaid
import com.ralnevan.chujian.ui.activity.mine.rechargePaid
import com.ralnevan.chujian.ui.activity.video.VideoCallActivity
import com.ralnevan.chujian.ui.helper.MessageHelper
import com.ralnevan.chujian.ui.view.dialog.GiftDialog
import com.ralnevan.chujian.ui.view.dialog.PrivatePhotoDialog
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class FriendDetailTest : FriendAreaBase() {

    /** A new process: no gift list loaded yet. */
    @org.junit.Before
    fun noGifts() { GiftDialog.giftList = null }

    @org.junit.After
    fun unpaid() = PayTask.setAnswerForTest("6001", "用户中途取消")

    fun balance(): Int {
        var agaric: Int? = null
        // The callback sets agaric from the wallet; if the wallet comes back null, agaric stays
        // null and the wait below runs until it gives up.
        app.refreshMyWallet { agaric = it?.agaric }
        waitFor("the wallet") { agaric != null }
        return agaric!!
    }

    fun settled() {
        // A running-call count of 0 on OkHttp's dispatcher means no request is still in flight.
        waitFor("answers") { com.hm.library.http.okhttp.OkHttpUtils.getmOkHttpClient().dispatcher().runningCallsCount() == 0 }
        later(0)
    }

    /** The preview [from] opened: the pictures it shows. */
    fun preview(from: android.app.Activity): List<String> {
        // The preview is started only after an asynchronous step; peekNextStartedActivity leaves
        // it queued so that follow can take it.
        waitFor("the preview") { shadowOf(from).peekNextStartedActivity() != null }
        return follow(from, GPreviewActivity::class.java).intent.getStringArrayListExtra(GPreviewBuilder.KEY_URLS)!!
    }

    @Test
    fun profileShowsInfoTabsAndFollowBlockUnblock() {
        val (peer, _) = loginWithPeer()
        val d = detail(peer)
        assertEquals("ID：$peer", d.findViewById<android.widget.TextView>(R.id.tv_id).text.toString())
        // The profile pager holds three tabs.
        assertEquals(3, d.findViewById<androidx.viewpager.widget.ViewPager>(R.id.viewPager).adapter!!.count)
        click(d, R.id.iv_head)
        // The single preview URL must contain the peer's uid, the album marker and the head image
        // name.
        check(preview(d).single().contains("${peer}_album_${d.userInfo.headUrl}"))
        click(d, R.id.tv_follow_status)
        // activeConcern is 1 after the first tap and 0 again after the second.
        waitFor("followed") { d.getUserInfo()!!.activeConcern == 1 }
        click(d, R.id.tv_follow_status)
        waitFor("unfollowed") { d.getUserInfo()!!.activeConcern == 0 }
        click(d, R.id.iv_more)
        // Blocking goes through the more menu. isBlack becomes 1, and the other menu item sets it
        // back to 0.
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
        // With no content typed, submitting is refused and the screen stays open.
        click(report, R.id.btn_submit) // nothing typed: refused on the screen
        assertEquals(false, report.isFinishing)
        type(report, R.id.ed_content, "spam")
        click(report, R.id.btn_submit)
        waitFor("the report sent") { org.robolectric.shadows.ShadowToast.getTextOfLatestToast() == "提交成功" }
        click(d, R.id.iv_chat)
        assertEquals(peer, follow(d, ChatActivity::class.java).intent.getIntExtra(ArgumentUtil.ID, 0))
    }

    @Test
    fun giftRefusedWithoutBalanceThenSentAndVideoCallOpens() {
        val (peer, main) = loginWithPeer()
        val d = detail(peer)
        // The click is repeated inside waitFor because no gift dialog appears until the gift list
        // has loaded. The lambda then sends the gift in row 1.
        val go = {
            waitFor("the gifts") { click(d, R.id.iv_gift); ShadowDialog.getLatestDialog() is GiftDialog } // none shows before the gift list is in
            val gift = ShadowDialog.getLatestDialog() as GiftDialog
            settled() // the dialog's balance has arrived
            check(row(gift.findViewById(R.id.common_list), 1).performClick())
            check(gift.findViewById<View>(R.id.tv_go).performClick())
        }
        go()
        // The first attempt, made with no balance, is refused with the shortage toast.
        assertEquals("当前可用余额不足", ShadowToast.getTextOfLatestToast())
        rechargePaid(main, 1)
        go()
        waitFor("the gift received") { d.userInfo.total_gifts == 1 }
        // The recharge leaves 300. A row-1 gift priced 20, for example, would leave 300 - 20 =
        // 280.
        assertEquals(300 - GiftDialog.giftList!![1].price, balance())
        click(d, R.id.iv_video)
        waitFor("the call screen") { shadowOf(d).peekNextStartedActivity() != null }
        val call = follow(d, VideoCallActivity::class.java).call
        // The call must target the peer and use the video mode.
        assertEquals(listOf(peer, MessageHelper.call_Mode_Video), listOf(call.to_uid, call.type))
    }

    @Test
    fun albumPhotosViewedAndPrivateOnesUnlockedPaidOrAsVip() {
        val owner = login(sex = R.id.iv_woman)
        val peer = app.getUid()
        // setCurrent(3) switches to the mine tab; later(1) lets it show before its view is used.
        owner.setCurrent(3)
        later(1)
        check(owner.mineFragment.requireView().findViewById<View>(R.id.layout_personal).performClick())
        val mine = follow(owner, PersonalDeatilActivity::class.java)
        // One public and two private photos are added, which gives the three album entries waited
        // for below.
        for ((button, n) in listOf(R.id.iv_photo_add_public to 1, R.id.iv_photo_add_private to 2)) {
            settled()
            val before = mine.photoList.size
            // Each file's bytes depend on its index k and on the button id, so the files' contents
            // differ from one another.
            PictureSelector.setChosenFiles((1..n).map { k -> java.io.File(mine.cacheDir, "p$button$k.png").apply { writeBytes(ByteArray(16) { (it + k + button).toByte() }) }.path })
            click(mine, button)
            waitFor("the photos added") { mine.photoList.size == before + n }
        }
        // Clears the chosen files so that later pickers do not receive them.
        PictureSelector.setChosenFiles(emptyList())
        app.logout(true, null, true)
        shadowOf(app).nextStartedActivity
        val main = login()
        val d = detail(peer)
        // The album tab is found by its label, and its parent is the view that takes the tap.
        check((d.findViewById<View>(R.id.layout_tabstrip).findText("相册")!!.parent as View).performClick())
        val album = d.photoFragment
        waitFor("the album") { album.dataList.size == 3 }
        val tap = { i: Int -> check(row(album.getRecyclerView()!!, i).performClick()) }
        // A public photo (photoType 1) opens the preview directly, with one picture.
        tap(album.dataList.indexOfFirst { it.photoType == 1 })
        assertEquals(1, preview(d).size)
        val locked = album.dataList.indices.filter { album.dataList[it].photoType == 2 }
        val unlock = { i: Int, cost: String ->
            tap(i)
            val dialog = ShadowDialog.getLatestDialog() as PrivatePhotoDialog
            assertEquals(cost, dialog.findViewById<android.widget.TextView>(R.id.tv_cost).text.toString())
            check(dialog.findViewById<View>(R.id.btn_right).performClick())
        }
        unlock(locked[0], "查看需花费20")
        // With no balance the server refuses the unlock: no preview opens and charging stays 0.
        settled() // refused by the server without a word: the photo stays locked
        assertEquals(null, shadowOf(d).peekNextStartedActivity())
        assertEquals(0, album.dataList[locked[0]].charging)
        rechargePaid(main, 1)
        unlock(locked[0], "查看需花费20")
        assertEquals(1, preview(d).size)
        // The recharge gives 300, and the 20-cost unlock leaves 300 - 20 = 280.
        assertEquals(280, balance())
        // VIP bought by Alipay; back on the VIP screen my info is read again; the next private photo is free
        vipPaid(main)
        unlock(locked[1], "VIP享受本次免费")
        assertEquals(1, preview(d).size)
        // The VIP unlock is free, so the balance is still 280.
        assertEquals(280, balance())
    }
}
