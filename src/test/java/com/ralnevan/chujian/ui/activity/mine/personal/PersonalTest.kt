package com.ralnevan.chujian.ui.activity.mine.personal

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.hm.library.http.okhttp.OkHttpUtils
import com.luck.picture.lib.PictureSelector
import com.ralnevan.chujian.AppTest
import com.ralnevan.chujian.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

class PersonalTest : AppTest() {

    private fun View.withText(text: String): View? =
        if (this is TextView && this.text.toString() == text) this
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).withText(text) } }

    /** Presses the view showing [text]; the title bar's label acts in a coroutine on the main looper. */
    private fun Activity.press(text: String) {
        check(window.decorView.withText(text)!!.performClick())
        later(0)
    }

    private fun sheet(text: String) = check(ShadowDialog.getLatestDialog().window!!.decorView.withText(text)!!.performClick())

    /** The profile screen, opened from the "me" tab, with its first load answered. */
    private fun profile(): PersonalDeatilActivity {
        val main = login()
        main.setCurrent(3)
        later(1)
        check(main.mineFragment.requireView().findViewById<View>(R.id.layout_personal).performClick())
        val detail = follow(main, PersonalDeatilActivity::class.java)
        waitFor("my profile") { PersonalDeatilActivity.myInfo?._uid == app.getUid() && detail.findViewById<TextView>(R.id.tv_nickname).text.isNotEmpty() }
        waitFor("answers") { OkHttpUtils.getmOkHttpClient().dispatcher().runningCallsCount() == 0 }
        later(0)
        return detail
    }

    @Test
    fun avatarFromGalleryIsUploadedAndSaved() {
        val detail = profile()
        val before = app.getUserInfo()!!.headUrl
        PictureSelector.setChosenFiles(listOf(File(detail.cacheDir, "new.png").apply { writeBytes(ByteArray(32) { it.toByte() }) }.path))
        click(detail, R.id.iv_head)
        sheet("从手机相册选择")
        PictureSelector.setChosenFiles(emptyList())
        waitFor("new head from the server") { PersonalDeatilActivity.myInfo?.headUrl != before && app.getUserInfo()!!.headUrl != before }
        val head = app.getUserInfo()!!.headUrl!!
        assertTrue(head, head.startsWith("${app.getUid()}/album/"))
    }

    @Test
    fun characterAndNicknameAreSaved() {
        val detail = profile()
        val pick = PersonalDeatilActivity.extendConfig!!.character!!.last().desct!!
        click(detail, R.id.layout_character)
        sheet(pick)
        waitFor("character saved") { detail.findViewById<TextView>(R.id.tv_character).text.toString() == pick }

        click(detail, R.id.layout_nickName)
        val nick = follow(detail, PersonalNickNameActivity::class.java)
        type(nick, R.id.ed_name, "  ")
        nick.press("  确定  ")
        assertEquals("请选择您的昵称", ShadowToast.getTextOfLatestToast())
        val list = nick.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor("suggestions") { list.childCount > 0 }
        check(list.getChildAt(0).performClick())
        val name = nick.findViewById<EditText>(R.id.ed_name).text.toString()
        check(name.isNotBlank())
        nick.press("  确定  ")
        waitFor("nickname saved") { nick.isFinishing }
        detail.loadData() // what its onResume does on the way back
        waitFor("new nickname") { detail.findViewById<TextView>(R.id.tv_nickname).text.toString() == name }
    }
}
