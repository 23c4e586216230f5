package com.ralnevan.chujian.ui.activity.message

import android.graphics.Color
import android.view.View
import com.hm.library.expansion.then
import com.hm.library.ui.resource.view.ActionSheetDialog
import com.hm.library.util.ArgumentUtil
import com.ralnevan.chujian.ui.activity.friend.detail.FriendDetailActivity
import com.ralnevan.chujian.ui.activity.mine.FeedbackActivity
import org.jetbrains.anko.startActivity

/**
 * 更多弹窗
 */
fun ChatActivity.showMoreSheet(view: View) {
    // isBlack == 0 gets the add label; any other value gets the remove label.
    val blackTips = (isBlack == 0).then("加入黑名单") ?: "移出黑名单"
    ActionSheetDialog(this).builder()
        .addSheetItem("查看资料", Color.parseColor("#333333")) {
            startActivity<FriendDetailActivity>(ArgumentUtil.ID to chatUid)
        }
        .addSheetItem(blackTips, Color.parseColor("#333333")) {
            // isBlack is read again at tap time, and the opposite value is sent: 1 when it is 0,
            // otherwise 0.
            doBlack((isBlack == 0).then(1) ?: 0)
        }
        .addSheetItem("投诉举报", Color.parseColor("#333333")) {
            startActivity<FeedbackActivity>(ArgumentUtil.ID to chatUid)
        }
        .show()
}
