/*
 * Checks the settings screen opened from Mine: the notification switches and their effect on
 * vibration, the about page's links, the official-account prompt, the blacklist entry, and
 * log-out. settings() is a top-level extension on AppTest, so any subclass can open the screen the
 * way Mine does.
 */
package com.ralnevan.chujian.ui.activity.mine.setting

import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Vibrator
import android.view.View
import android.widget.TextView
import com.hm.library.app.Cacher
import com.hm.library.util.ArgumentUtil
import com.ralnevan.chujian.AppTest
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.app.AppConfig
import com.ralnevan.chujian.controller.KmsgController
import com.ralnevan.chujian.controller.MessageController
import com.ralnevan.chujian.ui.activity.WebActivity
import com.ralnevan.chujian.ui.activity.mine.MyFriendsListActivity
import com.ralnevan.chujian.ui.activity.mine.fromMine
import com.ralnevan.chujian.ui.activity.mine.pressText
import com.ralnevan.chujian.ui.activity.mine.started
import com.ralnevan.chujian.ui.activity.welcome.LogoActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The settings screen as Mine opens it. */
fun AppTest.settings(): SettingsActivity = fromMine(login(), R.id.layout_config, SettingsActivity::class.java)

class SettingsTest : AppTest() {

    @Test
    fun switchesAreStoredAndObeyed() {
        val s = settings()
        click(s, R.id.layout_notify)
        val n = follow(s, NotifySettingsActivity::class.java)
        click(n, R.id.layout_vibrate)
        click(n, R.id.layout_sound)
        // Cacher is read with true as the default, so false shows the press actually stored a
        // value. The notify switch was not pressed and stays true.
        assertFalse(Cacher.get(App.key_canVibrate, true) as Boolean)
        assertFalse(Cacher.get(App.key_canSound, true) as Boolean)
        assertTrue(Cacher.get(App.key_canNotify, true) as Boolean)
        val vibrator = shadowOf(app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        MessageController.vibrate()
        // With the vibrate switch off, MessageController.vibrate() leaves the vibrator idle.
        // Pressing the switch again turns vibration on for the second call.
        assertFalse(vibrator.isVibrating)
        click(n, R.id.layout_vibrate)
        MessageController.vibrate()
        assertTrue(vibrator.isVibrating)
    }

    @Test
    fun aboutShowsVersionAndOpensAgreementAndPrivacy() {
        val s = settings()
        click(s, R.id.layout_about)
        val about = follow(s, AboutActivity::class.java)
        assertTrue(about.findViewById<TextView>(R.id.tv_version).text.startsWith("v"))
        for ((id, url) in listOf(R.id.layout_user_agreement to AppConfig.url_user_agreement,
                R.id.layout_privacy_olicy to AppConfig.url_privacy_olicy)) {
            click(about, id)
            val web = started(about)!!
            assertEquals(WebActivity::class.java.name, web.component!!.className)
            // The URL is required to be non-empty, so an empty configured URL cannot pass just by
            // matching an equally empty extra.
            assertTrue(url.isNotEmpty())
            assertEquals(url, web.getStringExtra(ArgumentUtil.URL))
        }
    }

    @Test
    fun officialAccountIsCopiedAndWechatOpened() {
        val wechat = ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI")
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        // The WeChat launcher activity is registered with the shadow package manager and given a
        // MAIN/LAUNCHER filter, so a launch intent for that package can resolve.
        pm.addActivityIfNotPresent(wechat)
        pm.addIntentFilterForActivity(wechat, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val s = settings()
        click(s, R.id.layout_wechat)
        // Confirming the dialog both copies the account name to the clipboard and starts WeChat,
        // which the next assertions check.
        assertTrue(ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_right).performClick())
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("example_official", clip.getItemAt(0).text)
        assertEquals("com.tencent.mm", started(s)!!.component!!.packageName)
    }

    @Test
    fun blacklistEntryOpensTheBlacklist() {
        val s = settings()
        click(s, R.id.layout_balck)
        val list = follow(s, MyFriendsListActivity::class.java)
        // The blacklist is the friends list screen opened with TYPE 3.
        assertEquals(3, list.intent.getIntExtra(ArgumentUtil.TYPE, 0))
    }

    @Test
    fun logoutDropsSessionClosesSocketAndShowsLogin() {
        val s = settings()
        // The socket must be connected first; otherwise sendMessage returning false below would
        // not show that log-out closed it.
        waitFor("the socket") { KmsgController.isConnected() }
        click(s, R.id.layout_logout)
        assertTrue(pressText(ShadowDialog.getLatestDialog().window!!.decorView, "确认"))
        // Confirming the dialog clears userLoginData at once.
        assertNull(app.userLoginData)
        assertFalse(KmsgController.sendMessage("{}")) // the socket is closed: nothing more goes out
        assertEquals(LogoActivity::class.java.name, started(s)!!.component!!.className)
    }
}
