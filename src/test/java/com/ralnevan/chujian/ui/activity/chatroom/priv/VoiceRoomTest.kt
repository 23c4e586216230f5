package com.ralnevan.chujian.ui.activity.chatroom.priv

import com.ralnevan.chujian.AppTest
import com.ralnevan.chujian.R
import com.ralnevan.chujian.http.HttpUrl
import com.ralnevan.chujian.ui.activity.chatroom.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class VoiceRoomTest : AppTest() {

    /** The host's own room, entered through the list's "my room". */
    private fun ownRoom(name: String = "音乐房"): VoiceRoomActivity {
        val main = login()
        recharge()
        createRoom(openRoomList(main), name)
        val list = openRoomList(main)
        (list.viewWithText("rooms").parent as android.view.View).performClick()
        waitFor("the room screen") { shadowOf(list).peekNextStartedActivity() != null }
        return follow(list, VoiceRoomActivity::class.java)
    }

    @Test
    fun sendTextThenCloseRoom() {
        val room = ownRoom()
        type(room, R.id.ed_input, "晚上好")
        click(room, R.id.btn_submit)
        waitFor("the message back from the room") { room.findText("晚上好") != null }
        later(1) // the screen drops a second press within half a second
        click(room, R.id.iv_exit)
        pressInDialog("确定")
        waitFor("the room closed") { room.isFinishing }
        val list = openRoomList(com.ralnevan.chujian.ui.activity.MainActivity.instance!!)
        waitFor("the room listed") { list.findText("音乐房") != null }
        assertTrue(list.itemOf(list.viewWithText("音乐房")).findText("在线0人") != null) // closed: everyone out
    }

    /** What a listener's own phone sends: a signed-in request of [who] (uid, token) to the server. */
    private fun asOther(who: Pair<Int, String>, url: String, vararg p: Pair<String, Any>): String {
        val body = (mapOf("uid" to who.first, "token" to who.second) + p).entries.joinToString(",", "{", "}") { "\"${it.key}\":\"${it.value}\"" }
        val req = okhttp3.Request.Builder().url(url).post(okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/json"), body)).build()
        return okhttp3.OkHttpClient().newCall(req).execute().body()!!.string()
    }

    private fun micOf(who: Pair<Int, String>, roomId: Int) = com.google.gson.JsonParser.parseString(asOther(who, HttpUrl.chatroom_getOnlineUser, "roomId" to roomId))
        .asJsonObject["data"].asJsonArray.map { it.asJsonObject }.first { it["uid"].asInt == who.first }["onMic"].asInt

    @Test
    fun listenerAsksForSeatAndHostAccepts() {
        login(sex = R.id.iv_woman)
        val listener = app.getUid() to app.getUserToken()!!
        app.logout(true, null, true)
        shadowOf(app).clearNextStartedActivities()
        val room = ownRoom("麦序房")
        asOther(listener, HttpUrl.chatroom_joinRoom, "roomId" to room.chatRoomId)
        asOther(listener, HttpUrl.chatroom_upMic, "roomId" to room.chatRoomId, "userId" to app.getUid())
        waitFor("the seat request") { (org.robolectric.shadows.ShadowDialog.getLatestDialog()?.window?.decorView?.findText("授受")) != null }
        assertEquals(0, micOf(listener, room.chatRoomId))
        pressInDialog("授受")
        waitFor("the listener seated") { micOf(listener, room.chatRoomId) == 1 }
    }
}
