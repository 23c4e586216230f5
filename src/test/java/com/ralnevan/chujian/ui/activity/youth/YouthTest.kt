/*
 * Drives the youth-mode flow through the UI, from the settings screen and its dialog to the
 * set-code screen, the opened screen and the close screen. The cached code under
 * AppCode.key_youth_code is the state checked along the way. It is set to the confirmed code, kept
 * after a wrong code and emptied after the right one.
 */
package com.ralnevan.chujian.ui.activity.youth

import android.view.View
import com.hm.library.app.Cacher
import com.ralnevan.chujian.AppTest
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.AppCode
import com.ralnevan.chujian.press
import com.ralnevan.chujian.ui.activity.mine.setting.settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class YouthTest : AppTest() {

    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun youthModeIsSetWithFourDigitsAndClosedOnlyWithThem() {
        val s = settings()
        click(s, R.id.layout_youth)
        assertTrue(press(ShadowDialog.getLatestDialog().findViewById(R.id.tv_youth)))
        val set = follow(s, YouthSettingsActivity::class.java)
        // Two bad submissions come first: a three-digit code, then a four-digit code whose repeat
        // differs by one digit; each must raise its own toast.
        for ((pwd, again, hint) in listOf(Triple("123", "123", "密码为4位纯数字"), Triple("1234", "1235", "两次密码不一致"))) {
            type(set, R.id.ed_pwd, pwd)
            type(set, R.id.ed_repwd, again)
            click(set, R.id.btn_go)
            assertEquals(hint, toast())
        }
        // Only the repeat field is retyped, so the first field must still hold 1234 from the
        // second loop pass.
        type(set, R.id.ed_repwd, "1234")
        click(set, R.id.btn_go)
        assertEquals("1234", Cacher.get<String>(AppCode.key_youth_code))
        val opened = follow(set, YouthOpenedActivity::class.java)
        click(opened, R.id.btn_go)
        val close = follow(opened, YouthCloseActivity::class.java)
        type(close, R.id.ed_pwd, "9999")
        assertEquals("密码错误", toast())
        assertEquals("1234", Cacher.get<String>(AppCode.key_youth_code))
        type(close, R.id.ed_pwd, "1234")
        assertEquals("现在已关闭青少年模式", toast())
        assertTrue(Cacher.get<String>(AppCode.key_youth_code).isNullOrEmpty())
    }
}
