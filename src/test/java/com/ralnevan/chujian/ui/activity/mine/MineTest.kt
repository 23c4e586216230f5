/*
 * Exercises the Me tab: profile figures, the do-not-disturb toggle, price settings and the screen
 * each entry opens. Every test first calls mineTab, which selects the tab and waits until the
 * shown ID matches the logged-in uid, mineInfo is loaded and OkHttp has no running calls, so a
 * late answer cannot overwrite what a press changed. Tests then press views directly and check
 * either the intent started or mineInfo refreshed by loadData.
 */
package com.ralnevan.chujian.ui.activity.mine

import android.view.View
import android.widget.TextView
import com.hm.library.http.okhttp.OkHttpUtils
import com.hm.library.util.ArgumentUtil
import com.ralnevan.chujian.AppTest
import com.ralnevan.chujian.R
import com.ralnevan.chujian.ui.activity.MainActivity
import com.ralnevan.chujian.ui.activity.mine.auth.AuthActivity
import com.ralnevan.chujian.ui.activity.mine.personal.PersonalDeatilActivity
import com.ralnevan.chujian.ui.activity.mine.setting.SettingsActivity
import com.ralnevan.chujian.ui.activity.mine.share.ShareActivity
import com.ralnevan.chujian.ui.activity.video.FaceSettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class MineTest : AppTest() {

    private fun mineTab(main: MainActivity): View {
        main.setCurrent(3)
        later(1)
        val view = main.mineFragment.requireView()
        // Both conditions are needed: the ID text can be set before mineInfo arrives, and the
        // tests below read mineInfo.
        waitFor("my info") { view.findViewById<TextView>(R.id.tv_id).text == "ID:${app.getUid()}" && main.mineFragment.mineInfo != null }
        // The tab loads twice (view created, resumed): the later answer must land before a press.
        waitFor("answers") { OkHttpUtils.getmOkHttpClient().dispatcher().runningCallsCount() == 0 }
        later(0)
        return view
    }

    @Test
    fun meTabShowsInfoAndTogglesDoNotDisturb() {
        val main = login()
        val view = mineTab(main)
        assertEquals(app.getUserInfo()!!.nickName, view.findViewById<TextView>(R.id.tv_nickname).text.toString())
        // A freshly registered account has no fans, so the count reads "0".
        assertEquals("0", view.findViewById<TextView>(R.id.tv_fans_count).text.toString())
        // The first press turns do-not-disturb on, showing "勿扰" and setting isRefuse to 1; the
        // second press must bring back a per-minute price label.
        check(view.findViewById<View>(R.id.iv_refuse).performClick())
        waitFor("do not disturb") { view.findViewById<TextView>(R.id.tv_price).text == "勿扰" }
        assertEquals(1, main.mineFragment.mineInfo!!.isRefuse)
        check(view.findViewById<View>(R.id.iv_refuse).performClick())
        waitFor("disturb again") { view.findViewById<TextView>(R.id.tv_price).text.endsWith("蘑菇/分钟") }
    }

    @Test
    fun priceSettingsKeepTheMinimumAndSave() {
        val main = login()
        val view = mineTab(main)
        check(view.findViewById<View>(R.id.layout_video).performClick())
        val prices = follow(main, PriceSettingsActivity::class.java)
        // The voice price shown on entry must match the cached app.myInfo.audioPrice.
        assertEquals(app.myInfo!!.audioPrice.toString(), prices.findViewById<TextView>(R.id.tv_voice_price).text.toString())
        // Fifty minus presses are expected to reach the lower bound; the video price must then
        // read 200 and go no lower.
        repeat(50) { click(prices, R.id.layout_minus_video) }
        assertEquals("200", prices.findViewById<TextView>(R.id.tv_video_price).text.toString())
        // One plus press on each price; the values then read back become what the server must
        // return after saving.
        click(prices, R.id.layout_plus_video)
        click(prices, R.id.layout_plus_voice)
        val video = prices.findViewById<TextView>(R.id.tv_video_price).text.toString().toInt()
        check(video > 200)
        val voice = prices.findViewById<TextView>(R.id.tv_voice_price).text.toString().toInt()
        // The save button is found by its space-padded text rather than an id.
        val save = ArrayList<View>().also { prices.window.decorView.findViewsWithText(it, "  保存  ", View.FIND_VIEWS_WITH_TEXT) }
        check(save.first().performClick())
        // Saving counts as done when the screen finishes or a toast containing "成功" appears.
        waitFor("saved") { prices.isFinishing || ShadowToast.getTextOfLatestToast()?.contains("成功") == true }
        later(1)
        // Reloading the tab compares against prices fetched again, not against the price screen's
        // fields.
        main.mineFragment.loadData()
        waitFor("new prices") { main.mineFragment.mineInfo!!.videoPrice == video && main.mineFragment.mineInfo!!.audioPrice == voice }
    }

    @Test
    fun meTabOpensEachEntry() {
        val main = login()
        val view = mineTab(main)
        // Each entry id is paired with the activity it must start; one entry is given as a raw
        // resource id. layout_auth leads to AuthActivity because a new account is not yet
        // certified.
        for ((id, type) in listOf(R.id.layout_concerns to MyFriendsListActivity::class.java, R.id.layout_fans to MyFriendsListActivity::class.java,
                R.id.layout_video to PriceSettingsActivity::class.java, R.id.layout_credit to CreditActivity::class.java,
                R.id.layout_wallet to MyWalletActivity::class.java, R.id.layout_auth to AuthActivity::class.java, // a new user: not yet certified
                R.id.layout_active to AuthActivity::class.java, R.id.layout_moment to MyMomentActivity::class.java,
                2131165532 to PersonalDeatilActivity::class.java, R.id.layout_personal to PersonalDeatilActivity::class.java,
                R.id.layout_share to ShareActivity::class.java, R.id.layout_config to SettingsActivity::class.java,
                R.id.layout_beautiful to FaceSettingsActivity::class.java, R.id.layout_feedback to FeedbackActivity::class.java,
                R.id.layout_vip to VipCreditActivity::class.java, R.id.layout_gift to GiftWallActivity::class.java)) {
            check(view.findViewById<View>(id).performClick())
            val intent = started(main)!!
            assertEquals(type.name, intent.component!!.className)
            // The follows entry must pass TYPE 1 and the fans entry TYPE 2; 0 means the extra is
            // missing.
            if (type == MyFriendsListActivity::class.java) assertEquals(if (id == R.id.layout_fans) 2 else 1, intent.getIntExtra(ArgumentUtil.TYPE, 0))
        }
    }
}
