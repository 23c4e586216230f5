/*
 * Tests of the app's message socket, run under Robolectric against the stub server. Each test logs
 * in and waits until KmsgController reports a connection; then it has the server push something
 * over the socket. The three pushes are a peer's chat message, a staff alert and a second login on
 * the same account. api and peer stand in for another phone talking to the server's HTTP API.
 * shows searches a view tree for exact text.
 */
package com.ralnevan.chujian.ui.activity

import android.content.Intent
import android.view.View
import com.hm.library.util.ArgumentUtil
import com.hm.library.util.Md5Util
import com.ralnevan.chujian.AppTest
import com.ralnevan.chujian.R
import com.ralnevan.chujian.controller.KmsgController
import com.ralnevan.chujian.db.dao.MessageDao
import com.ralnevan.chujian.http.HttpUrl
import com.ralnevan.chujian.ui.activity.message.ChatActivity
import com.ralnevan.chujian.ui.activity.welcome.LogoActivity
import com.ralnevan.chujian.ui.view.dialog.SystemAlertDialog
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer
import java.net.Socket

/** The message socket: connection after login, a peer's message, a forced logout. */
class KmsgTest : AppTest() {

    /**
     * Posts the pairs as one JSON object and returns the parsed reply; check fails with the whole
     * reply unless its code is 0, and use closes the response.
     */
    private fun api(url: String, vararg p: Pair<String, Any>): JSONObject {
        val body = RequestBody.create(MediaType.parse("application/json"), JSONObject(p.toMap()).toString())
        OkHttpClient().newCall(Request.Builder().url(url).post(body).build()).execute().use {
            return JSONObject(it.body()!!.string()).also { j -> check(j.getInt("code") == 0) { j.toString() } }
        }
    }

    /** Another user, registered and topped up through the server's public API (the app holds only one user). */
    private fun peer(): Pair<Int, String> {
        // Registers a second account through the same steps the app takes: SMS code, register,
        // login, recharge.
        val phone = newPhone()
        api(HttpUrl.system_getSmsCode, "phone" to phone)
        // The stub server records each SMS code it sends, so the test reads it back instead of
        // receiving a text.
        val reg = api(HttpUrl.login_smsRegister, "phone" to phone, "smsCode" to StubServer.lastSmsCode(phone)).getJSONObject("data")
        val uid = reg.getString("uid")
        val token = api(HttpUrl.login_userLogin, "uid" to uid, "authcode" to Md5Util.md5(uid + reg.getString("challn") + uid, 32))
            .getJSONObject("data").getString("token")
        // The order number is the text after the last "out_trade_no=" in the payment string;
        // confirming it on the stub completes the top-up.
        val order = api(HttpUrl.mine_recharge, "uid" to uid, "token" to token, "id" to 1, "pay_id" to 1)
            .getJSONObject("data").getString("payment").substringAfterLast("out_trade_no=")
        assertTrue(StubServer.confirmPaid(order))
        return uid.toInt() to token
    }

    /**
     * Depth-first search for a TextView whose whole text equals text; a partial match does not
     * count.
     */
    private fun shows(v: View, text: String): Boolean =
        v is android.widget.TextView && v.text.toString() == text || v is android.view.ViewGroup && (0 until v.childCount).any { shows(v.getChildAt(it), text) }

    @Test
    fun afterLoginSocketConnectsAndPeerMessageReachesDatabaseAndOpenChat() {
        login()
        waitFor("the socket login", 20) { KmsgController.isConnected() }
        val (uid, token) = peer()
        val chat = open(ChatActivity::class.java, Intent(app, ChatActivity::class.java).putExtra(ArgumentUtil.ID, uid))
        // A "7" prefix plus the current milliseconds gives each run a fresh message id, so the
        // database lookup below finds only this message.
        val id = "7" + System.currentTimeMillis()
        val info = JSONObject().put("id", id).put("type", 201).put("from", uid.toString()).put("to", app.getUid().toString())
            .put("data", JSONObject().put("content", "你好呀"))
        // The peer sends over HTTP; the server must relay it over the socket to the logged-in
        // user, and only then do the database and the open chat's adapter see the id.
        api(HttpUrl.messages_chatMessages, "uid" to uid, "token" to token, "to" to app.getUid(), "info" to info.toString())
        waitFor("the message in the local database", 15) { MessageDao.getInstance().find(id) != null }
        waitFor("the message on the chat screen") { chat.adapter.data.any { it.id == id } }
    }

    @Test
    fun staffAlertShowsItsTextUntilClosed() {
        login()
        waitFor("the socket login", 20) { KmsgController.isConnected() }
        StubServer.alertUser(app.getUid(), "请文明聊天，违规将被封号", 3)
        waitFor("the alert", 15) { (ShadowDialog.getLatestDialog() as? SystemAlertDialog)?.isShowing == true }
        val alert = ShadowDialog.getLatestDialog()
        assertTrue(shows(alert.window!!.decorView, "请文明聊天，违规将被封号"))
        later(3)
        // check fails if the OK button has no click listener to run.
        check(alert.findViewById<View>(R.id.btn_ok).performClick())
        assertTrue(!alert.isShowing)
    }

    @Test
    fun forcedLogoutReturnsToLogoWithDialog() {
        login()
        waitFor("the socket login", 20) { KmsgController.isConnected() }
        // the same account logs in on another device: the server kicks this one (type 101)
        Socket("localhost", server.kmsgPort()).use { s ->
            s.getOutputStream().write((JSONObject().put("op", "login").put("uid", app.getUid())
                .put("token", app.userLoginData!!.token).toString() + "\n").toByteArray())
            // The message ends in a newline and is flushed, and the socket stays open inside use
            // until the waitFor sees the logout.
            s.getOutputStream().flush()
            waitFor("the forced logout", 15) { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }
        }
        // Takes the intent that peekNextStartedActivity only looked at, so its target and type
        // extra can be asserted.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(LogoActivity::class.java.name, intent.component!!.className)
        assertEquals("logout", intent.getStringExtra(ArgumentUtil.TYPE))
        assertEquals(null, app.userLoginData)
        MainActivity.instance = null
        open(LogoActivity::class.java, intent)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertTrue(shows(dialog.window!!.decorView, "账号在其他设备登录"))
    }
}
