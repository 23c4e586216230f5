package com.ralnevan.chujian.ui.activity.main

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.hm.library.util.ArgumentUtil
import com.ralnevan.chujian.AppTest
import com.ralnevan.chujian.R
import com.ralnevan.chujian.ui.activity.MainActivity
import com.ralnevan.chujian.ui.activity.friend.FriendActivity
import com.ralnevan.chujian.ui.activity.friend.detail.FriendDetailActivity
import com.ralnevan.chujian.ui.activity.message.ChatActivity
import com.ralnevan.chujian.ui.activity.mine.personal.PersonalDeatilActivity
import com.ralnevan.chujian.ui.activity.video.multi.MultiCallActivity
import com.ralnevan.chujian.ui.view.dialog.MainScreenDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class MainActivityTest : AppTest() {

    private fun textView(v: View, text: String): View? = when {
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).asSequence().mapNotNull { textView(v.getChildAt(it), text) }.firstOrNull()
        else -> null
    }

    private fun rows(main: MainActivity): RecyclerView {
        val list = main.mainFragment.getRecyclerView()!!
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 5000)
        return list
    }

    private fun data(main: MainActivity) = main.mainFragment.getAdapter()!!.data.toList()

    @Test
    fun tabsSwitchByTapAndSetCurrent() {
        val main = login()
        val bar = main.getNavigationBar()!!
        assertEquals(0, bar.getCurrentPosition())
        assertTrue((textView(main.window.decorView, "我的")!!.parent as View).performClick())
        later(1)
        assertEquals(3, bar.getCurrentPosition())
        assertTrue(main.mineFragment.isVisible && !main.mainFragment.isVisible)
        main.setCurrent(1)
        later(1)
        assertEquals(1, bar.getCurrentPosition())
        assertTrue(main.squareFragment.isVisible)
    }

    @Test
    fun nearbyListFilterByIdAndItemActions() {
        login(sex = R.id.iv_woman)
        val her = app.getUid()
        app.logout(true, "")
        while (shadowOf(app).nextStartedActivity != null) Unit
        val main = login()
        waitFor("nearby users") { data(main).any { it.uid == her } }
        assertTrue(data(main).all { it.sex != 1 })

        click(main, R.id.layout_search)
        val dialog = ShadowDialog.getLatestDialog() as MainScreenDialog
        dialog.findViewById<EditText>(R.id.ed_id).setText(her.toString())
        assertTrue(dialog.findViewById<View>(R.id.btn_right).performClick())
        waitFor("the search result") { data(main).map { it.uid } == listOf(her) }

        fun row() = rows(main).findViewHolderForAdapterPosition(main.mainFragment.getAdapter()!!.headerLayoutCount)!!.itemView
        assertTrue(row().findViewById<View>(R.id.iv_head).performClick())
        assertEquals(her, follow(main, FriendDetailActivity::class.java).intent.getIntExtra(ArgumentUtil.ID, 0))
        assertTrue(row().findViewById<View>(R.id.layout_fuction).performClick())
        assertEquals(her, follow(main, ChatActivity::class.java).intent.getIntExtra(ArgumentUtil.ID, 0))
        click(main, R.id.iv_head)
        follow(main, PersonalDeatilActivity::class.java)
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
        assertTrue(shadowOf(main).nextStartedActivity.component!!.className.endsWith("ChatRoomListActivity"))
        click(main, R.id.tv_function_4)
        waitFor("the public room") { shadowOf(main).peekNextStartedActivity() != null }
        assertTrue(shadowOf(main).nextStartedActivity.component!!.className.endsWith("PublicRoomActivity"))
    }
}
