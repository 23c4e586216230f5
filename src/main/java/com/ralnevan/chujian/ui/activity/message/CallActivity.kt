package com.ralnevan.chujian.ui.activity.message

import android.app.Activity
import com.hm.library.http.HMRequest
import com.hm.library.util.ArgumentUtil
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.http.HttpUrl
import com.ralnevan.chujian.http.RecordDataModel
import com.ralnevan.chujian.ui.activity.friend.detail.FriendDetailActivity
import com.ralnevan.chujian.ui.activity.video.VideoCallActivity
import com.ralnevan.chujian.ui.bean.CallInfoData
import com.ralnevan.chujian.ui.helper.MessageHelper
import org.jetbrains.anko.startActivity

/**
 * Opens the call screen, as caller, for a call just placed with call_callout under [ssid]. The
 * callee is the user the profile screen shows. The call record is read back first, so a refused
 * call-out (busy, blocked, low balance) shows the server's hint instead of a ringing screen.
 */
object CallActivity {
    fun startCallActivity(activity: Activity, ssid: String, type: Int) {
        val user = (activity as? FriendDetailActivity)?.getUserInfo() ?: return
        val map = App.instance.createParamsByTokenAndUid()
        map["ssid"] = ssid
        HMRequest.go<RecordDataModel>(HttpUrl.call_getRecordsDetail, map, header = App.instance.createHeader(map), activity = activity) {
            if (it == null || !it.hm_valid) return@go
            val me = App.instance.userInfo ?: return@go
            val call = CallInfoData(ssid, true, type, me.uid, arrayOf(user.userId))
            call.setCallFrom(me.uid, me.nickName, me.headUrl)
            val price = if (type == MessageHelper.call_Mode_Voice) user.audioPrice else user.videoPrice
            call.setCallTo(user.userId, user.nickname, user.headUrl, price)
            activity.startActivity<VideoCallActivity>(ArgumentUtil.OBJ to call)
        }
    }
}
