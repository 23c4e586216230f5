/*
 * Runs KmsgClient against a local KmsgRelay and reads its callbacks back from one blocking queue,
 * in order. The listener turns login results, disconnects and received messages into strings on
 * that queue. One test checks that a message queued for user 7 arrives after login and does not
 * come back on a later login once a receipt for it was sent. The other checks that a refused login
 * reports a code other than 0.
 */
package org.evvirio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.KmsgRelay
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Under Robolectric, so that the native library is loaded by the same class loader as the app's. */
@RunWith(RobolectricTestRunner::class)
class KmsgClientTest {

    private val events = LinkedBlockingQueue<String>()

    private val listener = object : KmsgClientListener {
        override fun onConnect() {}
        override fun onDisconnect() { events.put("disconnect") }
        override fun onLoginRespond(respond: Int, error: String) { events.put("login $respond") }
        override fun onRecvMsg(strMsg: String) { events.put(strMsg) }
        override fun onLog(strLog: String) {}
    }

    /**
     * Gives null when no event comes within ten seconds, so a missing callback fails the equality
     * checks instead of hanging the test.
     */
    private fun next() = events.poll(10, TimeUnit.SECONDS)

    @Test
    fun queuedMessageArrivesAfterLoginAndReceiptDropsIt() {
        val relay = KmsgRelay { uid, token -> uid == 7 && token == "t7" }
        val port = relay.start()
        val msg = """{"id":"1","type":201,"ts":1,"from":"8","to":"7","data":{"content":"你好"}}"""
        relay.push(7, msg)
        val client = KmsgClient()
        // Before init the client refuses to send and returns -1.
        assertEquals(-1, client.sendMsg("x"))
        assertEquals(0, client.init(7, "t7", "{}", "{}", "{}", listener))
        client.connect("localhost", port, 5000)
        assertEquals("login 0", next())
        assertEquals(msg, next())
        assertEquals(0, client.sendMsg("""{"id":"2","type":100,"from":"7","to":"8","data":{"code":0,"msgtype":201,"msgid":"1"}}"""))
        // Leaves time for the receipt to reach the relay before close; the one-second poll for no
        // event after the second login depends on the relay having dropped the message by then.
        Thread.sleep(300)
        client.close()
        client.connect("localhost", port, 5000)
        assertEquals("login 0", next())
        assertEquals(null, events.poll(1, TimeUnit.SECONDS))
        client.close()
        relay.stop()
    }

    @Test
    fun refusedLoginIsReported() {
        val relay = KmsgRelay { _, _ -> false }
        val port = relay.start()
        val client = KmsgClient()
        client.init(7, "bad", "{}", "{}", "{}", listener)
        client.connect("localhost", port, 5000)
        val answer = next()!!
        assertTrue(answer, answer.startsWith("login ") && answer != "login 0")
        client.close()
        relay.stop()
    }
}
