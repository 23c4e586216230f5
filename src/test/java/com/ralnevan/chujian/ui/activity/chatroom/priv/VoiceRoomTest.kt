package com.ralnevan.chujian.ui.activity.chatroom.priv

import android.view.View
import android.view.ViewGroup
import com.hm.agora.video.VideoCallController
import com.ralnevan.chujian.AppTest
import com.ralnevan.chujian.R
import com.ralnevan.chujian.http.HttpUrl
import com.ralnevan.chujian.http.UserInfo
import com.ralnevan.chujian.press
import com.ralnevan.chujian.ui.activity.MainActivity
import com.ralnevan.chujian.ui.activity.chatroom.*
import com.ralnevan.chujian.ui.view.dialog.ExpressionDialog
import com.ralnevan.chujian.ui.view.dialog.GiftDialog
import com.ralnevan.chujian.ui.view.dialog.RoomUserListDialog
import com.ralnevan.chujian.ui.view.float_.RoomFloatView
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings

class VoiceRoomTest : AppTest() {

    /** A float left by a failed test would keep later tests out of the public room. */
    @After
    fun closeFloat() = RoomFloatView.close(RoomFloatView.roomId)

    /** The host's own room, entered through the list's "my room". */
    private fun ownRoom(name: String = "音乐房"): VoiceRoomActivity {
        val main = login()
        recharge()
        createRoom(openRoomList(main), name)
        val list = openRoomList(main)
        myRoom(list)
        return follow(list, VoiceRoomActivity::class.java)
    }

    /** A new user logged in (doing [first] in the app) and out again, as Settings does: their (uid, token) for their own phone's requests. */
    private fun otherUser(first: (MainActivity) -> Unit = {}): Pair<Int, String> {
        first(login(sex = R.id.iv_woman))
        val who = app.getUid() to app.getUserToken()!!
        app.logout(true, null, true)
        shadowOf(app).clearNextStartedActivities()
        return who
    }

    /** What another user's own phone sends: a signed-in request of [who] (uid, token) to the server. */
    private fun asOther(who: Pair<Int, String>, url: String, vararg p: Pair<String, Any>): String {
        val body = com.google.gson.Gson().toJson(mapOf("uid" to who.first, "token" to who.second) + p)
        val req = okhttp3.Request.Builder().url(url).post(okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/json"), body)).build()
        return okhttp3.OkHttpClient().newCall(req).execute().body()!!.string()
    }

    /** The room's online users as the server holds them. */
    private fun online(who: Pair<Int, String>, roomId: Int) = com.google.gson.JsonParser.parseString(asOther(who, HttpUrl.chatroom_getOnlineUser, "roomId" to roomId))
        .asJsonObject["data"].asJsonArray.map { it.asJsonObject }.associateBy { it["uid"].asInt }

    private fun micOf(who: Pair<Int, String>, roomId: Int) = online(who, roomId)[who.first]!!["onMic"].asInt

    /** [listener] asks the host for a seat from their phone; the host accepts in the dialog that arrives. */
    private fun seat(listener: Pair<Int, String>, room: VoiceRoomActivity) {
        val before = ShadowDialog.getLatestDialog()
        asOther(listener, HttpUrl.chatroom_upMic, "roomId" to room.chatRoomId, "userId" to app.getUid())
        waitFor("the seat request") { ShadowDialog.getLatestDialog().let { it != before && it.window!!.decorView.findText("授受") != null } }
        pressInDialog("授受")
        waitFor("the listener seated") { micOf(listener, room.chatRoomId) == 1 }
    }

    /** Presses [id] until the room takes it ([taken] at once): it drops a press within half a second of the last, even an earlier test's. */
    private fun press(room: VoiceRoomActivity, id: Int, taken: () -> Boolean) = waitFor("the press taken") { later(1); click(room, id); taken() }

    /** The seat the host sees [uid] on, once it shows. */
    private fun seatOf(room: VoiceRoomActivity, uid: Int): View {
        val seats = room.findViewById<ViewGroup>(R.id.layout_mic_row1).let { g -> (0 until g.childCount).map { g.getChildAt(it) } }
        waitFor("the seat shown") { seats.any { (it.tag as? UserInfo)?._uid == uid } }
        return seats.first { (it.tag as? UserInfo)?._uid == uid }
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
        val list = openRoomList(MainActivity.instance!!)
        assertTrue(listed(list, "音乐房").findText("在线0人") != null) // closed: everyone out
    }

    /** The host opens the online users and presses [action] in [who]'s row. */
    private fun pickInList(room: VoiceRoomActivity, who: Pair<Int, String>, action: String) {
        val before = ShadowDialog.getLatestDialog()
        press(room, R.id.layout_online) { ShadowDialog.getLatestDialog() !== before } // the loading shows at once
        val nick = online(who, room.chatRoomId)[who.first]!!["nickName"].asString
        waitFor("the online users") { (ShadowDialog.getLatestDialog() as? RoomUserListDialog)?.window?.decorView?.findText(nick) != null }
        val row = room.itemOf(ShadowDialog.getLatestDialog().window!!.decorView.findText(nick)!!)
        check((row.findText(action)!!.parent as View).performClick())
    }

    @Test
    fun hostInvitesAndAcceptsSeatsThenSwitchesMicForcesDownGagsLiftsAndKicks() {
        val listener = otherUser()
        val room = ownRoom("管理房")
        val id = room.chatRoomId
        asOther(listener, HttpUrl.chatroom_joinRoom, "roomId" to id)
        Phone(listener).use { phone ->
            pickInList(room, listener, "上麦")
            assertEquals(listener.first, phone.next(108).getInt("uid")) // the invitation on the listener's phone
        }
        assertEquals(0, micOf(listener, id))
        asOther(listener, HttpUrl.chatroom_roomManage, "roomId" to id, "info" to "{\"data\":{\"type\":1,\"uid\":${listener.first},\"sex\":2,\"roomId\":$id}}") // accepted there
        waitFor("the invited listener seated") { micOf(listener, id) == 1 }
        fun manage(action: String) = seatOf(room, listener.first).performClick().also { pressInDialog(action) }
        manage("闭麦")
        waitFor("the mic off") { micOf(listener, id) == 2 }
        waitFor("the seat muted") { (seatOf(room, listener.first).tag as UserInfo).onMic == 2 }
        manage("开麦")
        waitFor("the mic on") { micOf(listener, id) == 1 }
        manage("强制下麦")
        waitFor("the listener off the seat") { micOf(listener, id) == 0 }
        seat(listener, room)
        manage("禁言")
        waitFor("the listener gagged") { online(listener, id)[listener.first]!!["banned_time"].asLong > 0 }
        pickInList(room, listener, "解禁")
        waitFor("the gag lifted") { online(listener, id)[listener.first]!!["banned_time"].asLong == 0L }
        seat(listener, room)
        manage("踢出房间")
        waitFor("the listener out") { !online(listener, id).containsKey(listener.first) }
    }

    /** A room made by another user in the app; this user (new, recharged) enters it from the list. Returns the host. */
    private fun othersRoom(name: String): Pair<Pair<Int, String>, VoiceRoomActivity> {
        val host = otherUser { createRoom(openRoomList(it), name) }
        val main = login()
        recharge()
        val list = openRoomList(main)
        listed(list, name).performClick()
        waitFor("the room screen") { shadowOf(list).peekNextStartedActivity() != null }
        return host to follow(list, VoiceRoomActivity::class.java)
    }

    @Test
    fun listenerClosesASeatRequestThenAsksForTheSeatAndSendsEmoticonAndGiftToTheHost() {
        val (host, room) = othersRoom("礼物房")
        fun requestDialog() = waitFor("the seat request dialog") {
            later(1)
            press(room.findViewById<ViewGroup>(R.id.layout_mic_row1).getChildAt(0)) // an empty seat
            ShadowDialog.getLatestDialog().let { it.isShowing && it.window!!.decorView.findText("申请上麦") != null }
        }
        asOther(host, HttpUrl.chatroom_joinRoom, "roomId" to room.chatRoomId) // the host in the room, to hear it
        Phone(host).use { phone ->
            requestDialog()
            check(press(ShadowDialog.getLatestDialog().findViewById(R.id.iv_cancel)))
            waitFor("the emoticons") { later(1); click(room, R.id.iv_expression); (ShadowDialog.getLatestDialog() as? ExpressionDialog)?.isShowing == true }
            check(dialogRow(0).performClick())
            waitFor("the emoticon in the room") { room.adapter.data.any { it.type == 202 } }
            phone.next(202, unless = 108) // closing the request sent the host nothing
            requestDialog()
            pressInDialog("申请上麦")
            assertEquals(app.getUid(), phone.next(108).getInt("uid"))
        }
        waitFor("the gifts") { later(1); click(room, R.id.iv_more); (ShadowDialog.getLatestDialog() as? GiftDialog)?.isShowing == true }
        val gifts = ShadowDialog.getLatestDialog() as GiftDialog
        check(dialogRow(0).performClick())
        check(gifts.findViewById<View>(R.id.tv_go).performClick())
        waitFor("the gift in the room") { room.adapter.data.any { it.type == 203 } }
        assertEquals(View.VISIBLE, room.findViewById<View>(R.id.sv_gift).visibility)
    }

    /** Android's part when [gone] finishes over [under]: [gone] goes, and [under] comes to the front again. */
    private fun back(gone: android.app.Activity, under: android.app.Activity) {
        controllers[gone]!!.pause().stop().destroy()
        back(under)
    }

    @Test
    fun invitedListenerRefusesAcceptsMinimisesReturnsMutesLeavesTheSeatIsInvitedAgainAndLeaves() {
        ShadowSettings.setCanDrawOverlays(true)
        val (host, first) = othersRoom("悬浮房")
        val id = first.chatRoomId
        val me = app.getUid() to app.getUserToken()!!
        fun invited(answer: String) { // the host invites this user, who answers in the room
            val before = ShadowDialog.getLatestDialog()
            asOther(host, HttpUrl.chatroom_upMic, "roomId" to id, "userId" to me.first, "upUid" to me.first)
            waitFor("the invitation") { ShadowDialog.getLatestDialog().let { it != before && it.isShowing && it.window!!.decorView.findText("授受") != null } }
            pressInDialog(answer)
        }
        fun accept(room: VoiceRoomActivity) {
            invited("授受")
            waitFor("the seat's buttons") { room.findViewById<View>(R.id.layout_mic_btn).visibility == View.VISIBLE }
        }
        invited("拒绝")
        later(2)
        assertEquals(0, micOf(me, id))
        accept(first)
        assertEquals(View.GONE, RoomFloatView.getView(id)!!.visibility) // no float over the room itself
        press(first, R.id.iv_back) { first.isFinishing }
        back(first, MainActivity.instance!!)
        assertEquals(View.VISIBLE, RoomFloatView.getView(id)!!.visibility)
        fun manage(type: Int) = asOther(host, HttpUrl.chatroom_roomManage, "roomId" to id, "hostId" to host.first, "isVip" to 0,
            "info" to """{"data":{"type":$type,"uid":${me.first},"roomId":$id}}""")
        manage(4) // the host mutes this user, then gives the mic back, while the room is minimised
        waitFor("the mic off") { !VideoCallController.rtcEngine.localAudioEnabled }
        manage(3)
        waitFor("the mic back on") { VideoCallController.rtcEngine.localAudioEnabled }
        check(RoomFloatView.getView(id)!!.performClick())
        waitFor("back in the room") { shadowOf(MainActivity.instance!!).peekNextStartedActivity() != null }
        val room = follow(MainActivity.instance!!, VoiceRoomActivity::class.java)
        assertEquals(id, room.chatRoomId)
        room.findViewById<android.widget.TextView>(R.id.tv_room_name).let { assertEquals(View.VISIBLE to "悬浮房", it.visibility to it.text.toString()) }
        later(1)
        click(room, R.id.btn_mic_mute)
        waitFor("the own mic off") { micOf(me, id) == 2 }
        later(1)
        click(room, R.id.btn_mic_down)
        waitFor("off the seat") { room.findViewById<View>(R.id.layout_mic_btn).visibility == View.GONE }
        assertEquals(0, micOf(me, id))
        accept(room)
        assertEquals(1, micOf(me, id))
        later(1)
        click(room, R.id.iv_exit)
        pressInDialog("确定")
        waitFor("out of the room") { !online(me, id).containsKey(me.first) }
        assertEquals(null, RoomFloatView.getView(id))
    }
}
