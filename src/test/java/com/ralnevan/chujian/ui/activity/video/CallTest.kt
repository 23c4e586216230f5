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
import com.ralnevan.chujian.ui.activity.mine.CreditActivity
import com.ralnevan.chujian.ui.activity.mine.PayActivity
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

class CallTest : AppTest() {

    /** A user who logs in (and so exists on the server), then logs out: uid and token (for [asOther]). */
    private fun otherUser(sex: Int = R.id.iv_woman, credit: Boolean = false): Pair<Int, String> {
        val main = login(sex = sex)
        if (credit) recharge(main.apply { startActivity(Intent(this, CreditActivity::class.java)) })
        val me = app.getUid() to app.getUserToken()!!
        app.logout(true, null, true)
        shadowOf(app).clearNextStartedActivities()
        return me
    }

    private fun dialogSaying(text: String): Dialog {
        waitFor("a dialog saying $text") {
            (ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.tv_message)?.text ?: "").contains(text)
        }
        return ShadowDialog.getLatestDialog()
    }

    /** Recharge through CreditActivity (opened by [from]) with Alipay; the test confirms the payment. */
    private fun recharge(from: Activity) {
        val credit = follow(from, CreditActivity::class.java)
        // until the list arrives, row 0 is the adapter's empty view, which takes no taps
        waitFor("the packages") { credit.adapter?.data?.isNotEmpty() == true && credit.recyclerView?.findViewHolderForAdapterPosition(0)?.itemView?.hasOnClickListeners() == true }
        check(credit.recyclerView!!.findViewHolderForAdapterPosition(0)!!.itemView.performClick())
        val pay = follow(credit, PayActivity::class.java)
        val orders = PayTask.ORDERS.size
        click(pay, R.id.layout_alipay)
        waitFor("the order") { PayTask.ORDERS.size > orders }
        assertTrue(StubServer.confirmPaid(Regex("out_trade_no=(\\w+)").find(PayTask.ORDERS.last())!!.groupValues[1]))
    }

    private fun profile(uid: Int): FriendDetailActivity {
        val detail = open(FriendDetailActivity::class.java, Intent(app, FriendDetailActivity::class.java).putExtra(ArgumentUtil.ID, uid))
        waitFor("the profile") { detail.findViewById<TextView>(R.id.tv_id).text.contains("$uid") }
        return detail
    }

    @Test
    fun balanceCheckThenProfileCallRingsAndIsCancelled() {
        val callee = otherUser().first
        login()
        val detail = profile(callee)
        click(detail, R.id.iv_call_audio)
        dialogSaying("余额不足").findViewById<TextView>(R.id.btn_center).performClick()
        recharge(detail)
        click(detail, R.id.iv_call_audio)
        dialogSaying("只够通话(2)分钟").findViewById<TextView>(R.id.btn_right).performClick()
        waitFor("the call screen") { shadowOf(detail).peekNextStartedActivity() != null }
        val call = follow(detail, VideoCallActivity::class.java)
        assertTrue(call.call.isCaller)
        assertEquals(callee, call.call.to_uid)
        Thread.sleep(6500)
        waitFor("cancel enabled") { call.findViewById<android.view.View>(R.id.iv_cancel_voice).isEnabled }
        click(call, R.id.iv_cancel_voice)
        waitFor("the call screen closes") { later(1); call.isFinishing }
    }

    /** What the other user's own phone sends: a signed-in request of [who] to the server. */
    private fun asOther(who: Pair<Int, String>, url: String, vararg p: Pair<String, Any>): String {
        val body = (mapOf("uid" to who.first, "token" to who.second) + p).entries
            .joinToString(",", "{", "}") { "\"${it.key}\":\"${it.value}\"" }
        val req = Request.Builder().url(url).post(RequestBody.create(MediaType.parse("application/json"), body)).build()
        return OkHttpClient().newCall(req).execute().body()!!.string()
    }

    @Test
    fun incomingCallIsAcceptedThenHungUpAndShowsInCallLog() {
        val caller = otherUser(R.id.iv_man, credit = true)
        val main = login(sex = R.id.iv_woman)
        val ssid = "20240101120000-${caller.first}"
        assertTrue(asOther(caller, HttpUrl.call_callout, "to" to app.getUid(), "ssid" to ssid, "type" to 1).contains("\"code\":0"))
        waitFor("the incoming call screen") { VideoCallActivity.getInstance() != null || shadowOf(app).peekNextStartedActivity() != null }
        val call = follow(main, VideoCallActivity::class.java)
        assertTrue(!call.call.isCaller)
        click(call, R.id.iv_accept_voice)
        waitFor("connected") { call.isConnected }
        click(call, R.id.layout_hangup)
        waitFor("the call screen closes") { later(1); call.isFinishing }
        val tab = main.messageFragment.view!!
        check(tab.findViewById<View>(R.id.layout_call_log).performClick())
        val log = follow(main, CallLogActivity::class.java)
        waitFor("the call in the log") { log.findViewById<TextView>(R.id.tv_name)?.text?.isNotEmpty() == true }
    }

    @Test
    fun randomMatchWithNobodyOnlineShowsHintAndCancels() {
        val main = login()
        check(main.mainFragment.view!!.findViewById<View>(R.id.tv_function_3).performClick())
        val match = follow(main, MultiCallActivity::class.java)
        later(2)
        click(match, R.id.btn_call_voice)
        later(3)
        click(match, R.id.btn_cancel)
        waitFor("the match screen closes") { match.isFinishing }
    }

    @Test
    fun beautySettingsPreviewOpensFromMine() {
        val main = login()
        check(main.mineFragment.view!!.findViewById<View>(R.id.layout_beautiful).performClick())
        val face = follow(main, FaceSettingsActivity::class.java)
        assertTrue(!face.isFinishing)
    }
}
