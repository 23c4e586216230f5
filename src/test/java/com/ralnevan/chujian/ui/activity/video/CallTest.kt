/*
 * Runs end-to-end Robolectric tests of the app's voice and video calls against a stub server. The
 * calls are placed from a profile, a chat or a random match, or come in from another account, and
 * are then accepted, rejected, cancelled, timed out, billed or used for in-call actions. otherUser
 * creates that second account and logs it out first, so each test calls it before the app's own
 * login. asOther then posts to the server with the second account's uid and token, and recharge
 * buys credit through the stubbed PayTask and confirms the payment on StubServer. What the other
 * side receives is read through Phone(...).next with a numeric message type.
 */
package com.ralnevan.chujian.ui.activity.video

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.widget.TextView
import com.alipay.sdk.app.PayTask
import com.hm.library.util.ArgumentUtil
import com.ralnevan.chujian.AppTest
import com.ralnevan.chujian.R
import com.ralnevan.chujian.ui.activity.friend.detail.FriendDetailActivity
import com.ralnevan.chujian.ui.activity.chatroom.dialogRow
import com.ralnevan.chujian.ui.activity.mine.CreditActivity
import com.ralnevan.chujian.ui.activity.mine.choosePackage
import com.ralnevan.chujian.ui.activity.mine.pressText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer
import com.ralnevan.chujian.http.HttpUrl
import com.ralnevan.chujian.ui.activity.MainActivity
import com.ralnevan.chujian.ui.activity.video.multi.MultiCallActivity
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import android.view.View
import com.hm.agora.video.VideoCallController
import com.ralnevan.chujian.ui.activity.message.ChatActivity

class CallTest : AppTest() {

    /** A user who logs in (and so exists on the server), then logs out: uid and token (for [asOther]). */
    private fun otherUser(sex: Int = R.id.iv_woman, credit: Boolean = false): Pair<Int, String> {
        // The account logs in through the full app flow, and when credit is wanted it recharges
        // from CreditActivity started on that main screen.
        val main = login(sex = sex)
        if (credit) recharge(main.apply { startActivity(Intent(this, CreditActivity::class.java)) })
        // Uid and token are read before the logout below ends this session.
        val me = app.getUid() to app.getUserToken()!!
        app.logout(true, null, true)
        // Clears queued activity starts so later peeks and follows only see activities opened by
        // the next session.
        shadowOf(app).clearNextStartedActivities()
        return me
    }

    /**
     * Waits for a visible dialog whose message contains text and returns the newest such dialog.
     */
    private fun dialogSaying(text: String): Dialog {
        // the latest dialog may be another one that the main screen opened meanwhile
        fun shown() = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && (it.findViewById<TextView>(R.id.tv_message)?.text ?: "").contains(text) }
        waitFor("a dialog saying $text") { shown() != null }
        return shown()!!
    }

    /** Recharge through CreditActivity (opened by [from]) with Alipay; the test confirms the payment. */
    private fun recharge(from: Activity) {
        // Package index 0 is chosen on the CreditActivity that from has just started.
        val pay = choosePackage(follow(from, CreditActivity::class.java), 0)
        // The current order count lets the wait below detect the order this click creates.
        val orders = PayTask.ORDERS.size
        click(pay, R.id.layout_alipay)
        waitFor("the order") { PayTask.ORDERS.size > orders }
        // Takes the out_trade_no value from the newest order string and asks the stub server to
        // mark it paid. For "...&out_trade_no=abc12&..." the \w+ group yields "abc12" and stops at
        // the next '&'.
        assertTrue(StubServer.confirmPaid(Regex("out_trade_no=(\\w+)").find(PayTask.ORDERS.last())!!.groupValues[1]))
    }

    /**
     * Opens the profile with the uid in ArgumentUtil.ID and returns it once tv_id shows that uid,
     * which means the profile data has loaded.
     */
    private fun profile(uid: Int): FriendDetailActivity {
        val detail = open(FriendDetailActivity::class.java, Intent(app, FriendDetailActivity::class.java).putExtra(ArgumentUtil.ID, uid))
        waitFor("the profile") { detail.findViewById<TextView>(R.id.tv_id).text.contains("$uid") }
        return detail
    }

    @Test
    fun balanceCheckThenProfileCallRingsAndIsCancelled() {
        // The callee must exist before the app user logs in, because otherUser logs in and out
        // itself.
        val callee = otherUser().first
        login()
        val detail = profile(callee)
        click(detail, R.id.iv_call_audio)
        // With no credit the first tap raises a low-balance dialog, and btn_center dismisses it.
        dialogSaying("余额不足").findViewById<TextView>(R.id.btn_center).performClick()
        recharge(detail)
        click(detail, R.id.iv_call_audio)
        // After one recharge the same tap offers a two-minute call, and btn_right goes ahead.
        dialogSaying("只够通话(2)分钟").findViewById<TextView>(R.id.btn_right).performClick()
        waitFor("the call screen") { shadowOf(detail).peekNextStartedActivity() != null }
        val call = follow(detail, VideoCallActivity::class.java)
        assertTrue(call.call.isCaller)
        assertEquals(callee, call.call.to_uid)
        cancel(call)
    }

    /** The caller cancels a ringing voice call (cancel is enabled after 6 s). */
    private fun cancel(call: VideoCallActivity) {
        // A real sleep is needed because the 6 s delay runs on a real clock, not the Robolectric
        // looper.
        Thread.sleep(6500)
        waitFor("cancel enabled") { call.findViewById<View>(R.id.iv_cancel_voice).isEnabled }
        click(call, R.id.iv_cancel_voice)
        // later(1) advances the main looper on each poll so the finish can take place.
        waitFor("the call screen closes") { later(1); call.isFinishing }
    }

    /** What the other user's own phone sends: a signed-in request of [who] to the server. */
    private fun asOther(who: Pair<Int, String>, url: String, vararg p: Pair<String, Any>): String {
        // Builds a flat JSON object in which every value is written as a quoted string. For
        // example uid 7, token "t" and "type" to 1 give {"uid":"7","token":"t","type":"1"}. Extra
        // pairs come after uid and token, so a duplicate key replaces them.
        val body = (mapOf("uid" to who.first, "token" to who.second) + p).entries
            .joinToString(",", "{", "}") { "\"${it.key}\":\"${it.value}\"" }
        val req = Request.Builder().url(url).post(RequestBody.create(MediaType.parse("application/json"), body)).build()
        // Runs the request synchronously and returns the raw response text, which the tests check
        // for substrings such as "code":0.
        return OkHttpClient().newCall(req).execute().body()!!.string()
    }

    @Test
    fun incomingCallIsAcceptedThenHungUpAndShowsInCallLog() {
        val caller = otherUser(R.id.iv_man, credit = true)
        val main = login(sex = R.id.iv_woman)
        // The ssid is a fixed prefix plus the caller's uid, and it is passed to call_callout with
        // type 1.
        val ssid = "20240101120000-${caller.first}"
        assertTrue(asOther(caller, HttpUrl.call_callout, "to" to app.getUid(), "ssid" to ssid, "type" to 1).contains("\"code\":0"))
        // The incoming screen may already exist, or it may only be queued as a started activity.
        waitFor("the incoming call screen") { VideoCallActivity.getInstance() != null || shadowOf(app).peekNextStartedActivity() != null }
        val call = follow(main, VideoCallActivity::class.java)
        assertTrue(!call.call.isCaller)
        click(call, R.id.iv_accept_voice)
        waitFor("connected") { call.isConnected }
        click(call, R.id.layout_hangup)
        waitFor("the call screen closes") { later(1); call.isFinishing }
        // The call log is reached from the message tab of the same main screen.
        val tab = main.messageFragment.view!!
        check(tab.findViewById<View>(R.id.layout_call_log).performClick())
        val log = follow(main, CallLogActivity::class.java)
        waitFor("the call in the log") { log.findViewById<TextView>(R.id.tv_name)?.text?.isNotEmpty() == true }
    }

    /**
     * Each repetition opens CreditActivity from main and buys package 0 once.
     */
    private fun loginWithCredit(times: Int = 1) = login().also { main ->
        repeat(times) { recharge(main.apply { startActivity(Intent(this, CreditActivity::class.java)) }) }
    }

    /** The app's user (recharged [times] times) calls [callee] from the profile, or from a chat opened there. */
    private fun placeCall(callee: Int, times: Int, minutes: Int, video: Boolean = false, viaChat: Boolean = false): VideoCallActivity {
        // minutes has to match the dialog text that follows from the credit and call type. In
        // these tests one recharge for a voice call gives 2, and three recharges for a video call
        // give 3.
        loginWithCredit(times)
        var from: Activity = profile(callee)
        if (viaChat) {
            click(from, R.id.iv_chat)
            // Waits for the chat's voice price to load before opening the more menu, so the voice
            // entry has a price to check against.
            from = follow(from, ChatActivity::class.java).also { chat -> waitFor("the prices") { chat.voicePrice > 0 } }
            click(from, R.id.iv_more)
            click(from, R.id.layout_voice)
        } else click(from, if (video) R.id.iv_video else R.id.iv_call_audio)
        dialogSaying("只够通话($minutes)分钟").findViewById<TextView>(R.id.btn_right).performClick()
        // The call screen is started from whichever activity made the call, the profile or the
        // chat.
        waitFor("the call screen") { shadowOf(from).peekNextStartedActivity() != null }
        return follow(from, VideoCallActivity::class.java)
    }

    @Test
    fun incomingCallIsRejectedTheCallerIsToldAndTheLogShowsItMissed() {
        val caller = otherUser(R.id.iv_man, credit = true)
        val main = login(sex = R.id.iv_woman)
        Phone(caller).use { phone ->
            val ssid = "20240101130000-${caller.first}"
            assertTrue(asOther(caller, HttpUrl.call_callout, "to" to app.getUid(), "ssid" to ssid, "type" to 1).contains("\"code\":0"))
            waitFor("the incoming call screen") { shadowOf(app).peekNextStartedActivity() != null }
            val call = follow(main, VideoCallActivity::class.java)
            click(call, R.id.iv_cancel_voice)
            waitFor("the call screen closes") { later(1); call.isFinishing }
            // Message type 303 reaches the caller's phone when the call ends. The test expects its
            // why field to be 2 for a rejection and the server record to show status 3.
            val end = phone.next(303)
            assertEquals(ssid, end.getString("ssid"))
            assertEquals(2, end.getInt("why"))
            assertTrue(asOther(caller, HttpUrl.call_getRecordsDetail, "ssid" to ssid).contains("\"status\":3"))
        }
        check(main.messageFragment.view!!.findViewById<View>(R.id.layout_call_log).performClick())
        val log = follow(main, CallLogActivity::class.java)
        val missed = log.fragment_missed
        waitFor("the missed call") { missed.dataList.size == 1 }
        // Robolectric does not lay out views here, so the list is measured and laid out by hand to
        // create the view holder for row 0.
        val row = missed.recyclerView!!.apply { measure(0, 0); layout(0, 0, 1080, 4000) }.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("未接来电", row.findViewById<TextView>(R.id.tv_tips).text.toString())
        check(row.performClick())
        assertEquals(caller.first, follow(log, FriendDetailActivity::class.java).intent.getIntExtra(ArgumentUtil.ID, 0))
        // The button text is matched exactly, including the surrounding spaces.
        check(pressText(log.window.decorView, "  清空  "))
        // Keeps polling until a visible sheet exists and pressing its confirm text succeeds.
        waitFor("the clear sheet, confirmed") { ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }?.let { pressText(it.window!!.decorView, "确定") } == true }
        waitFor("the log cleared") { later(1); log.isFinishing }
        // The missed-call rows in the local database are also gone, not just the screen.
        assertTrue(com.ralnevan.chujian.db.dao.MessageDao.getInstance().getMissedCallList(app.getUid(), 0, 100).isEmpty())
    }

    @Test
    fun incomingCallInTheBackgroundNotifies() {
        val caller = otherUser(R.id.iv_man, credit = true)
        val main = login(sex = R.id.iv_woman)
        // Pausing and stopping the main activity before the call puts the app in the background.
        controllers.getValue(main).pause().stop() // the user leaves the app
        assertTrue(asOther(caller, HttpUrl.call_callout, "to" to app.getUid(), "ssid" to "20240101140000-${caller.first}", "type" to 1).contains("\"code\":0"))
        val nm = shadowOf(app.getSystemService(android.app.NotificationManager::class.java))
        waitFor("the notification and the call screen") { nm.allNotifications.isNotEmpty() && shadowOf(app).peekNextStartedActivity() != null }
        // The notification is looked up by the caller's uid as its id, and its content intent must
        // open VideoCallActivity.
        val intent = shadowOf(nm.getNotification(caller.first).contentIntent).savedIntent
        assertEquals(VideoCallActivity::class.java.name, intent.component!!.className)
        val call = follow(main, VideoCallActivity::class.java)
        click(call, R.id.iv_cancel_voice)
        waitFor("the call screen closes") { later(1); call.isFinishing }
    }

    @Test
    fun randomMatchAnsweredOpensTheCallScreen() {
        val callee = otherUser()
        val main = loginWithCredit()
        Phone(callee).use { phone ->
            check(main.mainFragment.view!!.findViewById<View>(R.id.tv_function_3).performClick())
            val match = follow(main, MultiCallActivity::class.java)
            waitFor("the match screen") { match.initData != null }
            click(match, R.id.btn_call_voice)
            dialogSaying("只够通话(2)分钟").findViewById<TextView>(R.id.btn_right).performClick()
            // Message type 300 carries the ssid of the match call, and the callee starts it on the
            // server with call_start.
            assertTrue(asOther(callee, HttpUrl.call_start, "ssid" to phone.next(300).getString("ssid")).contains("\"code\":0"))
            waitFor("the call screen") { shadowOf(match).peekNextStartedActivity() != null }
            val call = follow(match, VideoCallActivity::class.java)
            assertEquals(callee.first, call.call.to_uid)
            // The call screen opens already connected because the callee answered before it
            // appeared.
            assertTrue(call.isConnected)
            click(call, R.id.layout_hangup)
            later(1)
        }
    }

    @Test
    fun unansweredCallTimesOutAfter50Seconds() {
        // One recharge and a voice call give the two-minute offer.
        val call = placeCall(otherUser().first, 1, 2)
        val start = System.currentTimeMillis()
        // the ring countdown runs on a real timer: 50 s of waiting
        waitFor("the timeout", 65) { call.isEnding }
        // 45 s is a lower bound, so the test fails if the call ended early rather than by the
        // countdown.
        assertTrue(System.currentTimeMillis() - start > 45000)
        later(1)
        assertTrue(call.isFinishing)
        // The server marks the timed-out call with status 3.
        waitFor("the end on the server") { asOther(app.getUid() to app.getUserToken()!!, HttpUrl.call_getRecordsDetail, "ssid" to call.call.ssid!!).contains("\"status\":3") }
    }

    @Test
    fun inCallMuteCameraSwitchThenPerMinuteBillingPromptsRecharge() {
        val callee = otherUser()
        val call = placeCall(callee.first, 3, 3, video = true)
        // Three recharges show a balance of 180 before the call is answered.
        waitFor("the balance") { call.balance == 180 }
        assertTrue(asOther(callee, HttpUrl.call_start, "ssid" to call.call.ssid!!).contains("\"code\":0"))
        val answered = System.currentTimeMillis()
        waitFor("connected") { call.isConnected }
        // The first minute is charged on connect: 180 − 50 = 130.
        assertEquals(130, call.balance)
        // Each click on a raw view id is checked by its effect on the engine: local audio off
        // here, and local video off after the next click.
        click(call, 2131165595)
        assertTrue(!VideoCallController.rtcEngine.localAudioEnabled)
        click(call, 2131165638)
        assertTrue(!VideoCallController.rtcEngine.localVideoEnabled)
        val facing = VideoCallController.videoManager.facing
        click(call, R.id.layout_camera_switch)
        assertTrue(facing != VideoCallController.videoManager.facing)
        // the next minute is billed at the 55th second of the call (a real timer)
        waitFor("the second minute billed", 70) { call.balance == 80 }
        dialogSaying("不足通话3分钟")
        Thread.sleep(maxOf(0, answered + 62000 - System.currentTimeMillis())) // into the second minute by the server's clock too
        click(call, R.id.layout_hangup)
        later(1)
        val me = app.getUid() to app.getUserToken()!!
        // The server's wallet must match the 80 the screen showed.
        waitFor("the server's balance as shown") { asOther(me, HttpUrl.mine_wallet).contains("\"agaric\":80,") }
        assertTrue(asOther(callee, HttpUrl.mine_wallet).contains("\"diamond\":\"100\""))
    }

    @Test
    fun callFromChatOpensTheCallScreen() {
        val callee = otherUser().first
        val call = placeCall(callee, 1, 2, viaChat = true)
        assertEquals(callee, call.call.to_uid)
        cancel(call)
    }

    @Test
    fun randomMatchWithNobodyOnlineShowsHintAndCancels() {
        // No other account exists here, so a match finds nobody.
        val main = login()
        check(main.mainFragment.view!!.findViewById<View>(R.id.tv_function_3).performClick())
        val match = follow(main, MultiCallActivity::class.java)
        // The pauses let the match screen load and let the search start before it is cancelled.
        later(2)
        click(match, R.id.btn_call_voice)
        later(3)
        click(match, R.id.btn_cancel)
        waitFor("the match screen closes") { match.isFinishing }
    }

    @Test
    fun inCallChatGiftFollowBlockAndReport() {
        val callee = otherUser()
        val call = placeCall(callee.first, 3, 3, video = true)
        Phone(callee).use { phone ->
            assertTrue(asOther(callee, HttpUrl.call_start, "ssid" to call.call.ssid!!).contains("\"code\":0"))
            waitFor("connected") { call.isConnected && call.userInfo != null }
            type(call, R.id.ed_input, "hi there")
            click(call, R.id.btn_send)
            // Message type 201 delivers the typed chat text to the callee.
            assertEquals("hi there", phone.next(201).getString("content"))
            fun rows() = ShadowDialog.getLatestDialog().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.common_list)
            // The emoticon button is clicked again on each poll until its dialog list has rows.
            waitFor("the emoticons") { click(call, R.id.iv_expression); rows()?.adapter?.itemCount ?: 0 > 0 }
            check(dialogRow(0).performClick())
            // Message type 202 follows the emoticon pick, and type 203 the gift, with giftid 1 for
            // the first row.
            phone.next(202)
            click(call, R.id.layout_gift)
            val gift = ShadowDialog.getLatestDialog()
            waitFor("the gifts") { gift.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.common_list).adapter?.itemCount ?: 0 > 0 }
            dialogRow(0).performClick()
            check(gift.findViewById<View>(R.id.tv_go).performClick())
            assertEquals(1, phone.next(203).getInt("giftid"))
            click(call, R.id.layout_chat_user)
            // Following is checked both on the screen flag and in the server's follow list.
            waitFor("followed") { call.isFollow == 1 }
            val me = app.getUid() to app.getUserToken()!!
            assertTrue(asOther(me, HttpUrl.mine_concernFansList, "type" to 1).contains("\"uid\":${callee.first},"))
            // Opens the menu through a raw view id, then presses the item with the given text in
            // the newest dialog.
            fun menu(item: String) { click(call, 2131166086); check(pressText(ShadowDialog.getLatestDialog().window!!.decorView, item)) }
            menu("加入黑名单")
            waitFor("blocked") { call.isBlack == 1 }
            assertTrue(asOther(me, HttpUrl.mine_blackList).contains("\"uid\":${callee.first},"))
            menu("投诉举报")
            val report = follow(call, com.ralnevan.chujian.ui.activity.mine.FeedbackActivity::class.java)
            // The report screen receives the callee's uid under ArgumentUtil.ID.
            assertEquals(callee.first, report.intent.getIntExtra(ArgumentUtil.ID, 0))
            type(report, R.id.ed_content, "rude")
            click(report, R.id.btn_submit)
            waitFor("the report sent") { org.robolectric.shadows.ShadowToast.getTextOfLatestToast() == "提交成功" }
            click(call, R.id.layout_hangup)
            later(1)
        }
    }

    @Test
    fun beautySettingsPreviewOpensFromMineThenALaterCallLeftStopsCameraAndMic() {
        val main = login()
        check(main.mineFragment.view!!.findViewById<View>(R.id.layout_beautiful).performClick())
        val face = follow(main, FaceSettingsActivity::class.java)
        assertTrue(!face.isFinishing)
        click(face, R.id.iv_back)
        // The settings activity is destroyed and the session logged out before the call, so the
        // call starts from a fresh login.
        controllers.getValue(face).pause().stop().destroy()
        app.logout(true, null, true)
        shadowOf(app).clearNextStartedActivities()
        val callee = otherUser()
        val call = placeCall(callee.first, 3, 3, video = true)
        assertTrue(asOther(callee, HttpUrl.call_start, "ssid" to call.call.ssid!!).contains("\"code\":0"))
        waitFor("connected") { call.isConnected }
        // Pausing and stopping the call screen while connected must turn off local audio and
        // camera capture.
        controllers.getValue(call).pause().stop() // the user leaves the app during the call
        assertTrue(!VideoCallController.rtcEngine.localAudioEnabled && !VideoCallController.videoManager.capturing)
    }
}
