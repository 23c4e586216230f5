/*
 * Shows the one-to-one conversations and three fixed entries, all read from local storage.
 * needRefresh is set from outside, for example by MainActivity.onRecvMsg and by a tap on a row.
 * The list reloads on the next resume or unhide, and only after the first load. The entry counters
 * and times come from Cacher and MessageDao and are redrawn on every show.
 */
package com.ralnevan.chujian.ui.activity.message

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.hm.library.app.Cacher
import com.hm.library.base.BaseListFragment
import com.hm.library.ui.resource.view.ActionSheetDialog
import com.hm.library.util.ArgumentUtil
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.app.AppCode
import com.ralnevan.chujian.config.ChatType
import com.ralnevan.chujian.config.MessageConfig
import com.ralnevan.chujian.config.OSSConfig
import com.ralnevan.chujian.db.dao.ChatDao
import com.ralnevan.chujian.db.dao.MessageDao
import com.ralnevan.chujian.db.model.ChatLocalData
import com.ralnevan.chujian.expansion.showHead
import com.ralnevan.chujian.ui.activity.video.CallLogActivity
import com.ralnevan.chujian.ui.helper.UIHelper
import com.ralnevan.chujian.util.DateUtil
import org.jetbrains.anko.startActivity

/**
 * 消息 tab of MainActivity: the one-to-one conversations from ChatDao (last message, unread count),
 * and the entries to system messages, the service chat and the call log with their counters.
 */
class MessageFragment : BaseListFragment<ChatLocalData>() {

    /**
     * It lives in the companion, so code without this fragment instance can set it.
     */
    companion object {
        /**
         * Set when a chat or a call changed the conversations; the list reloads when it is shown next.
         */
        var needRefresh = false
    }

    override fun setUIParams() {
        layoutResID = R.layout.fragment_message
        itemResID = R.layout.item_message_chat
        // Paging is off because loadData reads a single batch of at most 200 rows.
        canLoadmore = false
        default_pageIndex = 0
    }

    override fun initUI() {
        // Taps on the three entries arrive in onClick below.
        bindClicker(R.id.layout_system, R.id.layout_service, R.id.layout_call_log)
        super.initUI()
    }

    override fun onResume() {
        super.onResume()
        // onResume covers returning from another activity. onHiddenChanged below covers show and
        // hide through the fragment manager, which do not trigger onResume.
        refreshIfNeeded()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) refreshIfNeeded()
    }

    private fun refreshIfNeeded() {
        // Counters of the entries may change without a chat change, so they are always refreshed.
        if (!hasLoadedOnce) return
        refreshEntries()
        if (needRefresh) {
            // The flag is cleared before the reload; loadData clears it again for loads started
            // elsewhere.
            needRefresh = false
            loadRefresh()
        }
    }

    override fun loadData() {
        needRefresh = false
        refreshEntries()
        // Only the current uid's first 200 one-to-one conversations are read, from offset 0.
        val list = ChatDao.getInstance().findList(ChatType.biunique, App.instance.uid, 0, 200)
        loadCompleted(list)
    }

    /**
     * System messages and service chat show their unread counters; the call log shows a mark while
     * a missed call is newer than the last visit of CallLogActivity.
     */
    private fun refreshEntries() {
        // Before the view exists there is nothing to update.
        val root = rootView ?: return
        val uid = App.instance.uid
        // Cacher returns 0 when no counter is stored. The cast through Number accepts an Int or a
        // Long value.
        setCount(root.findViewById(R.id.tv_system_count), (Cacher.get(AppCode.countSystemMessage, 0) as Number).toInt())
        setCount(root.findViewById(R.id.tv_service_count), (Cacher.get(AppCode.countServiceMessage, 0) as Number).toInt())
        setTime(root.findViewById(R.id.tv_system_time), MessageDao.getInstance().lastSystemMessageTime(uid))
        setTime(root.findViewById(R.id.tv_service_time), MessageDao.getInstance().lastServiceMessageTime(uid))
        // No missed call gives 0, so the mark stays hidden unless a later visit time is also
        // missing.
        val lastMissed = MessageDao.getInstance().lastCallMissedTime(uid) ?: 0L
        val lastVisit = (Cacher.get(AppCode.lastCallMissed, 0L) as Number).toLong()
        // The mark shows only when the newest missed call is later than the stored visit, for
        // example 1700 against 1600. An equal value hides it.
        root.findViewById<View>(R.id.tv_call_missed).visibility = if (lastMissed > lastVisit) View.VISIBLE else View.GONE
    }

    private fun setCount(view: TextView, count: Int) {
        // A count of 120 shows "99+". A count of 0 hides the badge even though its text is set to
        // "0".
        view.text = if (count > 99) "99+" else count.toString()
        view.visibility = if (count > 0) View.VISIBLE else View.GONE
    }

    private fun setTime(view: TextView, ts: Long?) {
        // Message times are in seconds; 0 means none.
        view.text = if (ts == null || ts <= 0L) "" else DateUtil.timeShort(ts * 1000)
    }

    override fun getItemView(holder: BaseViewHolder, position: Int, item: ChatLocalData) {
        val iv_head = holder.getView<ImageView>(R.id.iv_head)
        // The item is tagged on the view so the async head load can check it.
        iv_head.setTag(R.id.tag_view_bind_child, item)
        OSSConfig.headUrl(item.chat_id, item.head, UIHelper.value_head_list) {
            // The image applies only if the recycled view is still bound to this same item,
            // checked by identity.
            if (iv_head.getTag(R.id.tag_view_bind_child) === item) iv_head.showHead(it, UIHelper.roundCorners_7)
        }
        holder.setText(R.id.tv_name, item.nick)
                .setText(R.id.tv_content, item.content)
        setTime(holder.getView(R.id.tv_time), item.time)
        setCount(holder.getView(R.id.tv_count), item.unread)
    }

    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        // A stale position yields null and the tap is ignored.
        val item = dataList.getOrNull(position) ?: return
        // The flag is set so the list reloads, with updated unread counts, when the user comes
        // back.
        needRefresh = true
        // ChatActivity marks the conversation read when it opens.
        context?.startActivity<ChatActivity>(ArgumentUtil.ID to item.chat_id, ArgumentUtil.TITLE to item.nick, ArgumentUtil.URL to item.head)
    }

    override fun onItemLongClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int): Boolean {
        // Returning true consumes the long press even when no sheet is shown.
        val item = dataList.getOrNull(position) ?: return true
        val activity = activity ?: return true
        ActionSheetDialog(activity).builder()
                .setTitle(item.nick ?: "")
                .addSheetItem("删除会话", Color.RED, object : ActionSheetDialog.OnSheetItemClickListener {
                    override fun onClick(which: Int) {
                        // Deletes the conversation and its messages.
                        if (ChatDao.getInstance().delete(item.id)) {
                            // After a successful delete the whole list reloads. After a failure a
                            // warning shows and the list is kept.
                            loadRefresh()
                        } else {
                            showTipsWarning("删除失败")
                        }
                    }
                })
                .show()
        // Consuming the event keeps the long press from also firing a click.
        return true
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.layout_system -> context?.startActivity<SystemMessageListActivity>()
            // The service chat opens with its fixed id only, without a title or head.
            R.id.layout_service -> context?.startActivity<ChatActivity>(ArgumentUtil.ID to MessageConfig.SERVICE_CHAT_ID)
            R.id.layout_call_log -> context?.startActivity<CallLogActivity>()
        }
    }
}
