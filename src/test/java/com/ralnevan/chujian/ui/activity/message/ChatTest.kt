/*
 * Robolectric tests of ChatActivity: history loading, paid sending of text, phrases, emoticons,
 * location, gifts and red envelopes, incoming messages, long-press actions, blocking, the VIP gift
 * limit and the service chat. ChatBase keeps the peer in companion fields, so it is created by the
 * first test that needs it and reused by the tests after that. Each test then logs in a fresh user
 * of its own. receive builds the JSON the relay would deliver and passes it straight to
 * KmsgController.onRecvMsg. recharge pays package 3 through the Alipay stub and confirms the order
 * on the stub server; after it the tests expect a balance of 1000.
 */
package com.ralnevan.chujian.ui.activity.message

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alipay.sdk.app.PayTask
import com.amap.api.location.StubPlace
import com.hm.library.app.Cacher
import com.hm.library.util.ArgumentUtil
import com.ralnevan.chujian.AppTest
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.AppCode
import com.ralnevan.chujian.config.ChatType
import com.ralnevan.chujian.config.MessageConfig
import com.ralnevan.chujian.controller.KmsgController
import com.ralnevan.chujian.db.dao.ChatDao
import com.ralnevan.chujian.http.ChargeAmountData
import com.ralnevan.chujian.ui.activity.MainActivity
import com.ralnevan.chujian.ui.activity.chatroom.dialogRow
import com.ralnevan.chujian.ui.activity.friend.detail.FriendDetailActivity
import com.ralnevan.chujian.http.HttpUrl
import com.ralnevan.chujian.ui.activity.mine.GiftWallActivity
import com.ralnevan.chujian.ui.activity.mine.VipCreditActivity
import com.ralnevan.chujian.ui.activity.mine.PayActivity
import com.ralnevan.chujian.ui.view.dialog.ChatPhraseDialog
import com.ralnevan.chujian.ui.view.dialog.ExpressionDialog
import com.ralnevan.chujian.ui.view.dialog.GiftDialog
import com.ralnevan.chujian.ui.view.dialog.RedEnvelopeDialog
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import java.util.Locale

/** Helpers of the chat tests: a second user, a recharge, the chat screen as its callers open it. */
abstract class ChatBase : AppTest() {
    /**
     * peer == 0 means the peer has not been created yet. ts grows by one with each receive, so
     * messages get increasing timestamps one second apart.
     */
    companion object { var peer = 0; var peerPhone = ""; var ts = System.currentTimeMillis() / 1000 }

    /** Makes the peer once (through the app's login), then logs in a new user as the app's current one. */
    fun loginWithPeer(phone: String = newPhone()): MainActivity {
        // The peer is created only once: she logs in, her uid is kept, and she is logged out
        // again.
        if (peer == 0) { peerPhone = newPhone(); login(peerPhone); peer = app.uid; logout() }
        return login(phone)
    }

    /** As Settings' log-out does; the login screen it starts is the next login's. */
    fun logout() {
        app.logout(true, null, true)
        // Consumes the login screen the logout started.
        org.robolectric.Shadows.shadowOf(app).nextStartedActivity
    }

    /** Logs the current user out, then [phone]'s user in again through the login screen. */
    fun relogin(phone: String): MainActivity {
        logout()
        val logo = smsLogin(phone)
        waitFor("the main screen") { org.robolectric.Shadows.shadowOf(logo).peekNextStartedActivity() != null }
        return follow(logo, MainActivity::class.java)
    }

    /** Recharges package 3 through PayActivity's Alipay path; the test confirms the order paid. */
    fun recharge() {
        PayActivity.data = ChargeAmountData(3, "98")
        // n counts the orders that already exist, so the wait detects only this recharge's order.
        val n = PayTask.ORDERS.size
        click(open(PayActivity::class.java), R.id.layout_alipay)
        waitFor("the order") { PayTask.ORDERS.size > n }
        // The order number is whatever follows the last "out_trade_no=" in the order string.
        check(StubServer.confirmPaid(PayTask.ORDERS.last().substringAfterLast("out_trade_no=")))
    }

    /** The balance the server now holds, as the app reads it. */
    fun balance(): Int {
        var agaric: Int? = null
        app.refreshMyWallet { agaric = it?.agaric }
        waitFor("the wallet") { agaric != null }
        return agaric!!
    }

    /** The chat as FriendDetailActivity opens it; its history shown. */
    fun chat(uid: Int = peer): ChatActivity =
        open(ChatActivity::class.java, Intent(app, ChatActivity::class.java).putExtra(ArgumentUtil.ID, uid)).also { later(1) }

    /** A message as the relay delivers it (one a second; a system one carries no sender), handed to the app's socket callback. */
    fun receive(text: String, from: String = peer.toString(), type: Int = 201, extra: String = "") = KmsgController.onRecvMsg(
        """{"id":"t${System.nanoTime()}","type":$type,"ts":${ts++},"from":"$from","to":"${app.uid}",""" +
            """"data":{"content":"$text"${if (from == "sys") "" else ""","nick":"peer","head":"","uid":"$from","sex":1"""}$extra}}""")

    /** Row [pos] of [list] (or its view [id]), once the list has laid it out. */
    fun row(list: RecyclerView, pos: Int, id: Int = 0): View {
        // The row's holder exists only after a layout pass, so the helper waits for it.
        waitFor("row $pos shown") { list.findViewHolderForAdapterPosition(pos) != null }
        return list.findViewHolderForAdapterPosition(pos)!!.itemView.let { if (id == 0) it else it.findViewById(id) }
    }

    fun find(v: View, text: String): View? = if (v is TextView && v.text.toString() == text) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().mapNotNull { find(g.getChildAt(it), text) }.firstOrNull() }

    /** Presses the item of the action sheet (or dialog) on top. */
    fun pick(text: String) = check(find(ShadowDialog.getLatestDialog().window!!.decorView, text)!!.performClick())
}

class ChatTest : ChatBase() {

    @Test
    fun historyFromDatabaseAndEarlierPageOnPull() {
        loginWithPeer()
        // All 21 messages arrive while no chat is open, so they are stored; the chat must then
        // show them all, oldest first.
        repeat(21) { receive("第$it") }
        val chat = chat()
        waitFor("both pages") { chat.adapter.data.size == 21 }
        assertEquals("第0", chat.adapter.data[0]._data()._content())
        assertEquals("第20", chat.adapter.data[20]._data()._content())
    }

    @Test
    fun sendTextPhraseAndEmoticonAreChargedAndShown() {
        loginWithPeer()
        recharge()
        val chat = chat()
        type(chat, R.id.ed_input, "你好")
        click(chat, R.id.tv_send)
        waitFor("the text") { chat.adapter.data.size == 1 }
        click(chat, R.id.layout_phrase)
        waitFor("the phrases") { ShadowDialog.getLatestDialog() is ChatPhraseDialog }
        check(dialogRow(0).performClick())
        waitFor("the phrase") { chat.adapter.data.size == 2 }
        // Clicking is repeated until the emoticon dialog's list has items, since it fills in after
        // loading.
        waitFor("the emoticons") { click(chat, R.id.iv_expression); (ShadowDialog.getLatestDialog() as? ExpressionDialog)?.findViewById<RecyclerView>(R.id.common_list)?.adapter?.itemCount ?: 0 > 0 }
        check(dialogRow(0).performClick())
        waitFor("the emoticon") { chat.adapter.data.size == 3 }
        assertEquals("你好", chat.adapter.data[0]._data()._content())
        // The types are 201 for the text, 201 for the phrase and 202 for the emoticon.
        assertEquals(listOf(201, 201, 202), chat.adapter.data.map { it.type })
        // The three sends together cost 30 of the 1000.
        assertEquals(1000 - 30, balance())
    }

    @Test
    fun currentLocationIsSentAndShown() {
        val locale = Locale.getDefault()
        // A default locale that writes decimals with a comma; the finally block restores the
        // previous default.
        Locale.setDefault(Locale.GERMANY) // a phone that writes numbers with a decimal comma
        try {
            loginWithPeer()
            recharge()
            val chat = chat()
            click(chat, R.id.iv_more)
            click(chat, R.id.layout_location)
            pick("确定")
            waitFor("the location") { chat.adapter.data.size == 1 }
            later(1)
            assertEquals(204, chat.adapter.data[0].type)
            assertEquals(StubPlace.street(), (row(chat.findViewById(R.id.list), 0, R.id.tv_content) as TextView).text)
            // The longitude must match the stub place within 1e-6.
            assertEquals(StubPlace.longitude(), chat.adapter.data[0]._data().get_lng(), 1e-6)
            // Sending the location costs 10.
            assertEquals(1000 - 10, balance())
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test
    fun refusedSendShowsHintAndNothingSent() {
        loginWithPeer()
        val chat = chat()
        type(chat, R.id.ed_input, "你好")
        click(chat, R.id.tv_send)
        // Without a recharge the send is refused with the top-up toast, and the message never
        // reaches the list.
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "蘑菇不足，请先充值" }
        assertEquals(0, chat.adapter.data.size)
    }

    @Test
    fun giftIsSentPlayedAndOnTheGiftWall() {
        loginWithPeer()
        recharge()
        val chat = chat()
        click(chat, R.id.layout_gift)
        val gift = ShadowDialog.getLatestDialog() as GiftDialog
        check(dialogRow(1).performClick())
        check(gift.findViewById<View>(R.id.tv_go).performClick())
        waitFor("the gift") { chat.adapter.data.size == 1 }
        assertEquals(203, chat.adapter.data[0].type)
        assertEquals(View.VISIBLE, chat.findViewById<View>(R.id.sv_gift).visibility)
        // The gift in row 1 costs 20 here.
        assertEquals(1000 - 20, balance())
        val wall = open(GiftWallActivity::class.java)
        waitFor("the wall") { (wall.findViewById<TextView>(R.id.tv_send_gift).text ?: "").contains("1") }
    }

    @Test
    fun receiveWhileChatClosedThenOpen() {
        loginWithPeer()
        receive("在吗")
        // While no chat is open, the incoming message is counted as unread; opening the chat
        // brings the count back to 0.
        assertEquals(1L, ChatDao.getInstance().unreadCountAll(ChatType.biunique, app.uid))
        val chat = chat()
        waitFor("the stored message") { chat.adapter.data.size == 1 }
        receive("你好")
        waitFor("the new message") { chat.adapter.data.size == 2 }
        assertEquals("你好", chat.adapter.data[1]._data()._content())
        assertEquals(0L, ChatDao.getInstance().unreadCountAll(ChatType.biunique, app.uid))
    }

    @Test
    fun longPressCopyDeleteProfileAndBlock() {
        loginWithPeer()
        receive("一")
        receive("二")
        val chat = chat()
        waitFor("the messages") { chat.adapter.data.size == 2 }
        check(row(chat.findViewById<RecyclerView>(R.id.list), 0, R.id.chat_item_layout_content).performLongClick())
        pick("复制")
        assertEquals("一", (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        check(row(chat.findViewById<RecyclerView>(R.id.list), 0, R.id.chat_item_layout_content).performLongClick())
        pick("删除")
        assertEquals(listOf("二"), chat.adapter.data.map { it._data()._content() })
        // Deleting removes the message from the stored cache as well, leaving one.
        assertEquals(1, com.ralnevan.chujian.db.dao.MessageDao.getInstance().findList(com.ralnevan.chujian.config.MessageGroup.cache, app.uid, peer, 0, 20).size)
        check(row(chat.findViewById<RecyclerView>(R.id.list), 0, R.id.chat_item_iv_head).performClick())
        follow(chat, FriendDetailActivity::class.java)
        click(chat, R.id.tv_menu)
        pick("拉黑")
        waitFor("the block") { chat.isBlack == 1 }
        val again = chat()
        waitFor("the server's block") { again.isBlack == 1 }
        // Delivering a new intent for another uid reuses the same screen, and its block flag
        // resets to 0.
        controllers.getValue(again).newIntent(Intent(app, ChatActivity::class.java).putExtra(ArgumentUtil.ID, peer + 1)) // another chat in this screen
        assertEquals(0, again.isBlack)
    }

    @Test
    fun redEnvelopeSentOpenedAndDetailed() {
        val me = newPhone()
        loginWithPeer(me)
        val sender = app.uid
        recharge()
        // Reading the balance makes the app hold 1000, which caps the amount that can be typed in.
        assertEquals(1000, balance()) // the amount is capped at the balance the app holds
        val chat = chat()
        click(chat, R.id.iv_more)
        click(chat, R.id.layout_red_envelope)
        val send = follow(chat, RedEnvelopeSendActivity::class.java)
        type(send, R.id.ed_cost, "100")
        click(send, R.id.btn_send)
        waitFor("the envelope") { chat.adapter.data.size == 1 }
        // 1000 - 100 = 900.
        assertEquals(900, balance())
        relogin(peerPhone) // the relay delivers what it holds for the peer
        val peerChat = chat(sender)
        // If the envelope is not shown yet, history is reloaded from page 0 and checked again.
        waitFor("the delivered envelope") { peerChat.adapter.data.any { it.type == 205 }.also { if (!it) { peerChat.page = 0; peerChat.loadData(); later(1) } } }
        check(row(peerChat.findViewById<RecyclerView>(R.id.list), peerChat.adapter.data.indexOfFirst { it.type == 205 }, R.id.chat_item_layout_content).performClick())
        val dialog = ShadowDialog.getLatestDialog() as RedEnvelopeDialog
        check(dialog.findViewById<View>(R.id.btn_open).performClick())
        later(2) // the opening animation's first pass sends the claim
        waitFor("the detail") { org.robolectric.Shadows.shadowOf(peerChat).peekNextStartedActivity() != null }
        val detail = follow(peerChat, RedEnvelopeDetailActivity::class.java)
        waitFor("the claim") { detail.findViewById<TextView>(R.id.tv_cost_total).text.contains("已领取") }
    }

    @Test
    fun vipGiftRefusedForANonVip() {
        loginWithPeer()
        recharge()
        val chat = chat()
        waitFor("the gifts") { GiftDialog.giftList != null }
        click(chat, R.id.layout_gift)
        // The first gift of type 2, the kind that a non-VIP user is refused.
        val vip = GiftDialog.giftList!!.indexOfFirst { it.type == 2 }
        check(dialogRow(vip).performClick())
        check(ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_go).performClick())
        check(find(ShadowDialog.getLatestDialog().window!!.decorView, "您还不是VIP用户，无法赠送专属礼物~") != null)
        pick("去开通")
        follow(chat, VipCreditActivity::class.java)
        // Builds the same gift message the app would send and URL-encodes it, so the server can be
        // asked directly.
        val info = java.net.URLEncoder.encode("""{"type":203,"to":"$peer","data":{"giftid":${GiftDialog.giftList!![vip].id}}}""", "UTF-8")
        check(fetch("${HttpUrl.messages_chatMessages}?uid=${app.uid}&token=${app.getUserToken()}&info=$info").contains("无法赠送专属礼物")) // nor does the server take it
        // Neither refusal charged anything, so the balance stays 1000.
        assertEquals(1000, balance())
    }

    @Test
    fun serviceChatHidesItsFunctions() {
        login()
        // A pending count of 3, which opening the service chat must reset to 0.
        Cacher.set(AppCode.countServiceMessage, 3)
        val chat = chat(MessageConfig.SERVICE_CHAT_ID)
        assertEquals(View.GONE, chat.findViewById<View>(R.id.tv_menu).visibility)
        assertEquals(View.GONE, chat.findViewById<View>(R.id.layout_bottom_fuction).visibility)
        assertEquals(View.INVISIBLE, chat.findViewById<View>(R.id.iv_expression).visibility)
        assertEquals("官方客服", chat.findViewById<TextView>(R.id.tv_nickname).text)
        assertEquals(0, (Cacher.get(AppCode.countServiceMessage, 0) as Number).toInt())
        // There has been no recharge, yet the message is still sent.
        type(chat, R.id.ed_input, "充值没到账") // with no coins: messages to customer service are free
        click(chat, R.id.tv_send)
        waitFor("the text sent") { chat.adapter.data.size == 1 }
    }
}
