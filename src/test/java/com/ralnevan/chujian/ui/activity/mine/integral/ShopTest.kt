/*
 * Tests the points shop opened from the wallet: the goods list, refusing a good the points don't
 * cover, checking the exchange form, and spending points. publishMoments earns points by posting
 * moments straight to the local server's API, not through the UI, at five points each. shop opens
 * the shop screen, for a freshly logged-in user unless a main screen is passed in.
 */
package com.ralnevan.chujian.ui.activity.mine.integral

import com.ralnevan.chujian.AppTest
import com.ralnevan.chujian.R
import com.ralnevan.chujian.http.IntegralConfig
import com.ralnevan.chujian.ui.activity.MainActivity
import com.ralnevan.chujian.ui.activity.mine.answered
import com.ralnevan.chujian.ui.activity.mine.pressRow
import com.ralnevan.chujian.ui.activity.mine.pressText
import com.ralnevan.chujian.ui.activity.mine.text
import com.ralnevan.chujian.ui.activity.mine.wallet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL

class ShopTest : AppTest() {

    private fun shop(main: MainActivity = login()): ShopActivity {
        val w = wallet(main)
        click(w, R.id.btn_exchange)
        return follow(w, ShopActivity::class.java)
    }

    /** Points the way the server awards them: +5 for each moment the user publishes (its own requests to the public API). */
    private fun publishMoments(count: Int) = repeat(count) {
        // The request uses the logged-in session's uid and token, so the points land on the same
        // account the UI shows.
        val c = URL("http://localhost:${server.proxyPort()}/moment/publish").openConnection() as HttpURLConnection
        c.doOutput = true; c.setRequestProperty("Connection", "close")
        c.outputStream.use { o -> o.write("uid=${app.getUid()}&token=${app.getUserToken()}&content=day$it".toByteArray()) }
        // check fails the test on any answer without code 0, so a refused publish cannot silently
        // leave the points short.
        check(c.inputStream.use { i -> i.reader().readText() }.contains("\"code\":0"))
    }

    @Test
    fun exchangeSpendsThePoints() {
        val main = login()
        publishMoments(200) // 1000 points, the cheapest good's price
        val shop = shop(main)
        pressRow(shop, 0)
        val form = follow(shop, IntegralExchangeActivity::class.java)
        type(form, R.id.ed_name, "张三"); type(form, R.id.ed_phone, "13800000000"); type(form, R.id.ed_address, "成都市高新区天府大道1号")
        click(form, R.id.layout_go)
        waitFor("the exchange") { form.isFinishing }
        val w = wallet(main)
        // Spending the full 1000 points on a 1000-point good leaves exactly 0.
        waitFor("the points fallen to 0") { text(w, R.id.tv_integral) == "0" }
        click(w, R.id.tv_integral_detail)
        val detail = follow(w, IntegralListActivity::class.java)
        waitFor("the points detail") { detail.hasLoadedOnce }
        // The newest entry comes first: the +5 from the last publish.
        assertEquals("+5", (detail.recyclerView!!.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<android.widget.TextView>(R.id.tv_right)).text.toString())
        // 200 entries shown as 20 pages means 10 per page. Each poll scrolls down 5000 pixels to
        // pull in more, until position 199, the last entry, is bound.
        waitFor("all 20 pages dragged into view", 30) { detail.recyclerView!!.scrollBy(0, 5000); detail.recyclerView!!.findViewHolderForAdapterPosition(199) != null }
    }

    @Test
    fun shopListsGoodsAndRefusesWhatThePointsDoNotCover() {
        val shop = shop()
        // A new user has no points, so pressing the first good shows the shortage toast and starts
        // no screen.
        pressRow(shop, 0)
        assertEquals(listOf("话费10元", "蓝牙耳机", "保温杯"), shop.adapter!!.data.map { it.content })
        assertEquals("积分不足", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(shop).peekNextStartedActivity())
    }

    @Test
    fun exchangeFormRefusesWrongNamePhoneAddressAndTheServerRefusesTooFewPoints() {
        val main = login()
        val shop = shop(main)
        waitFor("the goods") { shop.adapter!!.data.isNotEmpty() }
        // goods is a static field, so it must be set before open for the form to have a good to
        // show.
        IntegralExchangeActivity.goods = shop.adapter!!.data[0] as IntegralConfig // as goExchange hands it over
        val form = open(IntegralExchangeActivity::class.java)
        assertEquals("1000积分", text(form, R.id.tv_integral))
        // Each case breaks one field: an empty name, a three-digit phone, a too-short address. An
        // empty request list after each shows the check ran before anything was sent.
        for ((fields, hint) in listOf(listOf("", "13800000000", "成都市高新区天府大道1号") to "收货人不正确",
                listOf("张三", "123", "成都市高新区天府大道1号") to "联系电话不正确", listOf("张三", "13800000000", "成都") to "收货地址不正确")) {
            type(form, R.id.ed_name, fields[0]); type(form, R.id.ed_phone, fields[1]); type(form, R.id.ed_address, fields[2])
            click(form, R.id.layout_go)
            assertEquals(hint, ShadowToast.getTextOfLatestToast())
            assertTrue(form.hmRequstCallList.isEmpty())
        }
        // After the loop, only the address of the last case is wrong. Fixing it makes all three
        // fields valid, so exactly one request goes out.
        type(form, R.id.ed_address, "成都市高新区天府大道1号")
        click(form, R.id.layout_go)
        assertEquals(1, form.hmRequstCallList.size)
        answered(form) // the server refuses: too few points
        // The refused exchange leaves the points at 0 and the form open.
        assertEquals("0", text(wallet(main), R.id.tv_integral))
        assertTrue(!form.isFinishing)
    }

    @Test
    fun exchangeRecordsAndPointsDetailLoad() {
        val main = login()
        val shop = shop(main)
        assertTrue(pressText(shop.window.decorView, "兑换记录"))
        waitFor("the records screen") { shadowOf(shop).peekNextStartedActivity() != null }
        val records = follow(shop, IntegralExchangeListActivity::class.java)
        waitFor("the records") { records.hasLoadedOnce }
        val w = wallet(main)
        click(w, R.id.tv_integral_detail)
        val detail = follow(w, IntegralListActivity::class.java)
        waitFor("the points detail") { detail.hasLoadedOnce }
    }
}
