package com.ralnevan.chujian.controller

import com.hm.library.base.BaseActivity
import com.hm.library.http.HMRequest
import com.hm.library.ui.resource.tiptoast.TipsToast
import com.hm.library.util.GsonUtil
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.config.MessageType
import com.ralnevan.chujian.db.model.MessageLocalData
import com.ralnevan.chujian.http.BaseModel
import com.ralnevan.chujian.http.ChatRoomData
import com.ralnevan.chujian.http.ChatRoomModel
import com.ralnevan.chujian.http.HttpUrl

/**
 * 语音房管理: 上麦/下麦/开关麦/踢人/禁言 (chatroom_roomManage) 与申请、邀请上麦 (chatroom_upMic)
 */
object RoomController {

    /**
     * Sends a room-manager message (107, its data.type says what to do) to the room. A seat
     * request (108) goes to the host through chatroom_upMic instead.
     */
    fun doRoomManage(hostId: Int, isVip: Boolean, info: MessageLocalData?, callback: (Boolean) -> Unit = {}) {
        if (info == null) return callback(false)
        if (info.type == MessageType.TYPE_REQ_MIC_108) {
            val d = info._data()
            return doUpMic(null, info._roomId(), d?.uid ?: App.instance.uid, d?.sex, d?.nick, d?.head, isVip, hostId) { success, _ -> callback(success) }
        }
        val map = App.instance.createParamsByTokenAndUid()
        map["roomId"] = info._roomId()
        map["hostId"] = hostId
        map["isVip"] = if (isVip) 1 else 0
        map["info"] = GsonUtil.instance.toJson(info)
        HMRequest.go<BaseModel>(HttpUrl.chatroom_roomManage, map, header = App.instance.createHeader(map), needCallBack = true) {
            if (it?.hm_valid != true) TipsToast.showTipsWarning(it?.hint)
            callback(it?.hm_valid == true)
        }
    }

    /**
     * Asks the host for a seat (toUid = host), or invites toUid to a seat (host/admin).
     */
    fun doUpMic(activity: BaseActivity?, roomId: Int, upUid: Int?, sex: Int?, nick: String?, head: String?, isVip: Boolean, toUid: Int, callback: (Boolean, ChatRoomData?) -> Unit) {
        val map = App.instance.createParamsByTokenAndUid()
        map["roomId"] = roomId
        map["userId"] = toUid
        map["upUid"] = upUid ?: App.instance.uid
        map["sex"] = sex ?: 2
        map["nick"] = nick ?: ""
        map["head"] = head ?: ""
        map["isVip"] = if (isVip) 1 else 0
        HMRequest.go<ChatRoomModel>(HttpUrl.chatroom_upMic, map, header = App.instance.createHeader(map), activity = activity, needCallBack = true) {
            val success = it?.hm_valid == true
            if (success) TipsToast.showTipsSuccess(it?.hint) else TipsToast.showTipsWarning(it?.hint)
            callback(success, it?.data)
        }
    }
}
