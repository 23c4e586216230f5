/*
 * Shows a screen titled 交友派对 with a white status bar using dark icons, built from
 * activity_room_examine.
 */
package com.ralnevan.chujian.ui.activity.chatroom.priv

import android.graphics.Color
import com.hm.library.base.BaseActivity
import com.ralnevan.chujian.R

/**
 * 交友派对
 */
class ExamineRoomActivity : BaseActivity() {

    override fun setUIParams() {
        setHideActionBar(false)
        setStatusBarBgColor(Color.WHITE)
        setStatusBarDarkTheme(true)
        setLayoutResID(R.layout.activity_room_examine)
    }

    override fun initUI() {
        // Assigned before super.initUI(), so the base setup runs with the title already set.
        title = "交友派对"
        super.initUI()
    }
}
