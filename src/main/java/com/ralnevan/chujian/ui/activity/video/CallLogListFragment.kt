/*
 * Lists call messages from MessageDao for one tab. Type 0 loads every call-group message, and any
 * other type loads only missed calls, 100 per page with load-more turned off. Rows without a chat
 * nickname are dropped. Each remaining row shows the other party's head, name, time and a missed
 * or ended icon. Once the first load has finished, every onResume reloads the list. Tapping a row
 * opens the other party's detail screen, or the user's own profile when the row's chat uid is the
 * current user.
 */
package com.ralnevan.chujian.ui.activity.video

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.hm.library.base.BaseListFragment
import com.hm.library.expansion.show
import com.hm.library.expansion.then
import com.hm.library.util.ArgumentUtil
import com.hm.library.util.TextUtil
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.config.MessageGroup
import com.ralnevan.chujian.config.MessageType
import com.ralnevan.chujian.config.OSSConfig
import com.ralnevan.chujian.db.dao.MessageDao
import com.ralnevan.chujian.db.model.ContentLocalData
import com.ralnevan.chujian.db.model.MessageLocalData
import com.ralnevan.chujian.ui.activity.friend.detail.FriendDetailActivity
import com.ralnevan.chujian.ui.activity.mine.personal.PersonalDeatilActivity
import com.ralnevan.chujian.ui.helper.MessageHelper
import com.ralnevan.chujian.ui.helper.UIHelper
import com.ralnevan.chujian.util.DateUtil
import org.jetbrains.anko.startActivity

/**
 * @描述 "通话记录"列表
 */
class CallLogListFragment : BaseListFragment<MessageLocalData>() {
    var type: Int = 0
    var hasLoadData = false

    /**
     * chatUid, data and isMissed are rewritten by every getItemView call and hold only the row
     * currently being bound.
     */
    private var chatUid = 0
    private var data: ContentLocalData? = null
    private var isMissed: Boolean = false

    companion object {
        fun newInstance(type: Int = 0): CallLogListFragment {
            val fragment = CallLogListFragment()
            val bundle = Bundle()
            bundle.putInt(ArgumentUtil.TYPE, type)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onResume() {
        super.onResume()

        if (hasLoadData) {
            loadRefresh()
        }
    }

    override fun checkParams(): Boolean {
        // When there are no arguments, the type falls back to 0, the all-calls list.
        type = arguments?.getInt(ArgumentUtil.TYPE) ?: 0
        return true
    }

    override fun setUIParams() {
        // 关闭加载更多
        canLoadmore = false
        // 设置每条Item的布局ID
        itemResID = R.layout.item_call_log
        // 设置列表背景色
        list_backgroundColor = Color.parseColor("#fff5f5f5")
        // 设置列表空状态布局ID
        list_emptyViewResId = R.layout.layout_empty_call_log

        default_pageIndex = 0
    }

    override fun initAdapter() {
        super.initAdapter()

        // 设置列表项的点击事件监听器
        this.adapter?.onItemClickListener = this
    }

    override fun loadData() {
        var list = if (type == 0) {
            MessageDao.getInstance().getMessageListByTypes(App.getInstance().uid, MessageGroup.call, current_page, 100)
        } else {
            MessageDao.getInstance().getMissedCallList(App.getInstance().uid, current_page, 100)
        }

        try {
            // If the filter throws, the catch keeps the unfiltered list, so loading still
            // completes.
            list = list.filter {
                !TextUtil.isEmpty(it._data()?.chat_nick)
            }
        } catch (e: Exception) {

        }

        // This is set before loadCompleted, so later onResume calls reload the list.
        hasLoadData = true

        loadCompleted(list)
    }

    override fun getItemView(holder: BaseViewHolder, position: Int, item: MessageLocalData) {
        // Rows whose message has no content data are left unbound.
        data = item._data() ?: return

        // This is the other party: the recipient when the current user sent the message, otherwise
        // the sender.
        chatUid = (item._fromUid() == App.getInstance().uid).then(item._toUid()) ?: item._fromUid()
        // Only a call-end message whose why value is below 5 counts as missed. For example, why 3
        // gives the missed icon and the tip, while why 5 gives the ended icon with the tip hidden.
        isMissed = item.type == MessageType.TYPE_CALL_END_303 && data!!.why != null && data!!.why < 5

        val iv_icon = holder.getView<ImageView>(R.id.iv_icon)
        // The item is stored as a tag, so the asynchronous head-URL callback draws only if this
        // recycled view still shows the same item, checked by identity.
        iv_icon.setTag(R.id.tag_view_bind_child, item)
        OSSConfig.headUrl(chatUid, data?.chat_head, UIHelper.value_head_list) {
            if (iv_icon.getTag(R.id.tag_view_bind_child) === item) iv_icon.show(it, R.mipmap.img_default_head)
        }

        // Row colours alternate by position: even rows such as 0 and 2 get #e7f2f6, and odd rows
        // get #f6f3e7.
        holder
                .setText(R.id.tv_name, data?.chat_nick)
                .setText(R.id.tv_create_time, DateUtil.timeShort(item.id, MessageHelper.formatter))
                .setImageResource(R.id.iv_status, isMissed.then(R.mipmap.img_call_missed) ?: R.mipmap.img_call_end)
                .setGone(R.id.tv_tips, !isMissed)
                .setBackgroundColor(R.id.layout_content, Color.parseColor((position % 2 == 0).then("#e7f2f6") ?: "#f6f3e7"))
        if (isMissed) {
            // A missed call placed by the current user reads 被叫未接, and one received by the current
            // user reads 未接来电.
            holder.setText(R.id.tv_tips, (item._fromUid() == App.getInstance().uid).then("被叫未接") ?: "未接来电")
        }
    }

    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        // A position outside dataList ends the click without any action.
        val item = try {
            dataList[position]
        } catch (e: Exception) {
            return
        }

        try {
            val uid = (item._fromUid() == App.getInstance().uid).then(item._toUid()) ?: item._fromUid()
            when {
                context == null -> {
                }
                item._chatUid() == App.getInstance().uid -> {
                    context!!.startActivity<PersonalDeatilActivity>()
                }
                else -> {
                    context!!.startActivity<FriendDetailActivity>(ArgumentUtil.ID to uid)
                }
            }
        } catch (e: Exception) {

        }
    }
}
