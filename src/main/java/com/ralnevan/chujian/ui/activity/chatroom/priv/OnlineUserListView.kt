package com.ralnevan.chujian.ui.activity.chatroom.priv

import android.app.Dialog
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.ralnevan.chujian.http.ChatRoomHostData
import com.ralnevan.chujian.http.UserInfo

/**
 * The voice room's online users: the host first, then one row per member. A tap on a row calls
 * back with (row title, [option_view], user) and closes the list.
 */
class OnlineUserListView(private val activity: VoiceRoomActivity) {

    companion object {
        const val option_view = "查看资料"
        const val option_manager = "管理"
        const val option_cancel = "取消"
    }

    private val dialog = Dialog(activity)
    private val rows = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    private var callback: (String?, String, UserInfo) -> Unit = { _, _, _ -> }

    init {
        dialog.setContentView(ScrollView(activity).apply { addView(rows) })
        dialog.window?.setGravity(Gravity.BOTTOM)
    }

    fun setData(host: ChatRoomHostData, list: JsonArray): OnlineUserListView {
        rows.removeAllViews()
        val users = list.map { Gson().fromJson(it, UserInfo::class.java) }
        addRow("房主：${host.nickName ?: ""}", users.firstOrNull { it._uid == host.hid } ?: UserInfo().apply { userId = host.hid; nickName = host.nickName; headUrl = host.headUrl; sex = host.sex })
        users.filter { it._uid != host.hid }.forEach { addRow(it._nickName, it) }
        return this
    }

    private fun addRow(title: String, user: UserInfo) {
        rows.addView(TextView(activity).apply {
            text = title
            setPadding(40, 30, 40, 30)
            setOnClickListener {
                dialog.dismiss()
                callback(title, option_view, user)
            }
        })
    }

    fun setCallback(callback: (String?, String, UserInfo) -> Unit): OnlineUserListView {
        this.callback = callback
        return this
    }

    fun show() {
        dialog.show()
    }
}
