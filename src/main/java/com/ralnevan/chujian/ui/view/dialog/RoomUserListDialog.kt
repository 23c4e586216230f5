/*
 * Shows a bottom-anchored list of room users in which each row's buttons either open a profile or
 * become a numeric message type handed to a caller-supplied callback, after which the dialog
 * closes. The nested Builder writes straight into the dialog, and the nested adapter draws each
 * row and hides controls by the viewer's uid and myType. Because setList copies hostId into the
 * new adapter when it is built, call setHostId before setList. The callback is a no-op until
 * setCallback is called.
 */
package com.ralnevan.chujian.ui.view.dialog

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemChildClickListener
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.hm.library.expansion.show
import com.hm.library.expansion.then
import com.hm.library.ui.resource.recyclerView.HMLinearLayoutManager
import com.hm.library.util.ArgumentUtil
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.config.MessageType
import com.ralnevan.chujian.config.OSSConfig
import com.ralnevan.chujian.http.UserInfo
import com.ralnevan.chujian.ui.activity.friend.detail.FriendDetailActivity
import com.ralnevan.chujian.ui.activity.mine.personal.PersonalDeatilActivity
import com.ralnevan.chujian.ui.helper.UIHelper

import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.startActivity

class RoomUserListDialog(context: Context, themeResId: Int = R.style.ActionSheetDialogStyle) :
    Dialog(context, themeResId),
    OnItemChildClickListener {

    lateinit var layout: View
    lateinit var builder: Builder
    lateinit var adapter: OnlineUserAdapter
    private var callback: (UserInfo, Int) -> Unit = { _, _ -> }
    /**
     * Stays -1 until Builder.setHostId runs. The adapter reads only the value that is current when
     * setList runs.
     */
    private var hostId = -1

    init {
        init()
    }

    private fun init() {
        val inflater = context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        layout = inflater.inflate(R.layout.v_dialog_room_user_list, null)
        addContentView(
            layout, WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )
        setContentView(layout)
        window?.setGravity(Gravity.BOTTOM)
        builder = Builder(context, this)

        // Tapping the root layout cancels the dialog.
        findViewById<LinearLayout>(R.id.layout_root)
            .onClick { cancel() }
    }

    /**
     * Each call builds a new adapter and replaces the previous one on the RecyclerView, so the
     * click ids and the listener are registered again every time.
     */
    fun setList(list: ArrayList<UserInfo>) {
        adapter = OnlineUserAdapter(list)
        adapter.hostId = hostId
        adapter.addChildClickViewIds(R.id.layout_user, R.id.layout_gag, R.id.layout_kick, R.id.layout_mic)
        adapter.setOnItemChildClickListener(this)
        val commonList = findViewById<RecyclerView>(R.id.common_list)
        commonList.layoutManager = HMLinearLayoutManager(context)
        commonList.adapter = adapter
        adapter.setNewInstance(list)
    }

    override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {

        val userInfo: UserInfo
        // If the position is out of range or the item is not a UserInfo, the tap is ignored.
        try {
            userInfo = adapter.data[position] as UserInfo
        } catch (e: Exception) {
            return
        }

        // -1 means no action is sent. A tap on layout_user leaves it at -1, so the dialog stays
        // open after the profile screen starts.
        var type = -1

        when (view.id) {
            R.id.layout_user ->
                if (userInfo._uid == App.instance.uid) {
                    context.startActivity<PersonalDeatilActivity>()
                } else {
                    context.startActivity<FriendDetailActivity>(ArgumentUtil.ID to userInfo._uid)
                }

            R.id.layout_gag ->
                type = MessageType.TYPE_ROOM_USER_GAG_ON_8
            R.id.layout_kick ->
                type = if (App.instance.myType == 2 && userInfo._uid == hostId)
                    MessageType.TYPE_ROOM_CLOSE_7
                else
                    MessageType.TYPE_ROOM_USER_KICK_5
            R.id.layout_mic -> {
                // If onMic is 0, the mic-up type is sent. Any other value sends mic-down. This
                // matches the mic label in the row.
                type = (userInfo.onMic == 0).then(MessageType.TYPE_ROOM_USER_MIC_UP_1)
                    ?: MessageType.TYPE_ROOM_USER_MIC_DOWN_2
            }
        }

        // The callback and cancel run only for a positive type.
        if (type > 0) {
            callback(userInfo, type)
            cancel()
        }
    }

    class Builder(var context: Context, private val dialog: RoomUserListDialog) {

        fun setHostId(hostId: Int): Builder {
            dialog.hostId = hostId
            return this
        }

        fun setList(list: ArrayList<UserInfo>): Builder {
            dialog.setList(list)
            return this
        }

        fun setCallback(callback: (UserInfo, Int) -> Unit): Builder {
            dialog.callback = callback
            return this
        }

        /**
         * The dialog can be cancelled by the back key or an outside touch. An exception thrown by
         * show is printed and does not propagate.
         */
        fun show() {
            dialog.setCancelable(true)
            dialog.setCanceledOnTouchOutside(true)
            try {
                dialog.show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The adapter starts from a mutable copy of the given list.
     */
    class OnlineUserAdapter(list: List<UserInfo>) : BaseQuickAdapter<UserInfo, BaseViewHolder>(
        R.layout.item_room_user, list.toMutableList()
    ) {
        var hostId = -1

        override fun convert(helper: BaseViewHolder, item: UserInfo) {
            // The function area is hidden on a row that shows the viewer's own uid. It is also
            // hidden when the viewer is not the host and myType is not 2. The mic button is hidden
            // whenever myType is 2.
            helper.setText(R.id.tv_item_nick, item._nickName)
                .setText(R.id.tv_item_uid, "ID：${item._uid}")
                .setImageResource(R.id.iv_sex, (item.sex == 1).then(R.mipmap.icon_man_small) ?:
                R.mipmap.icon_woman_small)
                .setImageResource(R.id.iv_mic, (item.onMic == 0).then(R.mipmap.icon_room_mic_up) ?:
                R.mipmap.icon_room_mic_down)
                .setText(R.id.tv_mic, (item.onMic == 0).then("上麦") ?: "下麦")
                .setText(R.id.tv_gag, (item.banned_time == 0).then("禁言") ?: "解禁")
                .setGone(R.id.iv_item_vip, item.is_vip != 1)
                .setGone(R.id.layout_fuction, (App.instance.uid != hostId && App.instance.myType != 2) || item._uid == App.instance.uid)
                .setGone(R.id.layout_mic, App.instance.myType == 2)

            val ivHead = helper.getView<ImageView>(R.id.iv_item_head)
            ivHead.show(null, UIHelper.defaultHead(item.sex))
            // The tag records which item this recycled view holds. The head image that loads later
            // is applied only if the view still belongs to the same item, so a late result cannot
            // overwrite a row that has been reused.
            ivHead.setTag(R.id.tag_view_bind_child, item)
            OSSConfig.headUrl(item._uid, item.headUrl, UIHelper.value_head_list) {
                if (ivHead.getTag(R.id.tag_view_bind_child) === item) ivHead.show(it, UIHelper.defaultHead(item.sex), UIHelper.value_dp_5.toFloat())
            }

            // Uses the same condition as the kick branch in onItemChildClick, so the label matches
            // the action that gets sent.
            if (App.instance.myType == 2 && item._uid == hostId) {
                helper.setText(R.id.tv_kick, "解散")
            } else {
                helper.setText(R.id.tv_kick, "踢出")
            }
        }
    }
}
