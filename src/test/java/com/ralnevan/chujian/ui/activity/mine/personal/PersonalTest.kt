/*
 * Covers the profile editor opened from the Mine tab: album photos, hobbies, the avatar,
 * character, birthday and nickname. profile logs in, opens the profile, and waits both for the
 * static myInfo to belong to this user and for the HTTP dispatcher to go idle, so no request from
 * opening is still running when presses start. Picture picks are fed through
 * PictureSelector.setChosenFiles and cleared right after the click, so only that click receives
 * the file. withText finds the first TextView whose text matches exactly; press and sheet click it
 * on a screen or on the latest dialog. stored asks the storage server directly whether an album
 * object exists.
 */
package com.ralnevan.chujian.ui.activity.mine.personal

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.hm.library.http.okhttp.OkHttpUtils
import com.luck.picture.lib.PictureSelector
import com.previewlibrary.GPreviewActivity
import com.previewlibrary.GPreviewBuilder
import com.ralnevan.chujian.AppTest
import com.ralnevan.chujian.R
import com.ralnevan.chujian.ui.activity.mine.MyAlbumActivity
import com.ralnevan.chujian.ui.activity.mine.started
import com.ralnevan.chujian.ui.activity.mine.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

class PersonalTest : AppTest() {

    /**
     * Searches depth-first: the view itself, then each child in order. It returns null when
     * nothing matches, and the callers' !! then fails the test.
     */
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
        // myInfo is static and may still hold an earlier user's profile. Matching _uid with the
        // current uid, plus a non-empty nickname, shows this load arrived.
        waitFor("my profile") { PersonalDeatilActivity.myInfo?._uid == app.getUid() && detail.findViewById<TextView>(R.id.tv_nickname).text.isNotEmpty() }
        waitFor("answers") { OkHttpUtils.getmOkHttpClient().dispatcher().runningCallsCount() == 0 }
        later(0)
        return detail
    }

    /** Adds one gallery picture through the [add] button; returns the row it shows in. */
    private fun addPhoto(detail: PersonalDeatilActivity, add: Int, row: Int): LinearLayout {
        // The file name includes the add button's id, so the public and private picks get separate
        // files in the cache directory.
        PictureSelector.setChosenFiles(listOf(File(detail.cacheDir, "p$add.png").apply { writeBytes(ByteArray(64) { it.toByte() }) }.path))
        click(detail, add)
        PictureSelector.setChosenFiles(emptyList())
        // Each row starts empty on a fresh profile, so one child means the upload finished and the
        // photo is shown.
        return detail.findViewById<LinearLayout>(row).also { waitFor("the photo in its row") { it.childCount == 1 } }
    }

    /** Whether the object of album photo [name] is in storage. */
    private fun stored(name: String) =
        (URL("http://localhost:${server.storagePort()}/usr/${app.getUid()}/album/$name.png").openConnection() as HttpURLConnection).responseCode == 200

    @Test
    fun publicAndPrivatePhotosAreAddedAndOneDeletedWithItsFile() {
        val detail = profile()
        val public = addPhoto(detail, R.id.iv_photo_add_public, R.id.layout_photo_public)
        val private = addPhoto(detail, R.id.iv_photo_add_private, R.id.layout_photo_private)
        // The photo with type 2 is the one in the private row, which the test deletes next;
        // single() fails if there is not exactly one such photo.
        val key = detail.photoList.single { it.photoType == 2 }.photoUrl!!
        assertTrue(key, stored(key))
        check(private.getChildAt(0).performClick())
        sheet("删除")
        waitFor("the photo gone") { private.childCount == 0 && detail.photoList.size == 1 }
        // Removing the photo from the list is not enough: its storage object must disappear too,
        // checked by polling the storage server.
        waitFor("its file gone") { !stored(key) }
        assertEquals(1, public.childCount)
    }

    @Test
    fun hobbiesAreSavedUpToThree() {
        val detail = profile()
        click(detail, R.id.layout_hubby)
        val hobby = follow(detail, PersonalHobbyActivity::class.java)
        val list = hobby.findViewById<RecyclerView>(R.id.recyclerView)
        // At least four rows are needed to try one more hobby than the limit of three.
        waitFor("the hobbies") { list.childCount >= 4 }
        val names = (0 until 4).map { list.getChildAt(it).findViewById<TextView>(R.id.tv_content).text.toString() }
        (0 until 4).forEach { check(list.getChildAt(it).performClick()) }
        assertEquals("您最多选择3个标签", ShadowToast.getTextOfLatestToast())
        assertEquals("3", text(hobby, R.id.tv_total))
        hobby.press("  保存  ")
        waitFor("saved") { hobby.isFinishing }
        val before = PersonalDeatilActivity.myInfo
        detail.loadData() // what its onResume does on the way back
        // !== compares identity, so any fresh answer counts, even one with the same content as
        // before.
        waitFor("my profile again") { PersonalDeatilActivity.myInfo !== before }
        // The saved hobbies are the first three names clicked, in order; the fourth was refused.
        assertEquals(names.take(3), PersonalDeatilActivity.myInfo!!.hobby)
    }

    @Test
    fun myAlbumShowsAPhotoAndSetsItAsAvatar() {
        val detail = profile()
        addPhoto(detail, R.id.iv_photo_add_public, R.id.layout_photo_public)
        // Only the public photo exists, so single() gives its key.
        val key = detail.photoList.single().photoUrl!!
        click(detail, R.id.iv_head)
        sheet("选择头像")
        val album = follow(detail, MyAlbumActivity::class.java)
        val photos = album.fragment!!
        waitFor("my album") { photos.adapter?.data?.size == 1 }
        // The holder is fetched again for each click, because the row view may be rebound between
        // clicks.
        val row = { photos.recyclerView!!.findViewHolderForAdapterPosition(0)!!.itemView }
        check(row().performClick())
        sheet("查看大图")
        waitFor("the large photo") { shadowOf(album).peekNextStartedActivity() != null }
        val large = started(album)!!
        assertEquals(GPreviewActivity::class.java.name, large.component!!.className)
        // The preview receives exactly one URL, and it contains the photo's key.
        assertTrue(large.getStringArrayListExtra(GPreviewBuilder.KEY_URLS)!!.single().contains(key))
        check(row().performClick())
        sheet("设为头像")
        assertTrue(album.isFinishing)
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(detail) // back on the profile
        // Both the profile screen's myInfo and the app's cached user info must now carry the
        // photo's key as the head.
        waitFor("the new avatar") { PersonalDeatilActivity.myInfo?.headUrl == key && app.getUserInfo()!!.headUrl == key }
    }

    @Test
    fun avatarFromGalleryIsUploadedAndSaved() {
        val detail = profile()
        val before = app.getUserInfo()!!.headUrl
        // A new 32-byte file, different from any album photo, so the head can only change if this
        // upload went through.
        PictureSelector.setChosenFiles(listOf(File(detail.cacheDir, "new.png").apply { writeBytes(ByteArray(32) { it.toByte() }) }.path))
        click(detail, R.id.iv_head)
        sheet("从手机相册选择")
        PictureSelector.setChosenFiles(emptyList())
        // Waits until both the profile and the cached user info have moved away from the old head.
        waitFor("new head from the server") { PersonalDeatilActivity.myInfo?.headUrl != before && app.getUserInfo()!!.headUrl != before }
        val head = app.getUserInfo()!!.headUrl!!
        assertTrue(head, head.matches(Regex("[0-9a-f]{32}"))) // the bare name every reader builds the object key from
    }

    @Test
    fun characterBirthdayAndNicknameAreSaved() {
        val detail = profile()
        // The choice comes from the loaded config, so the sheet entry is found by the same text
        // the screen then shows.
        val pick = PersonalDeatilActivity.extendConfig!!.character!!.last().desct!!
        click(detail, R.id.layout_character)
        sheet(pick)
        waitFor("character saved") { detail.findViewById<TextView>(R.id.tv_character).text.toString() == pick }

        click(detail, R.id.layout_birthday)
        val dates = ShadowDialog.getLatestDialog().window!!.decorView
        // Only month and day are spun. March 25 falls in Aries, shown as 白羊座, and the birthday
        // reads 03-25.
        spin(dates.findViewById(R.id.month), 3)
        spin(dates.findViewById(R.id.day), 25)
        check(dates.findViewById<View>(R.id.btn_right).performClick())
        waitFor("birthday and zodiac saved") { detail.findViewById<TextView>(R.id.tv_zodiac).text.toString() == "白羊座" }
        assertEquals("03-25", detail.findViewById<TextView>(R.id.tv_birthday).text.toString())

        click(detail, R.id.layout_nickName)
        val nick = offline("/user/getNickNameLIst") { // the suggestions can't load: the page stays for typing
            // follow runs inside offline, so only the suggestions request made on opening fails;
            // tv_change later loads them with the server reachable.
            follow(detail, PersonalNickNameActivity::class.java).also { waitFor("the failure") { ShadowToast.getTextOfLatestToast() == "请求失败" } }
        }
        assertFalse(nick.isFinishing)
        // Two spaces count as blank, so confirming is refused with a toast.
        type(nick, R.id.ed_name, "  ")
        nick.press("  确定  ")
        assertEquals("请选择您的昵称", ShadowToast.getTextOfLatestToast())
        val list = nick.findViewById<RecyclerView>(R.id.recyclerView)
        click(nick, R.id.tv_change)
        waitFor("suggestions") { list.childCount > 0 }
        check(list.getChildAt(0).performClick())
        // Clicking a suggestion fills ed_name, and that text is what the profile must show after
        // saving.
        val name = nick.findViewById<EditText>(R.id.ed_name).text.toString()
        check(name.isNotBlank())
        nick.press("  确定  ")
        waitFor("nickname saved") { nick.isFinishing }
        detail.loadData() // what its onResume does on the way back
        waitFor("new nickname") { detail.findViewById<TextView>(R.id.tv_nickname).text.toString() == name }
    }
}
