/*
 * Shows the current user's system messages from the local message database in one list without
 * paging, and lets the user clear them all. setUIParams configures the list and stores the
 * activity in instance. initUI builds the title bar, dismisses the system notification and zeroes
 * the unread count, then hands over to the base class. loadData reads the messages and getItemView
 * binds each one to a row.
 */
package com.ralnevan.chujian.ui.activity.message

import android.graphics.Color
import android.text.TextUtils
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.hm.library.app.Cacher
import com.hm.library.base.BaseListActivity
import com.hm.library.expansion.then
import com.hm.library.ui.resource.view.ActionSheetDialog
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.app.AppCode
import com.ralnevan.chujian.config.MessageType
import com.ralnevan.chujian.controller.MessageController
import com.ralnevan.chujian.db.dao.MessageDao
import com.ralnevan.chujian.db.model.MessageLocalData
import com.ralnevan.chujian.ui.helper.UIHelper
import com.ralnevan.chujian.util.DateUtil
import kotlin.concurrent.thread

class SystemMessageListActivity: BaseListActivity<MessageLocalData>() {
    companion object {
        /**
         * Set to the live screen in setUIParams and reset to null in finish(); a newer instance
         * overwrites an older one.
         */
        var instance: SystemMessageListActivity? = null
    }

    override fun setUIParams() {
        isCanLoadmore = false
        isHideActionBar = false
        setStatusBarBgColor(Color.WHITE)
        setItemResID(R.layout.item_system_message)
        list_backgroundColor = Color.parseColor("#fff5f5f5")
        list_emptyViewResId = R.layout.layout_empty_system_message
        default_pageIndex = 0
        instance = this@SystemMessageListActivity
    }

    override fun initUI() {
        setTitle("系统消息", true)
        setTitleRightLabel("  清空  ", Color.parseColor("#74befd")) {
            try {
                ActionSheetDialog(this@SystemMessageListActivity).builder()
                    .setTitle("即将清空所有系统消息")
                    .addSheetItem("确定", Color.RED) {
                        // Only the delete runs off the main thread; the tip, the emptying of the
                        // adapter and the closing of the screen go back to the UI thread because
                        // they touch views.
                        thread {
                            MessageDao.getInstance().cleanByType(App.instance.uid, MessageType.TYPE_SYSTEM_102)
                            runOnUIThread {
                                showTipsSuccess("消息已清空")
                                adapter?.setNewInstance(null)
                                finish(500L)
                            }
                        }
                    }.show()
            } catch (e: Exception) {
            }
        }
        // Opening the screen counts as reading the messages, so the system notification is
        // dismissed and the cached system-message count is set to 0.
        MessageController.cleanNotificationById("sys")
        Cacher.set(AppCode.countSystemMessage, 0)
        super.initUI()
    }

    override fun initAdapter() {
        super.initAdapter()
        // The padding is posted, so it is applied on a later pass of the main loop, after the base
        // adapter setup has returned.
        recyclerView?.post {
            recyclerView?.setPadding(
                resources.getDimension(R.dimen.dp_15).toInt(),
                resources.getDimension(R.dimen.dp_12).toInt(),
                resources.getDimension(R.dimen.dp_15).toInt(),
                resources.getDimension(R.dimen.dp_12).toInt()
            )
        }
    }

    override fun loadData() {
        // Load-more is off and paging starts at 0, so this reads at most the first 100 system
        // messages.
        val list = MessageDao.getInstance().getMessageListByType(App.instance.uid, MessageType.TYPE_SYSTEM_102, current_page, 100)
        loadCompleted(list)
        // Only the first page decides the Clear label, which gets whether there is nothing to
        // clear.
        if (current_page == 0) {
            hiddenTitleRightLabel(list.isEmpty())
        }
    }

    override fun getItemView(holder: BaseViewHolder, position: Int, item: MessageLocalData) {
        val text = UIHelper.parse2HtmlSpanned(item._data())
        // Falls back to the plain content when the HTML rendering is empty
        val content = TextUtils.isEmpty(text).then(item._data()?.content) ?: text
        // ts holds seconds and is scaled to milliseconds for the formatter, so 90 becomes 90000.
        holder.setText(R.id.tv_content, content)
            .setText(R.id.tv_time, DateUtil.timeFull(item.ts * 1000))
    }

    override fun finish() {
        super.finish()
        instance = null
    }
}
