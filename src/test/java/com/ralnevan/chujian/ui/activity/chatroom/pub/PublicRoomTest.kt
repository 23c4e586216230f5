/*
 * Tests of the public room (room 1000) under Robolectric against the stub server. The app's user
 * acts through the screens, while a second user acts through signed HTTP requests sent by send.
 * That second user is a room admin made once by makePeer and kept in the companion. Most tests
 * follow the same order: makePeer, then login and recharge, then enter. Then the peer says
 * something, gags someone or grabs an envelope, and the test waits for the room's adapter or views
 * to reflect it. Link sits between the app and the message relay so a test can drop and restore
 * the socket.
 */
package com.ralnevan.chujian.ui.activity.chatroom.pub

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.hm.library.util.ArgumentUtil
import com.ralnevan.chujian.AppTest
import com.ralnevan.chujian.R
import com.ralnevan.chujian.controller.KmsgController
import com.ralnevan.chujian.http.HttpUrl
import com.ralnevan.chujian.ui.activity.MainActivity
import com.ralnevan.chujian.ui.activity.chatroom.*
import com.ralnevan.chujian.ui.activity.friend.detail.FriendDetailActivity
import com.ralnevan.chujian.ui.activity.message.*
import com.ralnevan.chujian.ui.view.dialog.*
import okhttp3.*
import org.json.JSONObject
import java.net.*
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer

class PublicRoomTest : AppTest() {
    /**
     * Shared by every test in the class; a first value of 0 means the admin is not made yet.
     */
    companion object { var peer = 0 to ""; var peerPhone = "" }

    /** The other user, made once through the app's login: a room admin (the backend's staff make it one), recharged; then logged out. */
    private fun makePeer() {
        // Order matters: the stub makes the logged-in uid an admin before newUser recharges it and
        // logs it out, keeping its uid and token.
        if (peer.first == 0) { peerPhone = newPhone(); login(peerPhone); StubServer.makeRoomAdmin(app.uid); peer = newUser() }
    }

    /** The app's user, recharged, then logged out (as Settings does): its uid and token. */
    private fun newUser(): Pair<Int, String> { recharge(); return (app.uid to app.getUserToken()!!).also { app.logout(true, null, true); shadowOf(app).clearNextStartedActivities() } }

    /** What another user's phone sends: a signed-in request of [who] to the server. */
    private fun send(who: Pair<Int, String>, url: String, vararg p: Pair<String, Any>): JSONObject {
        // Later keys win in a map plus, so a pair in p named uid or token would replace the
        // signed-in ones.
        val body = JSONObject(mapOf("uid" to who.first, "token" to who.second) + p).toString()
        val req = Request.Builder().url(url).post(RequestBody.create(MediaType.parse("application/json"), body)).build()
        // The reply is returned whatever its code, because the tests read failure hints such as
        // the gag message from it.
        OkHttpClient().newCall(req).execute().use { return JSONObject(it.body()!!.string()) }
    }

    /**
     * Sends a type 201 text to room 1000 as who; the nanoTime suffix keeps each message id
     * distinct.
     */
    private fun say(who: Pair<Int, String>, text: String) = send(who, HttpUrl.chatroom_sendMessage, "roomId" to 1000, "info" to JSONObject()
        .put("id", "p${System.nanoTime()}").put("type", 201).put("to", "1000").put("data", JSONObject().put("content", text).put("roomId", 1000)).toString())

    /**
     * Sent as peer, so the ban goes through with the admin's rights.
     */
    private fun gag(uid: Int) = send(peer, HttpUrl.chatroom_bannedUser, "userId" to uid, "roomId" to 1000, "type" to 2, "group" to 1)

    /** The member popup of the last text message: its avatar pressed. */
    private fun popup(room: PublicRoomActivity): View {
        // Pressing the avatar of the newest type 201 row opens a popup window rather than a
        // dialog, hence the shadow application's latest popup.
        check(row(room, 201, R.id.chat_item_iv_head).performClick())
        return shadowOf(app).latestPopupWindow.contentView
    }

    /**
     * Both conditions must hold: the ban bar shows and the input bar is hidden.
     */
    private fun gagged(room: PublicRoomActivity) = room.findViewById<View>(R.id.layout_banned).visibility == View.VISIBLE &&
        room.findViewById<View>(R.id.layout_bottom).visibility == View.INVISIBLE

    /** The public room, entered from the main screen's function bar. */
    private fun enter(main: MainActivity): PublicRoomActivity {
        click(main, R.id.tv_function_4)
        waitFor("the public room") { shadowOf(main).peekNextStartedActivity() != null }
        // The later(1) after entering is the same pause the tests put between presses on this
        // screen.
        return follow(main, PublicRoomActivity::class.java).also { later(1) }
    }

    /**
     * Finds the newest message of type in the adapter and its laid-out row; the !! throws if that
     * row has no view holder yet.
     */
    private fun row(room: PublicRoomActivity, type: Int, id: Int): View =
        room.findViewById<RecyclerView>(android.R.id.list).findViewHolderForAdapterPosition(room.adapter.data.indexOfLast { it.type == type })!!.itemView.findViewById(id)

    @Test
    fun enterSendTextContactServiceAndLeave() {
        val main = login()
        recharge()
        val room = enter(main)
        type(room, R.id.ed_input, "大家好")
        click(room, R.id.iv_send)
        waitFor("the message back from the room") { room.findText("大家好") != null }
        later(1) // the screen drops a second press within half a second
        click(room, R.id.layout_service)
        follow(room, ChatActivity::class.java)
        later(1)
        click(room, R.id.layout_back)
        waitFor("the room left") { room.isFinishing }
    }

    @Test
    fun sendLocationAndEmoticonOthersMessageArrivesNoticeRolls() {
        makePeer()
        val main = login()
        recharge()
        val room = enter(main)
        click(room, R.id.iv_more)
        later(1)
        click(room, R.id.layout_location)
        pressInDialog("确定")
        waitFor("the location back") { room.adapter.data.any { it.type == 204 } }
        waitFor("the emoticons") { later(1); click(room, R.id.iv_gift); ShadowDialog.getLatestDialog() is ExpressionDialog }
        check(dialogRow(0).performClick())
        waitFor("the emoticon back") { room.adapter.data.any { it.type == 202 } }
        say(peer, "有人吗")
        waitFor("the other's message") { room.findText("有人吗") != null }
        // Leaving and joining again makes the room announce the peer's entry; each poll advances
        // time so the marquee notice can change.
        send(peer, HttpUrl.chatroom_exitRoom, "roomId" to 1000)
        send(peer, HttpUrl.chatroom_joinRoom, "roomId" to 1000)
        waitFor("the notice rolled") { later(1); room.findViewById<TextView>(R.id.mq_notice).text.endsWith("进入了房间") }
    }

    @Test
    fun roomRedEnvelopeWithCountIsSentAndGrabbedByOthers() {
        makePeer()
        val main = login()
        recharge()
        val room = enter(main)
        click(room, R.id.iv_more)
        later(1)
        click(room, R.id.layout_red_envelope)
        val form = follow(room, RedEnvelopeSendActivity::class.java)
        waitFor("the balance") { form.findViewById<TextView>(R.id.tv_balance).text.contains("1000") } // the amount is capped at it
        type(form, R.id.ed_cost, "100")
        type(form, R.id.ed_count, "2")
        click(form, R.id.btn_send)
        waitFor("the envelope back") { room.adapter.data.any { it.type == 205 } }
        val rid = room.adapter.data.last { it.type == 205 }._data()!!.rid!!
        // The peer grabs first and gets a share. The user's first press shows the group result,
        // and the second shows what remains. For example, a share of 37 out of 100 leaves the text
        // "63钻石".
        val share = send(peer, HttpUrl.chatroom_grabRedEnvelope, "sendId" to app.uid, "rid" to rid, "msgId" to "0").getJSONObject("data").getInt("cost")
        check(row(room, 205, R.id.chat_item_layout_content).performClick())
        waitFor("the result") { ShadowDialog.getLatestDialog() is RedEnvelopeGroupDialog }
        later(1)
        check(row(room, 205, R.id.chat_item_layout_content).performClick()) // again: "already grabbed", with the amount
        waitFor("the rest of the envelope") { ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_message).text == "${100 - share}钻石" }
    }

    @Test
    fun adminGagsUserFromItemPopupAndOpensProfile() {
        makePeer()
        login()
        val user = newUser()
        // Logs in again as the admin from makePeer, on the same device.
        val logo = smsLogin(peerPhone) // the room admin
        waitFor("the main screen") { shadowOf(logo).peekNextStartedActivity() != null }
        val main = follow(logo, MainActivity::class.java)
        // Waits until the admin's profile is loaded, with type 2 as set by makeRoomAdmin.
        waitFor("the admin's profile") { app.myType == 2 }
        val room = enter(main)
        say(user, "我来了")
        waitFor("the user's message") { room.findText("我来了") != null }
        val pop = popup(room)
        // The popup hides the private-letter entry when the admin opens it.
        assertEquals(View.GONE, pop.findViewById<View>(R.id.layout_letter).visibility)
        check(pop.findViewById<View>(R.id.tv_banned_normal).performClick())
        // Polls by sending as the user until the server answers with the gag hint.
        waitFor("the gag") { say(user, "还在吗").optString("hint") == "你已被禁言" }
        check(popup(room).findViewById<View>(R.id.layout_follow).performClick())
        assertEquals(user.first, follow(room, FriendDetailActivity::class.java).intent.getIntExtra(ArgumentUtil.ID, 0))
    }

    @Test
    fun gaggedUserSeesCountdownAndCannotSendPopupOpensChat() {
        makePeer()
        val room = enter(login())
        say(peer, "欢迎")
        waitFor("the admin's message") { room.findText("欢迎") != null }
        check(popup(room).findViewById<View>(R.id.layout_letter).performClick())
        assertEquals(peer.first, follow(room, ChatActivity::class.java).intent.getIntExtra(ArgumentUtil.ID, 0))
        gag(app.uid)
        waitFor("the countdown") { gagged(room) }
        // The countdown text must show the remaining seconds as four digits starting with 71.
        check(room.findViewById<TextView>(R.id.tv_banned).text.matches(Regex("当前被禁言中，剩余71\\d\\d秒")))
    }

    /** The network between the app and the message relay: forwards while [up]; cut() drops its connections. */
    private class Link(private val relay: Int) : Thread() {
        /**
         * Port 0 lets the system choose a free port on localhost; the test passes it to
         * KmsgController.
         */
        val port = ServerSocket(0, 50, InetAddress.getByName("localhost"))
        /**
         * The accept and copy threads add to the list while cut iterates it from the test thread,
         * hence a copy-on-write list.
         */
        val open = CopyOnWriteArrayList<Socket>()
        @Volatile var up = true
        /**
         * The proxy starts listening as soon as it is constructed.
         */
        init { isDaemon = true; start() }
        /**
         * Loops until the port is closed. While up is false, each new connection is closed at
         * once, so the app's reconnects fail. Errors are swallowed, including the one accept
         * throws when finally closes the port, which ends the loop.
         */
        override fun run() { while (!port.isClosed) try { port.accept().let { if (!up) it.close() else pipe(it, Socket("localhost", relay)) } } catch (e: Exception) { } }
        /**
         * Each accepted app connection gets its own new relay connection and a copying thread in
         * each direction.
         */
        private fun pipe(a: Socket, b: Socket) { open += a; open += b; flow(a, b); flow(b, a) }
        /**
         * Copies until end of stream or error, then closes both sockets, so a close on either side
         * ends the other direction too.
         */
        private fun flow(i: Socket, o: Socket) = thread(isDaemon = true) { try { i.getInputStream().copyTo(o.getOutputStream()) } catch (e: Exception) { }; i.close(); o.close() }
        /**
         * Sets up to false before closing the sockets, so the app's reconnect attempts are refused
         * from the moment of the cut.
         */
        fun cut() { up = false; open.forEach { it.close() } }
    }

    @Test
    fun rejoinsAfterTheSocketReconnects() {
        makePeer()
        val link = Link(server.kmsgPort())
        // Points KmsgController at the proxy instead of the relay; finally sets it back to 0 and
        // closes the port.
        KmsgController.testPort = link.port.localPort
        try {
            val room = enter(login())
            waitFor("the socket", 20) { KmsgController.isConnected() }
            link.cut()
            waitFor("the drop") { !KmsgController.isConnected() }
            // The gag is sent while the app is offline, so the app can only learn of it when it
            // rejoins the room after reconnecting.
            gag(app.uid) // while offline: the room's notice of it never reaches the app
            link.up = true
            waitFor("the rejoin, with the gag", 30) { gagged(room) }
        } finally {
            KmsgController.testPort = 0
            link.port.close()
        }
    }
}
