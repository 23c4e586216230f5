/*
 * Drives the conversation list, background notifications, the system message list, the server
 * alert dialog and message receipts under Robolectric, each test starting from loginWithPeer.
 * Messages are injected with receive, and the looper is advanced with later or waitFor before any
 * UI is read, because replies and list loads arrive after the call returns. Screens are chained: a
 * view is pressed, follow returns the activity that press started, and back returns to the main
 * screen.
 */
package com.ralnevan.chujian.ui.activity.message

import android.app.NotificationManager
import android.content.Context
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.hm.library.app.Cacher
import com.hm.library.util.ArgumentUtil
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.AppCode
import com.ralnevan.chujian.ui.view.dialog.SystemAlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer

class MessageListTest : ChatBase() {

    @Test
    fun conversationListShowsUnreadOpensAndDeletes() {
        val main = loginWithPeer()
        // Two texts from the same peer should collapse into one conversation row whose preview is
        // the newer text and whose unread badge counts both, "2".
        receive("在吗")
        receive("你好")
        val tab = main.messageFragment
        main.setCurrent(2) // the messages tab
        // The list is reloaded after the messages arrive, and the looper is given a turn so the
        // rows exist before the RecyclerView is read.
        tab.loadRefresh()
        later(1)
        val list = tab.requireView().findViewById<RecyclerView>(android.R.id.list)
        assertEquals("你好", row(list, 0, R.id.tv_content).let { (it as TextView).text })
        assertEquals("2", (row(list, 0, R.id.tv_count) as TextView).text)
        check(row(list, 0).performClick())
        val chat = follow(main, ChatActivity::class.java)
        // The first size is discarded; the assertion reads the size again after later(1), so both
        // messages must be present once the chat's load settles.
        assertEquals(2, chat.adapter.data.size.also { later(1) }.let { chat.adapter.data.size })
        back(main)
        later(1)
        // The badge must be GONE after the chat was opened and left, which checks that opening a
        // conversation clears its unread count.
        assertEquals(android.view.View.GONE, row(list, 0, R.id.tv_count).visibility)
        // A long press opens the row's menu; choosing the delete entry must leave the adapter with
        // no rows.
        check(row(list, 0).performLongClick())
        pick("删除会话")
        later(1)
        assertEquals(0, list.adapter!!.itemCount)
    }

    @Test
    fun backgroundMessageNotifiesAndOpensTheChat() {
        val main = loginWithPeer()
        // Pausing and stopping the main activity makes the app count as left by the user before
        // the messages arrive.
        android.app.Instrumentation().run { callActivityOnPause(main); callActivityOnStop(main) } // the user leaves the app
        receive("在吗")
        // The second message comes from peer + 1, so two senders must yield two notifications.
        receive("", from = "${peer + 1}", extra = ""","ssid":"s1"""") // a call record from a second sender
        later(1)
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        assertEquals(2, notifications.allNotifications.size)
        // The notification is looked up by the peer's uid as its id; its content intent must open
        // ChatActivity with that uid, where -1 means the extra is absent.
        val intent = shadowOf(notifications.getNotification(peer).contentIntent).savedIntent
        assertEquals(ChatActivity::class.java.name, intent.component!!.className)
        assertEquals(peer, intent.getIntExtra(ArgumentUtil.ID, -1))
    }

    @Test
    fun systemMessagesListedReadAndCleared() {
        val main = loginWithPeer()
        // A type-102 message from "sys" must raise the cached system counter to 1; opening the
        // list below must reset it to 0.
        receive("系统通知", from = "sys", type = 102)
        assertEquals(1, (Cacher.get(AppCode.countSystemMessage, 0) as Number).toInt())
        main.messageFragment.requireView().findViewById<android.view.View>(R.id.layout_system).performClick()
        val sys = follow(main, SystemMessageListActivity::class.java)
        later(1)
        val list = sys.recyclerView!!
        assertEquals("系统通知", (row(list, 0, R.id.tv_content) as TextView).text.toString())
        assertEquals(0, (Cacher.get(AppCode.countSystemMessage, 0) as Number).toInt())
        // The clear button is found by its space-padded text, and the confirm dialog is then
        // answered.
        check(find(sys.window.decorView, "  清空  ")!!.performClick())
        later(1)
        pick("确定")
        waitFor("the clear") { sys.adapter!!.data.isEmpty() }
        // A fresh screen is opened so the empty result is checked against stored data, not just
        // the first screen's adapter.
        val again = open(SystemMessageListActivity::class.java)
        later(1)
        assertEquals(0, again.adapter!!.data.size)
    }

    @Test
    fun serverAlertShowsDialog() {
        loginWithPeer()
        receive("请文明聊天", from = "sys", type = 104, extra = ",\"click\":3")
        later(1)
        // single() fails if no SystemAlertDialog or more than one was shown for the type-104
        // message.
        val d = ShadowDialog.getShownDialogs().filterIsInstance<SystemAlertDialog>().single()
        assertTrue(d.isShowing)
        assertEquals("请文明聊天", d.findViewById<TextView>(R.id.tv_content).text)
        assertFalse(d.findViewById<android.view.View>(R.id.btn_ok).isEnabled) // closable only after the countdown
    }

    @Test
    fun receivedMessageIsReceipted() {
        val me = newPhone()
        loginWithPeer(me)
        val uid = app.uid
        // Logging in as the peer, then sending to the recorded uid, makes the receiver absent
        // while the message is in transit.
        relogin(peerPhone)
        recharge()
        val chat = chat(uid)
        type(chat, R.id.ed_input, "在吗")
        click(chat, R.id.tv_send)
        waitFor("the text") { chat.adapter.data.size == 1 }
        val id = chat.adapter.data[0].id
        assertTrue(StubServer.awaitsReceipt(uid, id)) // kept by the relay while its receiver is away
        // Logging back in as the receiver must make the stub server drop the pending receipt for
        // that message id.
        relogin(me)
        waitFor("the receipt", 20) { !StubServer.awaitsReceipt(uid, id) }
    }
}
