/*
 * Covers real-name verification from the home banner, host certification by selfie upload, and the
 * parameters the web screen adds to its URL. Tests type into fields, press buttons and check
 * toasts, finishing screens or stored user info. The selfie flow hands CameraActivity's result to
 * AuthActivity by hand and forces one failed upload with offline before a successful one.
 */
package com.ralnevan.chujian.ui.activity.mine.auth

import android.app.Activity
import android.content.ContextWrapper
import android.content.Intent
import android.view.View
import android.webkit.WebView
import com.ralnevan.chujian.AppTest
import com.ralnevan.chujian.R
import com.ralnevan.chujian.ui.activity.WebActivity
import com.ralnevan.chujian.ui.activity.mine.auth.camera.CameraActivity
import com.ralnevan.chujian.ui.activity.moment.RealNameAuthActivity
import com.hm.library.http.HMRequest
import com.hm.library.util.ArgumentUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class AuthTest : AppTest() {

    @Test
    fun realNameAuthRefusesWrongNameAndIdThenPasses() {
        val main = login()
        main.setCurrent(0)
        later(1)
        val banner = main.mainFragment.requireView().findViewById<View>(R.id.layout_realname)
        banner.performClick()
        val auth = follow(main, RealNameAuthActivity::class.java)
        // The space inside the name is rejected with the name toast before the ID number is
        // judged.
        type(auth, R.id.ed_name, "张 三")
        type(auth, R.id.ed_idcard, "110101199001011234")
        click(auth, R.id.btn_bind)
        assertEquals("请输入正确的姓名", ShadowToast.getTextOfLatestToast())
        type(auth, R.id.ed_name, "张三")
        // A ten-digit ID is rejected as malformed.
        type(auth, R.id.ed_idcard, "1101011990")
        // Each retry of btn_bind comes after 1.1 s of real time, not looper time.
        Thread.sleep(1100)
        click(auth, R.id.btn_bind)
        assertEquals("请输入正确的身份证号码", ShadowToast.getTextOfLatestToast())
        // Eighteen characters ending in lower-case x are accepted; success finishes the screen,
        // sets realName to 1 and hides the banner.
        type(auth, R.id.ed_idcard, "11010119900101123x")
        Thread.sleep(1100)
        click(auth, R.id.btn_bind)
        waitFor("verified") { auth.isFinishing }
        assertEquals(1, app.getUserInfo()!!.realName)
        back(main)
        assertEquals(View.GONE, banner.visibility)
    }

    @Test
    fun hostAuthTakesSelfieUploadsAndShowsOnMeTab() {
        val main = login()
        main.setCurrent(3)
        later(1)
        val mine = main.mineFragment
        // isAuth 2 is the uncertified state before upload; it must become 1 after submitting.
        waitFor("auth state") { mine.isAuth == 2 }
        check(mine.requireView().findViewById<View>(R.id.layout_auth).performClick())
        val auth = follow(main, AuthActivity::class.java)
        click(auth, R.id.tv_do_sumbit)
        assertEquals("请先拍摄本人自拍照", ShadowToast.getTextOfLatestToast())
        click(auth, R.id.ifv_right)
        val camera = follow(auth, CameraActivity::class.java)
        // The camera must be started with a MaskType between 1 and 4.
        assertTrue(camera.intent.getIntExtra("MaskType", 0) in 1..4)
        click(camera, R.id.btn_take)
        val result = shadowOf(camera)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        // The camera's result is passed to AuthActivity by hand; a blank Intent stands in when no
        // pending start for result is recorded.
        shadowOf(auth).receiveResult(shadowOf(auth).nextStartedActivityForResult?.intent ?: Intent(), Activity.RESULT_OK, result.resultIntent)
        // With baseNeedCallBack on, the failed upload reaches the screen; finally restores false
        // for the tests that follow.
        HMRequest.baseNeedCallBack = true // every answer handed on, a failed one too
        try {
            offline("/mine/selfieAuth") {
                click(auth, R.id.tv_do_sumbit)
                // The failure is seen as AuthActivity's dialog shown and closed again, or the
                // screen finishing, which the next assertion rules out.
                waitFor("the failure") { ShadowDialog.getLatestDialog()?.let { (it.context as ContextWrapper).baseContext == auth && !it.isShowing } == true || auth.isFinishing }
            }
        } finally { HMRequest.baseNeedCallBack = false }
        assertFalse(auth.isFinishing) // the photo stays for another try
        click(auth, R.id.tv_do_sumbit)
        waitFor("submitted") { auth.isFinishing }
        mine.loadData()
        waitFor("auth shown") { mine.isAuth == 1 && mine.requireView().findViewById<View>(R.id.iv_auth_level).visibility == View.VISIBLE }
        check(mine.requireView().findViewById<View>(R.id.layout_auth).performClick())
        // The certified web page is fetched to check that it shows the certified state.
        assertTrue(fetch(follow(main, WebActivity::class.java).intent.getStringExtra(ArgumentUtil.URL)!!).contains("真人认证：已认证"))
    }

    @Test
    fun webPageLoadsWithUidAndToken() {
        login()
        val web = open(WebActivity::class.java, Intent(app, WebActivity::class.java).putExtra(ArgumentUtil.URL, "https://localhost/page.html"))
        waitFor("the page") { web.fragment?.getWebView()?.let { shadowOf(it).lastLoadedUrl } != null }
        val url = shadowOf(web.fragment!!.getWebView()).lastLoadedUrl
        // The loaded URL must keep the requested page and carry the current uid and login token as
        // parameters.
        assertTrue(url, url.startsWith("https://localhost/page.html") && url.contains("uid=${app.getUid()}&token=${app.userLoginData!!.token}"))
    }
}
