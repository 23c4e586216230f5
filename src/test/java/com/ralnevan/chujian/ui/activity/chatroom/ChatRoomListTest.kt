package com.ralnevan.chujian.ui.activity.chatroom

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ralnevan.chujian.AppTest
import com.ralnevan.chujian.R
import com.ralnevan.chujian.press
import com.ralnevan.chujian.ui.activity.MainActivity
import com.ralnevan.chujian.ui.activity.chatroom.priv.CreateRoomActivity
import com.ralnevan.chujian.ui.activity.chatroom.priv.ExamineRoomActivity
import com.ralnevan.chujian.ui.activity.chatroom.priv.VoiceRoomActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/** Helpers of the room tests: the views a user presses that have no id. */
fun View.findText(text: String): View? = if (this is TextView && this.text.toString() == text) this
    else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).findText(text) } }
fun Activity.findText(text: String): View? = window.decorView.findText(text)
/** Presses the view showing [text] in the dialog shown last. */
fun pressInDialog(text: String) = check(press(org.robolectric.shadows.ShadowDialog.getLatestDialog().window!!.decorView.findText(text)!!))
fun Activity.viewWithText(text: String): View = findText(text) ?: error("no view shows \"$text\"")

/** The list row that holds [v]. */
fun Activity.itemOf(v: View): View = if (v.parent is androidx.recyclerview.widget.RecyclerView) v else itemOf(v.parent as View)

/** The room list's row of [name], dragging the list up until it shows (the next page comes at the end). */
fun AppTest.listed(list: ChatRoomListActivity, name: String): View {
    waitFor("$name listed") { list.findText(name) != null || false.also { list.recyclerView!!.scrollBy(0, 100) } }
    return list.itemOf(list.viewWithText(name))
}

/** Row [pos] of the dialog shown last's common list, once the list has laid it out. */
fun AppTest.dialogRow(pos: Int): View {
    val list = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.common_list)
    waitFor("the dialog's row $pos") { list.findViewHolderForAdapterPosition(pos) != null }
    return list.findViewHolderForAdapterPosition(pos)!!.itemView
}

/** Opens the room list from the main screen's function bar, as a user does. */
fun AppTest.openRoomList(main: MainActivity): ChatRoomListActivity {
    click(main, R.id.tv_function_1)
    waitFor("the room list") { shadowOf(main).peekNextStartedActivity() != null }
    return follow(main, ChatRoomListActivity::class.java)
}

/** Presses "my room" in the list's title bar; the server's answer starts the next screen. */
fun AppTest.myRoom(list: ChatRoomListActivity) {
    (list.viewWithText("rooms").parent as View).performClick()
    waitFor("my room's screen") { shadowOf(list).peekNextStartedActivity() != null }
}

/** "My room" with no room yet: the create form; a name and a category make the room, then the staff give [verdict] (0: none yet). */
fun AppTest.createRoom(list: ChatRoomListActivity, name: String, verdict: Int = 1) {
    myRoom(list)
    val form = follow(list, CreateRoomActivity::class.java)
    type(form, R.id.ed_name, name)
    click(form, R.id.btn_submit)
    waitFor("the room made") { form.isFinishing }
    if (verdict != 0) StubServer.reviewRoom(app.uid, verdict)
}

class ChatRoomListTest : AppTest() {

    @Test
    fun createRoomThenJoinItFromTheList() {
        val main = login()
        createRoom(openRoomList(main), "周末聊天室")
        val list = openRoomList(main)
        listed(list, "周末聊天室").performClick()
        waitFor("the room screen") { shadowOf(list).peekNextStartedActivity() != null }
        val room = follow(list, VoiceRoomActivity::class.java)
        assertEquals(true, room.isHost())
    }

    @Test
    fun roomUnderReviewThenRejectedIsEditedAndAppliedAgain() {
        val list = openRoomList(login())
        createRoom(list, "读书会", verdict = 0)
        myRoom(list)
        follow(list, ExamineRoomActivity::class.java)
        StubServer.reviewRoom(app.uid, 3)
        myRoom(list)
        val form = follow(list, CreateRoomActivity::class.java)
        assertEquals("读书会", form.findViewById<TextView>(R.id.ed_name).text.toString())
        type(form, R.id.ed_name, "读书分享会")
        click(form, R.id.btn_submit)
        waitFor("the room applied again") { form.isFinishing }
        myRoom(list)
        follow(list, ExamineRoomActivity::class.java)
        StubServer.reviewRoom(app.uid, 1)
        val again = openRoomList(MainActivity.instance!!)
        listed(again, "读书分享会")
    }
}

/** Recharges package 3 through PayActivity's Alipay path; the test confirms the order paid. */
fun AppTest.recharge() {
    com.ralnevan.chujian.ui.activity.mine.PayActivity.data = com.ralnevan.chujian.http.ChargeAmountData(3, "98")
    val n = com.alipay.sdk.app.PayTask.ORDERS.size
    click(open(com.ralnevan.chujian.ui.activity.mine.PayActivity::class.java), R.id.layout_alipay)
    waitFor("the order") { com.alipay.sdk.app.PayTask.ORDERS.size > n }
    check(stubserver.StubServer.confirmPaid(com.alipay.sdk.app.PayTask.ORDERS.last().substringAfterLast("out_trade_no=")))
}
