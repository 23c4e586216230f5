/*
 * Runs Robolectric tests of sign-in against StubServer, starting from LogoActivity. They cover SMS
 * login, the agreement checkbox gate, the hidden build-info tap, the debug environment dialog,
 * auto-login from a stored credential and refusal of a disabled account. Further tests cover
 * one-key login driven by a system property, WeChat sign-in followed by phone binding, and
 * optional versus forced update dialogs. Shared state such as HMApp.debugMode, the one-key
 * property and the published version is reset in finally blocks so other tests start clean.
 * LogoPermissionTest repeats the start with no permissions granted.
 */
package com.ralnevan.chujian.ui.activity.welcome

import android.view.View
import android.widget.EditText
import com.hm.library.app.Cacher
import com.ralnevan.chujian.AppTest
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.app.AppConfig
import com.hm.library.util.ArgumentUtil
import com.ralnevan.chujian.http.UidChalln
import com.ralnevan.chujian.press
import com.ralnevan.chujian.ui.activity.MainActivity
import com.ralnevan.chujian.ui.activity.WebActivity
import com.ralnevan.chujian.ui.view.dialog.BindPhoneDialog
import com.ralnevan.chujian.ui.view.dialog.VersionDialog
import com.ralnevan.chujian.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer

class LoginTest : AppTest() {

    /**
     * Returns "" when no toast was shown, so comparisons need no null check.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString() ?: ""

    @Test
    fun newUserLogsInBySmsCompletesProfileAndReachesMainScreen() {
        val main = login(sex = R.id.iv_woman)
        assertTrue(app.getUid() > 0)
        // The woman option chosen at login is stored as sex 2.
        assertEquals(2, app.getUserInfo()!!.sex)
        assertEquals(25, app.getUserInfo()!!.age)
        assertTrue(main.isTaskRoot || !main.isFinishing)
    }

    @Test
    fun startShowsFormAgreementGatesLoginAndOpensTermsElevenTapsShowBuildInfo() {
        val logo = open(LogoActivity::class.java)
        later(2)
        assertTrue(logo.findViewById<View>(R.id.layout_login).visibility == View.VISIBLE)
        // The agreement box starts ticked, so this click unticks it.
        click(logo, R.id.layout_agree) // untick
        type(logo, R.id.ed_mobile, newPhone())
        type(logo, R.id.ed_code, "123456")
        click(logo, R.id.btn_login)
        assertEquals("请先阅读并同意用户协议及隐私声明", toast())
        // With the box unticked, the login is refused by toast and no activity is started.
        assertNull(shadowOf(logo).peekNextStartedActivity())
        click(logo, R.id.tv_user_agreement)
        val web = shadowOf(logo).nextStartedActivity
        assertEquals(WebActivity::class.java.name, web.component!!.className)
        assertEquals(AppConfig.url_user_agreement, web.getStringExtra(ArgumentUtil.URL))
        repeat(11) { click(logo, R.id.iv_logo) }
        // The toast itself is passed as the assertion message, so a failure shows what appeared
        // instead.
        assertTrue(toast(), toast().startsWith("Mode:") && toast().contains("Version:"))
    }

    /**
     * Searches the view tree depth-first for a TextView with exactly this text. && binds tighter
     * than ||, so each side of the || is one view-type case.
     */
    private fun shows(v: View, text: String): Boolean =
        v is android.widget.TextView && v.text.toString() == text || v is android.view.ViewGroup && (0 until v.childCount).any { shows(v.getChildAt(it), text) }

    @Test
    fun debugBuildLongPressOnLogoOffersEnvironments() {
        // The flag is set before the activity opens and is reset in finally so later tests run in
        // normal mode.
        com.hm.library.app.HMApp.debugMode = true
        try {
            val logo = open(LogoActivity::class.java)
            later(2)
            logo.findViewById<View>(R.id.iv_logo).performLongClick()
            later(1)
            assertTrue(shows(ShadowDialog.getLatestDialog().window!!.decorView, "环境配置"))
        } finally {
            com.hm.library.app.HMApp.debugMode = false
        }
    }

    @Test
    fun storedCredentialLogsInOnNextStartAndDisabledAccountIsRefused() {
        login().finish()
        // Login stores a valid credential in Cacher under App.key_uid_challn.
        val stored = Cacher.get(App.key_uid_challn) as UidChalln?
        assertTrue(stored != null && stored.valid)
        // next start: App reads the credential from Cacher again
        app.uidChalln = Cacher.get(App.key_uid_challn) as UidChalln?
        val logo = open(LogoActivity::class.java)
        waitFor("auto-login") { shadowOf(logo).peekNextStartedActivity() != null }
        follow(logo, MainActivity::class.java).finish()
        // The static instance is cleared so the next open does not see the old main screen.
        MainActivity.instance = null

        StubServer.disableUser(stored!!.uid!!.toInt())
        val again = open(LogoActivity::class.java)
        waitFor("the refusal") { toast() == "账号已禁用" }
        // The extra wait makes sure no late navigation happens after the refusal.
        later(2)
        assertNull(shadowOf(again).peekNextStartedActivity())
        assertTrue(again.findViewById<View>(R.id.layout_login).visibility == View.VISIBLE)
    }

    @Test
    fun oneKeyLoginWithTheDeviceNumberFindsItsSmsUserAndReachesMainScreen() {
        val phone = newPhone()
        login(phone)
        val uid = app.getUid()
        app.logout(true, null, true)
        // The logout queues a started activity, and its intent is the one LogoActivity is opened
        // with.
        val logo = open(LogoActivity::class.java, shadowOf(app).nextStartedActivity)
        later(2)
        click(logo, R.id.tv_login_onekey) // no number on this device: not available
        // Waits while the first attempt runs without a device number.
        later(10)
        assertEquals("首次使用请关闭WIFI并开启流量", toast())
        // The property supplies the device number for one-key login, and it is cleared in finally.
        System.setProperty("onekey.phone", phone)
        try {
            click(logo, R.id.tv_login_onekey)
            waitFor("the main screen") { shadowOf(logo).peekNextStartedActivity() != null }
            follow(logo, MainActivity::class.java)
            assertEquals(uid, app.getUid())
        } finally {
            System.clearProperty("onekey.phone")
        }
    }

    /** WeChat hands its one-time sign-in code back, starting the entry activity with its answer. */
    private fun weChatAnswers() = open(WXEntryActivity::class.java, WXAPIFactory.answer(app, WXAPIFactory.AUTH, 0, "wx-" + newPhone(), null))

    @Test
    fun wechatLoginAsksToBindPhoneThenOpensProfileForm() {
        val logo = open(LogoActivity::class.java)
        later(2)
        click(logo, R.id.iv_login_wechat)
        // WeChat answers with its one-time code; the first user closes the bind dialog: no session is kept
        weChatAnswers()
        waitFor("the bind dialog") { ShadowDialog.getLatestDialog() is BindPhoneDialog }
        val closed = ShadowDialog.getLatestDialog() as BindPhoneDialog
        assertTrue(press(closed.findViewById(R.id.iv_cancel)))
        // Closing the bind dialog leaves no login data, no credential and no visible dialog.
        assertTrue(app.userLoginData == null && app.uidChalln == null && !closed.isShowing)
        weChatAnswers()
        // The second answer must open a new dialog, not find the closed one again.
        waitFor("the bind dialog") { ShadowDialog.getLatestDialog().let { it is BindPhoneDialog && it != closed } }
        val dialog = ShadowDialog.getLatestDialog() as BindPhoneDialog
        val phone = newPhone()
        dialog.findViewById<EditText>(R.id.ed_mobile).setText(phone)
        dialog.findViewById<EditText>(R.id.ed_code).setText("000000")
        assertTrue(dialog.findViewById<View>(R.id.btn_bind).performClick())
        // The made-up code "000000" is refused before a real SMS code is requested.
        waitFor("wrong code refused") { toast() == "验证码错误" }
        assertTrue(dialog.findViewById<View>(R.id.btn_code).performClick())
        waitFor("sms code") { StubServer.lastSmsCode(phone) != null }
        // The code the stub server sent to this phone is typed in, and binding it leads to the
        // profile form.
        dialog.findViewById<EditText>(R.id.ed_code).setText(StubServer.lastSmsCode(phone))
        assertTrue(dialog.findViewById<View>(R.id.btn_bind).performClick())
        waitFor("the profile form") { shadowOf(logo).peekNextStartedActivity() != null }
        follow(logo, SupplementaryActivity::class.java)
    }

    @Test
    fun versionUpdateOptionalCanBeClosedForcedCannot() {
        try {
            // The first publish gives an update dialog that can be closed, after which login goes
            // on to the profile form.
            StubServer.publishVersion(100000, 0, "")
            val logo = smsLogin()
            waitFor("the update dialog") { ShadowDialog.getLatestDialog() is VersionDialog }
            val optional = ShadowDialog.getLatestDialog() as VersionDialog
            assertTrue(press(optional.findViewById(R.id.iv_close)))
            waitFor("the profile form") { shadowOf(logo).peekNextStartedActivity() != null }
            follow(logo, SupplementaryActivity::class.java)

            // Publishing with a nonzero second argument gives a dialog with its close button
            // hidden.
            StubServer.publishVersion(100000, 99999, "")
            smsLogin()
            waitFor("the forced dialog") { ShadowDialog.getLatestDialog() is VersionDialog && ShadowDialog.getLatestDialog() != optional }
            val forced = ShadowDialog.getLatestDialog() as VersionDialog
            assertFalse(forced.findViewById<View>(R.id.iv_close).isShown)
            assertTrue(forced.findViewById<View>(R.id.btn_update).performClick())
            // The update button's download fails here and is reported by toast.
            assertEquals("下载失败，请稍后再试", toast())
        } finally {
            // Resets the published version so later tests see no update.
            StubServer.publishVersion(0, 0, "")
        }
    }
}

class LogoPermissionTest : AppTest() {
    /**
     * No permissions are granted, so LogoActivity shows its permission dialog. Its right button
     * opens the app's settings page and finishes the activity.
     */
    override val permissions = arrayOf<String>()

    @Test
    fun deniedPermissionShowsReopenOrSettingsDialog() {
        val logo = open(LogoActivity::class.java)
        later(1)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog != null && dialog.isShowing)
        assertEquals("需要以下权限才可正常使用:", dialog.findViewById<android.widget.TextView>(R.id.tv_title).text.toString())
        assertTrue(dialog.findViewById<View>(R.id.btn_right).performClick())
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(logo).nextStartedActivity.action)
        assertTrue(logo.isFinishing)
    }
}
