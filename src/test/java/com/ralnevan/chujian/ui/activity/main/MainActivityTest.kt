/*
 * Robolectric tests of MainActivity: the bottom navigation tabs, the nearby list on the home tab
 * with its filter dialog, refresh and paging, the function bar's shortcuts, and a popup announced
 * over the socket. woman() creates extra users directly through the stub server's HTTP API (SMS
 * code, registration, MD5 challenge login, profile), without going through any screen. Tests that
 * need a predictable nearby list set the amap.cityCode system property to a city no other test
 * uses. The @After clears that property and resets Alipay's test answer. List contents are read
 * from the home fragment's adapter, whose header count shifts the row positions.
 */
package com.ralnevan.chujian.ui.activity.main

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.hm.library.util.ArgumentUtil
import com.ralnevan.chujian.AppTest
import com.ralnevan.chujian.R
import com.ralnevan.chujian.press
import com.ralnevan.chujian.ui.activity.MainActivity
import com.ralnevan.chujian.ui.activity.friend.FriendActivity
import com.ralnevan.chujian.ui.activity.friend.detail.FriendDetailActivity
import com.ralnevan.chujian.ui.activity.message.ChatActivity
import com.ralnevan.chujian.ui.activity.mine.personal.PersonalDeatilActivity
import com.ralnevan.chujian.ui.activity.video.multi.MultiCallActivity
import com.ralnevan.chujian.ui.view.dialog.MainScreenDialog
import com.ralnevan.chujian.ui.view.dialog.PopupsDialog
import com.ralnevan.chujian.ui.activity.mine.PayActivity
import com.ralnevan.chujian.controller.KmsgController
import com.alipay.sdk.app.PayTask
import com.chad.library.adapter.base.module.BaseLoadMoreModule.LoadMoreStatus
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.luck.picture.lib.PictureSelector
import com.previewlibrary.GPreviewActivity
import com.previewlibrary.GPreviewBuilder
import com.ralnevan.chujian.ui.activity.mine.fromMine
import com.ralnevan.chujian.ui.activity.mine.vipPaid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer
import java.net.URL
import java.security.MessageDigest

class MainActivityTest : AppTest() {

    /**
     * Depth-first search for the first TextView whose text equals text exactly; it returns null
     * when nothing in the tree matches.
     */
    private fun textView(v: View, text: String): View? = when {
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).asSequence().mapNotNull { textView(v.getChildAt(it), text) }.firstOrNull()
        else -> null
    }

    private fun rows(main: MainActivity): RecyclerView = main.mainFragment.getRecyclerView()!!

    /**
     * Copies the adapter's data, so each call is a snapshot taken at that moment.
     */
    private fun data(main: MainActivity) = main.mainFragment.getAdapter()!!.data.toList()

    /** A woman of [age] in [city] with a completed profile, prepared through the server's public HTTP API; her uid. */
    private fun woman(city: String, age: Int = 25): Int {
        // Joins the parameters as name=value pairs after '?', reads the response body, parses it
        // as JSON and returns its data object.
        fun get(path: String, vararg p: Pair<String, Any?>): JsonObject = JsonParser.parseString(URL("http://localhost:${server.proxyPort()}$path?" +
            p.joinToString("&") { "${it.first}=${it.second}" }).readText()).asJsonObject.getAsJsonObject("data")
        val phone = newPhone()
        get("/system/getSmsCode", "phone" to phone)
        // StubServer.lastSmsCode returns the code that was just issued for this phone.
        val reg = get("/login/smsRegister", "phone" to phone, "smsCode" to StubServer.lastSmsCode(phone))
        val uid = reg["uid"].asString
        // The authcode is the lowercase hex MD5 of uid + challn + uid. Each byte becomes two
        // digits, so bytes 0x0a and 0xff give "0aff".
        val auth = MessageDigest.getInstance("MD5").digest((uid + reg["challn"].asString + uid).toByteArray()).joinToString("") { "%02x".format(it) }
        // The city is sent with the login, which places her in that city's nearby list.
        val token = get("/login/userLogin", "uid" to uid, "authcode" to auth, "cityCode" to city)["token"].asString
        get("/user/setUserInfo", "uid" to uid, "token" to token, "sex" to 2, "age" to age, "headUrl" to "head")
        return uid.toInt()
    }

    @After
    fun unpaid() { PayTask.setAnswerForTest("6001", "用户中途取消"); System.clearProperty("amap.cityCode") }

    @Test
    fun tabsSwitchByTapAndSetCurrent() {
        val main = login()
        val bar = main.getNavigationBar()!!
        assertEquals(0, bar.getCurrentPosition())
        // The tab is found by its label, and the tap goes to the label's parent; the mine tab is
        // position 3.
        assertTrue((textView(main.window.decorView, "我的")!!.parent as View).performClick())
        later(1)
        assertEquals(3, bar.getCurrentPosition())
        assertTrue(main.mineFragment.isVisible && !main.mainFragment.isVisible)
        // setCurrent switches tabs in code; later(1) lets the fragment change run before the
        // check.
        main.setCurrent(1)
        later(1)
        assertEquals(1, bar.getCurrentPosition())
        assertTrue(main.squareFragment.isVisible)
    }

    @Test
    fun nearbyListFilterByIdAndItemActions() {
        // The city code is set before logging in, so the accounts made below are placed in that
        // city.
        System.setProperty("amap.cityCode", "0817") // a city of its own: she is on the first page, whatever other tests left
        woman("0817") // and another woman there, so that the search's answer differs from the first list
        val mine = fromMine(login(sex = R.id.iv_woman), R.id.layout_personal, PersonalDeatilActivity::class.java)
        val her = app.getUid()
        PictureSelector.setChosenFiles(listOf(java.io.File(mine.cacheDir, "p.png").apply { writeBytes(ByteArray(16) { it.toByte() }) }.path))
        click(mine, R.id.iv_photo_add_public) // an album photo, added on her profile
        waitFor("the photo added") { mine.photoList.size == 1 }
        PictureSelector.setChosenFiles(emptyList())
        app.logout(true, "")
        // Drains every started activity, so that follow later sees only the new ones.
        while (shadowOf(app).nextStartedActivity != null) Unit
        val main = login()
        waitFor("nearby users") { data(main).any { it.uid == her } }
        // The nearby list holds no user with sex 1.
        assertTrue(data(main).all { it.sex != 1 })

        click(main, R.id.layout_search)
        val dialog = ShadowDialog.getLatestDialog() as MainScreenDialog
        dialog.findViewById<EditText>(R.id.ed_id).setText(her.toString())
        assertTrue(dialog.findViewById<View>(R.id.btn_right).performClick())
        // The id filter must leave exactly her uid in the list.
        waitFor("the search result") { data(main).map { it.uid } == listOf(her) }
        later(1)
        // Checking again after later(1) proves that no page of the earlier list is appended
        // afterwards.
        assertEquals(listOf(her), data(main).map { it.uid }) // only her: no page of the old list comes after

        // The first data row sits at position headerLayoutCount, after any header rows.
        fun row() = rows(main).findViewHolderForAdapterPosition(main.mainFragment.getAdapter()!!.headerLayoutCount)!!.itemView
        waitFor("her row") { rows(main).findViewHolderForAdapterPosition(main.mainFragment.getAdapter()!!.headerLayoutCount) != null }
        assertTrue(row().findViewById<View>(R.id.iv_head).performClick())
        assertEquals(her, follow(main, FriendDetailActivity::class.java).intent.getIntExtra(ArgumentUtil.ID, 0))
        assertTrue(row().findViewById<View>(R.id.layout_fuction).performClick())
        assertEquals(her, follow(main, ChatActivity::class.java).intent.getIntExtra(ArgumentUtil.ID, 0))
        // The photo strip fills in later, so the test waits until it holds the single album photo.
        waitFor("her photo") { row().findViewById<ViewGroup>(R.id.layout_photo).childCount == 1 }
        assertTrue(row().findViewById<ViewGroup>(R.id.layout_photo).getChildAt(0).performClick())
        assertEquals(1, follow(main, GPreviewActivity::class.java).intent.getStringArrayListExtra(GPreviewBuilder.KEY_URLS)!!.size)
        click(main, R.id.iv_head)
        follow(main, PersonalDeatilActivity::class.java)
    }

    @Test
    fun popupAnnouncedByResourceRefreshOpensItsPackage() {
        val main = login()
        // The socket must be connected before the pushes below can arrive, so this wait gets the
        // longer limit of 20.
        waitFor("the socket login", 20) { KmsgController.isConnected() }
        // Package id 3 and price 98, which are asserted on the pay screen below, come from this
        // call.
        StubServer.publishPopup(1, 3, 98, null)
        // The refresh push is what makes the app fetch the popup and show it.
        StubServer.pushResourceRefresh()
        waitFor("the popup") { (ShadowDialog.getLatestDialog() as? PopupsDialog)?.isShowing == true }
        assertTrue(press(ShadowDialog.getLatestDialog().findViewById(R.id.iv_popup)))
        val pay = follow(main, PayActivity::class.java)
        assertEquals("￥98", pay.findViewById<TextView>(R.id.tv_pay).text.toString())
        assertEquals(3, PayActivity.data!!.id)
    }

    @Test
    fun functionBarOpensItsScreens() {
        val main = login()
        click(main, R.id.tv_function_2)
        follow(main, FriendActivity::class.java)
        click(main, R.id.tv_function_3)
        follow(main, MultiCallActivity::class.java)
        click(main, R.id.tv_function_1)
        waitFor("the party rooms") { shadowOf(main).peekNextStartedActivity() != null }
        // These screens are identified by the suffix of their class names.
        assertTrue(shadowOf(main).nextStartedActivity.component!!.className.endsWith("ChatRoomListActivity"))
        click(main, R.id.tv_function_4)
        waitFor("the public room") { shadowOf(main).peekNextStartedActivity() != null }
        assertTrue(shadowOf(main).nextStartedActivity.component!!.className.endsWith("PublicRoomActivity"))
    }

    @Test
    fun nearbyPullToRefreshAndLoadMore() {
        System.setProperty("amap.cityCode", "0816") // a city of its own: other tests' users stay out of this list
        val main = login()
        val list = main.mainFragment
        waitFor("the first load") { list.hasLoadedOnce }
        // Eleven women with a first page of 10 forces a second page holding the remaining one.
        val women = (1..11).map { woman(app.getUserInfo()!!.cityCode!!) }
        list.refreshView!!.autoRefresh() // what a pull does
        // the list was empty before the women came: a first page of 10 is the refresh's
        waitFor("the refreshed first page") { data(main).size == 10 && !list.refreshView!!.isRefreshing }
        later(1)
        assertEquals(10, data(main).size) // the next page waits until the user scrolls to the end
        // Each check scrolls 300 pixels, until the load-more module reports End.
        waitFor("every page", 30) { rows(main).scrollBy(0, 300); list.adapter!!.loadMoreModule.loadMoreStatus == LoadMoreStatus.End } // drags up
        assertTrue(data(main).map { it.uid }.containsAll(women))
        // Equal sizes mean that paging added no user twice.
        assertEquals(data(main).size, data(main).map { it.uid }.toSet().size)
    }

    @Test
    fun screenAgeAndAreaOnlyForVip() {
        val main = login()
        // Age 27 lies inside the 25-30 range chosen below.
        val her = woman(app.getUserInfo()!!.cityCode!!, 27)
        fun dialog(): MainScreenDialog { click(main, R.id.layout_search); return ShadowDialog.getLatestDialog() as MainScreenDialog }
        val locked = dialog()
        // For a non-VIP user both the age and the area filters are disabled.
        assertFalse(locked.findViewById<View>(R.id.layout_age).isEnabled || locked.findViewById<View>(R.id.layout_area).isEnabled)
        locked.cancel()

        vipPaid(main)

        // Goes back to the home tab after vipPaid, so that layout_search can be tapped.
        main.setCurrent(0)
        val open = dialog()
        assertTrue(open.findViewById<View>(R.id.layout_age).isEnabled && open.findViewById<View>(R.id.layout_area).isEnabled)
        assertTrue(open.findViewById<View>(R.id.layout_age).performClick())
        Thread.sleep(300) // the dialog ignores taps within 300 ms of the last
        assertTrue(open.findViewById<View>(R.id.tv_age_25_30).performClick())
        Thread.sleep(300)
        assertTrue(open.findViewById<View>(R.id.btn_right).performClick())
        waitFor("the users of 25-30", 30) { rows(main).scrollBy(0, 300); data(main).any { it.uid == her } } // dragged up to her page
        // Every user loaded so far must fall within 25..30.
        assertTrue(data(main).all { it.age in 25..30 })
    }
}
