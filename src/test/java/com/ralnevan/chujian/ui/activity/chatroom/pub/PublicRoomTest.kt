package com.ralnevan.chujian.ui.activity.chatroom.pub

import com.ralnevan.chujian.AppTest
import com.ralnevan.chujian.R
import com.ralnevan.chujian.ui.activity.chatroom.*
import com.ralnevan.chujian.ui.activity.message.ChatActivity
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PublicRoomTest : AppTest() {

    @Test
    fun enterSendTextContactServiceAndLeave() {
        val main = login()
        recharge()
        click(main, R.id.tv_function_4)
        waitFor("the public room") { shadowOf(main).peekNextStartedActivity() != null }
        val room = follow(main, PublicRoomActivity::class.java)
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
}
