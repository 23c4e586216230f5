/*
 * Runs one voice or video call screen from ringing to hang-up, driven by a CallInfoData passed in
 * the launch intent. loadData sends the caller's start signal or the callee's ringing signal, then
 * starts a one-second timer that counts down an unanswered call, while onReceiveMessage and
 * checkStatus move call.current_status forward as answer or end signals arrive. Once connected,
 * onConnectSuccess shows the chat layout and restarts the timer as a per-second talk clock, which
 * checkBalance uses to deduct each minute's price from a local balance. Every exit path goes
 * through doCancelOrEnd, which saves the why code locally, sends it to the peer and posts it to
 * the server; the isEnding flag keeps that from running twice. The companion instance field lets
 * other code reach the live screen; it is set in onCreate and onResume and cleared on stop, finish
 * and destroy.
 */
package com.ralnevan.chujian.ui.activity.video

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.hm.agora.video.VideoCallController
import com.hm.agora.video.sdk.rtcwithfu.RtcEngineEventHandler
import com.hm.library.app.HMApp
import com.hm.library.base.BaseActivity
import com.hm.library.http.HMRequest
import com.hm.library.ui.resource.recyclerView.HMLinearLayoutManager
import com.hm.library.ui.resource.view.ActionSheetDialog
import com.hm.library.ui.resource.view.BaseDialog
import com.hm.library.util.ArgumentUtil
import com.hm.library.util.GsonUtil
import com.hm.library.util.TextUtil
import com.orhanobut.logger.Logger
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.app.AppPath
import com.ralnevan.chujian.config.MessageType
import com.ralnevan.chujian.controller.KmsgController
import com.ralnevan.chujian.controller.MessageController
import com.ralnevan.chujian.controller.ResourceController
import com.ralnevan.chujian.controller.VoiceController
import com.ralnevan.chujian.db.model.MessageLocalData
import com.ralnevan.chujian.expansion.showHeadByOss
import com.ralnevan.chujian.http.BaseModel
import com.ralnevan.chujian.http.HttpUrl
import com.ralnevan.chujian.http.RecordDataModel
import com.ralnevan.chujian.http.SnapTimeData
import com.ralnevan.chujian.http.SnapTimeModel
import com.ralnevan.chujian.http.UserInfo
import com.ralnevan.chujian.http.UserInfoModel
import com.ralnevan.chujian.ui.activity.MainActivity
import com.ralnevan.chujian.ui.activity.message.MessageFragment
import com.ralnevan.chujian.ui.activity.message.adapter.ChatProviderMultiAdapter
import com.ralnevan.chujian.ui.activity.mine.CreditActivity
import com.ralnevan.chujian.ui.activity.mine.FeedbackActivity
import com.ralnevan.chujian.ui.bean.CallInfoData
import com.ralnevan.chujian.ui.helper.MessageHelper
import com.ralnevan.chujian.ui.helper.UIHelper
import com.ralnevan.chujian.ui.view.dialog.ExpressionDialog
import com.ralnevan.chujian.ui.view.dialog.GiftDialog
import com.ralnevan.chujian.util.CompressUtil

import java.io.File
import java.io.FileOutputStream

import kotlinx.android.synthetic.main.activity_video_call.*

import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.sdk27.coroutines.onTouch
import org.jetbrains.anko.startActivity

/**
 * Also receives channel events through RtcEngineEventHandler; onUserOffline, onUserJoined and the
 * audio and video state hooks near the end react to them.
 */
class VideoCallActivity : BaseActivity(), RtcEngineEventHandler {

    /**
     * Assigned in checkParams; reading it before then throws, which is why checkStatus wraps its
     * first access in try.
     */
    lateinit var call: CallInfoData
    var count_warning = 0
    /**
     * True only when the user turned the microphone off. onResume checks it so that it re-enables
     * only audio the user did not mute.
     */
    private var isInitiativeCloseVoice = false
    private var isInitiativeCloseVideo = false
    /**
     * When true, the next minute check in checkBalance ends the call whatever the balance.
     */
    var forceHandUp = false
    /**
     * Set once an end has started or been received; doCancelOrEnd, onUserOffline and onDestroy all
     * test it so the end is sent only once.
     */
    var isEnding = false
    var isConnected = false
    /**
     * Both are 0 or 1 and change only inside the server reply callbacks of doBlack and doFollow.
     */
    var isBlack = 0
    var isFollow = 0
    var snapTimeList: List<SnapTimeData>? = null
    private var showCreditdialog: BaseDialog.Builder? = null
    private var snapBitmap: Bitmap? = null
    private var isEnableVoice = true
    private var isEnableVideo = true
    /**
     * The countdown starts at 50 and loses one per tick, so an unanswered call ends after about 50
     * seconds. During the first 6 ticks the caller's cancel button stays disabled.
     */
    private val callTimeoutTotal = 50
    private val callTimeoutValue = 6
    private var callTimeout = callTimeoutTotal   //连接超时
    /**
     * Local copy of the wallet. It is loaded only for the caller, then reduced by one call_price
     * on connect and again at each minute check.
     */
    var balance: Int = 0
    var userInfo: UserInfo? = null

    // 消息列表无操作后淡出
    private val hiddenListRunnable = Runnable {
        // The list view may already be gone when this delayed task runs, so failures are
        // swallowed.
        try {
            list.animate().alpha(0f).setDuration(1000L).start()
        } catch (e: Exception) {
        }
    }

    companion object {
        /**
         * Set in onCreate and onResume and cleared in onStop, finish and onDestroy, so it is
         * non-null only while this screen is visible.
         */
        var instance: VideoCallActivity? = null
        @JvmName("getActivity") fun getInstance(): VideoCallActivity? = instance
        /**
         * Cleared on connect and on every teardown path; nothing in this class reads it.
         */
        var last_call_message: Any? = null
        var hasAuth = false
    }

    lateinit var adapter: ChatProviderMultiAdapter
    var hasEnd: Boolean = false
    val chatUid: Int
        get() {
            // The peer is whichever side of the call is not the signed-in user. chatName and
            // chatHead follow the same rule.
            return if (call.from_uid == App.instance.uid) {
                call.to_uid
            } else {
                call.from_uid
            }
        }
    val chatName: String?
        get() {
            return if (call.from_uid == App.instance.uid) {
                call.to_name
            } else {
                call.from_name
            }
        }
    val chatHead: String?
        get() {
            return if (call.from_uid == App.instance.uid) {
                call.to_head
            } else {
                call.from_head
            }
        }
    val isVideoMode: Boolean
        get() {
            // Both single and multi video types count as video; every other type is handled as
            // voice-only.
            return call.type == MessageHelper.call_Mode_Video || call.type == MessageHelper.call_Mode_Video_Multi
        }

    override fun setUIParams() {
        setLayoutResID(R.layout.activity_video_call)
        setFitSystemWindows(false)
        setSwipeBack(false)
    }

    override fun checkParams(): Boolean {
        // A missing CallInfoData extra closes the screen and returns false.
        val obj = intent.getSerializableExtra(ArgumentUtil.OBJ) as CallInfoData?
        if (obj == null) {
            showTipsWarning("通话信息不正确")
            finish()
            return false
        }
        call = obj
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps the call window out of screenshots and non-secure displays; both flags
        // are cleared again in finish.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        instance = this
        // Reset so that the controller sets up video and audio again for this call.
        VideoCallController.isInitVideo = false
        VideoCallController.isInitAudio = false
    }

    override fun onResume() {
        super.onResume()
        instance = this
        // Only after connecting: audio or video that the controller reports as off, and that the
        // user did not switch off, is turned back on with isInitiative false.
        if (isConnected) {
            if (isVideoMode) {
                if (!VideoCallController.isEnableVideo && !isInitiativeCloseVideo) {
                    enableVideo(true, false)
                }
            }
            if (!VideoCallController.isEnableAudio && !isInitiativeCloseVoice) {
                enableVoice(true, false)
            }
        }
        checkStatus()
    }

    private fun checkStatus() {
        // Returns quietly when call is not yet initialised.
        val ssid = try {
            call.ssid
        } catch (e: Exception) {
            return
        }
        val map = App.instance.createParamsByTokenAndUid()
        map["ssid"] = ssid
        HMRequest.go<RecordDataModel>(HttpUrl.call_getRecordsDetail, map, activity = this, needCallBack = true) {
            // The record gives a status: 2 (answered) is read as the answer message, 3 (ended) closes.
            val status = it?.data?.status ?: 0
            if (status == 2) onReceiveMessage(MessageLocalData().apply { type = MessageType.TYPE_CALL_ANSWER_302 })
            else if (status == 3) { isEnding = true; finish() }
        }
    }

    override fun loadData() {
        // Resolves a fresh call by signalling the peer, loads the peer's profile, starts the ring
        // countdown while unanswered, then builds the UI.
        showLoadProgerss(false)
        Logger.e("call.current_status :" + call.current_status + "\ncall.callee:" + GsonUtil.toJson(call.callee))
        if (call.isCaller) {
            // The callback falls back to the current balance when the wallet reply has no data.
            App.instance.refreshMyWallet {
                balance = it?.agaric ?: balance
            }
        }
        // A status below ringing means no signal has gone out yet, so this side must send its
        // first one. Statuses are compared in order: start, ringing, answer, end.
        if (call.current_status < MessageType.TYPE_CALL_RINGING_301) {
            var hasResult = true
            if (call.isCaller) {
                // Cancel stays grey until the countdown re-enables it after its first 6 ticks.
                iv_cancel.isEnabled = false
                iv_cancel.setImageResource(R.mipmap.icon_call_cancel_grey)
                val msgInfo = MessageHelper.createCallStartInfo(call)
                // A clone is sent while the original msgInfo is saved with the call, so the send
                // cannot alter the saved copy.
                if (msgInfo != null && KmsgController.sendCallMessage(MessageLocalData.clone(msgInfo, false), true)) {
                    call.current_status = MessageType.TYPE_CALL_START_300
                    MessageHelper.saveCall(msgInfo, call)
                    ResourceController.playRingWaiting()
                } else {
                    hasResult = false
                }
            } else {
                try {
                    // -1 means the intent carried no invite time, which skips the staleness check.
                    val time = intent.getLongExtra(ArgumentUtil.TYPE, -1)
                    if (call.current_status == 0 && time != -1L) {
                        // An invite stamped 60000 ms ago exceeds 50 * 1000 ms, so the screen
                        // closes without ringing.
                        if (System.currentTimeMillis() - time > callTimeout * 1000) {
                            finish()
                            return
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    finish()
                    return
                }
                ResourceController.playRingIncoming()
                layout_cancel.visibility = View.VISIBLE
                val msgInfo = MessageHelper.createCallRingInfo(call)
                // After the ringing signal is sent, call_ring gives the server the caller's id,
                // head, nickname, call type and callee list.
                if (msgInfo != null && KmsgController.sendCallMessage(MessageLocalData.clone(msgInfo, false), true)) {
                    call.current_status = MessageType.TYPE_CALL_RINGING_301
                    MessageHelper.saveCall(msgInfo, call)
                    val map = App.instance.createParamsByTokenAndUid()
                    map["to"] = call.from_uid
                    map["ssid"] = call.ssid
                    map["head"] = call.from_head ?: ""
                    map["nick"] = call.from_name ?: ""
                    map["type"] = call.type
                    map["callee"] = GsonUtil.toJson(call.callee)
                    HMRequest.go<BaseModel>(HttpUrl.call_ring, map) {
                    }
                } else {
                    hasResult = false
                }
            }
            // Either side failing to build or send its first signal ends the call with why 5.
            if (!hasResult) {
                showTipsWarning("网络不佳，请重试")
                doCancelOrEnd(5, "${userType()}-kmsg主叫300或被叫301发送失败")
                return
            }
        }

        val map = App.instance.createParamsByTokenAndUid()
        map["userId"] = chatUid
        // userInfo stays null until this reply arrives; doFollow does nothing until then.
        HMRequest.go<UserInfoModel>(HttpUrl.user_getUserInfo, map, activity = this, needCallBack = true) {
            userInfo = it?.data
        }

        // The countdown runs only while the call is unanswered; onConnectSuccess replaces it with
        // the talk clock.
        if (call.current_status <= MessageType.TYPE_CALL_RINGING_301) {
            startTimer({
                Logger.e("calling :" + callTimeout)
                // Decrements before any check, so the first tick already sees 49.
                callTimeout--

                if (call.isCaller) {//主叫倒计时50s
                    if (call.current_status < MessageType.TYPE_CALL_ANSWER_302) {//未接听
                        Logger.e("current_status:" + call.current_status)
                        // With 50 and 6 the label counts 5, 4, 3, 2, 1 for callTimeout 49 down to
                        // 45; at 44 the condition fails and the button is re-enabled.
                        if (callTimeout > callTimeoutTotal - callTimeoutValue) {
                            if (isVideoMode) {
                                iv_cancel.isEnabled = false
                                iv_cancel.setImageResource(R.mipmap.icon_call_cancel_grey)
                                tv_cancel.text = "取消(${callTimeoutValue + callTimeout - callTimeoutTotal})"
                            } else {
                                iv_cancel_voice.isEnabled = false
                                iv_cancel_voice.setImageResource(R.mipmap.icon_call_cancel_grey)
                                tv_cancel_voice.text = "取消(${callTimeoutValue + callTimeout - callTimeoutTotal})"
                            }
                        } else if (!iv_cancel.isEnabled) {
                            if (isVideoMode) {
                                iv_cancel.isEnabled = true
                                iv_cancel.setImageResource(R.mipmap.icon_call_cancel)
                                tv_cancel.text = "取消"
                            } else {
                                iv_cancel_voice.isEnabled = true
                                iv_cancel_voice.setImageResource(R.mipmap.icon_call_cancel_white)
                                tv_cancel_voice.text = "取消"
                            }
                        }
                        // The hint appears once, about 40 seconds into the countdown.
                        if (callTimeout == 10) {
                            showTips("对方手机可能不在身边，建议稍后再次尝试")
                        }
                    }
                } else {
                    // The callee's phone vibrates on every third tick while ringing.
                    if (callTimeout % 3 == 0) {
                        MessageController.vibrate()
                    }
                }
                // Reaching zero ends the call as a timeout, why 3.
                if (callTimeout <= 0) {
                    stopTimer()
                    showTips(MessageHelper.whyHint(3))
                    doCancelOrEnd(3)
                } else if (callTimeout % 10 == 0) {
                    checkStatus()
                }
            }, 0, 1000L)
        }
        cancelLoadProgerss()

        // Runs after the first signal is sent, so refreshUI sees the updated current_status.
        refreshUI()
        loadGift()
    }

    override fun refreshUI() {
        Logger.e("refreshUI")
        initCallingLayout()
        initVideoController()
        // A call that arrives already answered goes straight to the connected layout.
        if (call.current_status == MessageType.TYPE_CALL_ANSWER_302) {
            onConnectSuccess()
        }
        // The caller joins the channel at once, before the callee answers; the callee joins only
        // after tapping accept.
        if (call.isCaller) connectCall()
        // The raw numbers are resource ids handled by the matching branches in onClick.
        bindClicker(2131165595, R.id.iv_cancel, R.id.iv_cancel_voice, R.id.iv_camera, R.id.iv_accept, R.id.iv_accept_voice
            , R.id.layout_chat_user, 2131165748, R.id.layout_camera_switch, 2131165638, 2131165745, 2131165746,
            R.id.layout_hangup, R.id.layout_credit, R.id.layout_gift, R.id.btn_send, R.id.iv_expression, 2131166086)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_cancel,
            R.id.iv_cancel_voice -> {
                // Cancelling is reported as 1 by the caller and 2 by the callee; hanging up in a
                // call uses 6 and 7.
                val type = if (call.isCaller) 1 else 2
                doCancelOrEnd(type)
            }
            2131165595 -> enableVoice(!isEnableVoice)
            R.id.iv_camera -> enableVideo(!isEnableVideo)
            R.id.iv_accept,
            R.id.iv_accept_voice -> {
                // Accept first asks the server to start the call; only on success does the callee
                // send the answer and join the channel.
                doConnectCall { success, reason ->
                    if (success) {
                        connectCall()
                    } else {
                        showTipsWarning(reason)
                        doCancelOrEnd(5, reason)
                    }
                }
            }
            R.id.layout_chat_user,
            2131165748 -> doFollow()
            R.id.layout_camera_switch -> switchCamera()
            2131165638 -> enableVideo(!isEnableVideo)
            2131165745,
            2131165746 -> enableVoice(!isEnableVoice)
            R.id.layout_hangup -> doCancelOrEnd(if (call.isCaller) 6 else 7)
            R.id.layout_credit -> startActivity<CreditActivity>()
            R.id.layout_gift -> doGift()
            R.id.btn_send -> doSendText(ed_input.text.toString())
            R.id.iv_expression -> doExpression()
            2131166086 -> doMenu()
        }
    }

    private fun doMenu() {
        val itemName = if (isBlack == 0) "加入黑名单" else "移出黑名单"
        ActionSheetDialog(this@VideoCallActivity).builder()
            .addSheetItem(itemName, Color.parseColor("#333333"), ActionSheetDialog.OnSheetItemClickListener {
                // The item toggles the blacklist state. isBlack changes only after the server
                // replies, so the label follows the confirmed state.
                doBlack(if (isBlack == 0) 1 else 0)
            })
            .addSheetItem("投诉举报", Color.parseColor("#333333"), ActionSheetDialog.OnSheetItemClickListener {
                startActivity<FeedbackActivity>(
                    ArgumentUtil.ID to chatUid
                )
            })
            .show()
    }

    private fun doFollow() {
        if (userInfo != null) {
            // Already following or no profile loaded yet means no request is sent.
            if (isFollow == 1) return
            val map = App.instance.createParamsByTokenAndUid()
            map["followId"] = chatUid
            map["status"] = 1
            HMRequest.go<BaseModel>(HttpUrl.friends_concernUser, map, activity = this, needCallBack = true) {
                isFollow = 1
            }
        }
    }

    private fun doBlack(type: Int) {
        val map = App.instance.createParamsByTokenAndUid()
        map["blackUser"] = chatUid
        map["type"] = type
        HMRequest.go<BaseModel>(HttpUrl.user_blackUser, map, activity = this, needCallBack = true) {
            isBlack = type
        }
    }

    private fun doExpression() {
        val dialog = ExpressionDialog(this).getBuilder()
        dialog.setCallback {
            doSendExpression(it)
        }
        dialog.show()
    }

    private fun doGift() {
        val dialog = GiftDialog(this).getBuilder()
            .setToUserId(chatUid)
            .setToUserName(chatName)
            .setToUserHead(chatHead)

        if (call.isCaller) {
            // checkBalance returns -1 once a hang-up is pending, so that case shows the same
            // low-balance warning. The result also caps the gift dialog.
            val max = checkBalance()
            if (max <= 0) {
                showTipsWarning("当前可用余额不足")
                return
            }
            dialog.setBalance(balance)
            dialog.setMax(max)
        }
        dialog.setCallback {
            it?.let {
                doSendGift(it.id, it.name, it.price)
            }
        }
        dialog.show()
    }

    private fun loadGift() {
        val map = App.instance.createParamsByTokenAndUid()
        HMRequest.go<BaseModel>(HttpUrl.messages_getGifts, map, activity = this, needCallBack = true) {
        }
    }

    fun onReceiveMessage(msg: MessageLocalData) {
        Logger.e("VideoCallActivity onReceiveMessage:\n" + msg.id + "\n" + msg.type)

        // Signals whose type is not above the current status are duplicates or arrive out of order
        // and are dropped; with status at answer, a late ringing signal is ignored.
        if (call.current_status >= msg.type!!) {
            Logger.e("call.current_status >= msg.type  , return")
            return
        }
        call.current_status = msg.type!!
        when (msg.type) {
            MessageType.TYPE_CALL_RINGING_301 -> {
                if (call.isCaller) {
                    tv_wait_status.text = "对方已振铃"
                }
            }
            MessageType.TYPE_CALL_ANSWER_302 -> {
                isConnected = true
                stopTimer()
                onConnectSuccess()
                val myUid = App.instance.uid
                // Only the caller starts the call on the server here; the callee already did so
                // when it tapped accept.
                if (myUid != call.from_uid) return
                doConnectCall { success, reason ->
                    if (!success) {
                        showTipsWarning(reason)
                        doCancelOrEnd(if (isConnected) 8 else 5, reason)
                    }
                }
            }
            MessageType.TYPE_CALL_END_303 -> {
                // hasEnd keeps onUserOffline from sending a second end after the peer's end
                // signal.
                hasEnd = true

                isEnding = true
                try {
                    layout_bottom_fuction.visibility = View.GONE
                    layout_bottom_fuction_voice.visibility = View.GONE
                    stopTimer()
                    // Detaches the controller from this screen before the end is saved and the
                    // screen closes.
                    VideoCallController.setContext(this@VideoCallActivity, null)
                    // showEndTips is false when the callee is being cut off for low balance, which
                    // suppresses the peer's hint.
                    if (showEndTips) {
                        showTips(msg._data()?.hint)
                    }
                } catch (e: Exception) {
                }

                try {
                    MessageHelper.saveCall(msg, call)
                    finish()
                } catch (e: Exception) {
                }

            }
        }
    }

    private fun initCallingLayout() {
        Logger.e("initCallingLayout:" + isVideoMode)
        if (isVideoMode) {
            layout_bottom_fuction.visibility = View.VISIBLE
            layout_bottom_fuction_voice.visibility = View.GONE
            iv_bg_vioce.visibility = View.GONE
        } else {
            layout_bottom_fuction.visibility = View.GONE
            layout_bottom_fuction_voice.visibility = View.VISIBLE
            iv_bg_vioce.visibility = View.VISIBLE
            layout_wait_caller_voice.visibility = View.VISIBLE
            // In voice mode both sides show the peer's head and name; the video branches below
            // show the caller or callee panels by role.
            iv_receiver_head_voice.showHeadByOss(chatUid,chatHead, UIHelper.value_dp_50)
            tv_receiver_nickname_voice.text = chatName
        }
        if (call.isCaller) {
            layout_wait_receiver.visibility = View.GONE
            layout_accept.visibility = View.GONE
            layout_accept_voice.visibility = View.GONE
            if (isVideoMode) {
                layout_wait_caller.visibility = View.VISIBLE
                layout_wait_caller_voice.visibility = View.GONE
                iv_receiver_head.showHeadByOss(call.to_uid,call.to_head, UIHelper.value_dp_50)
                tv_receiver_nickname.text = call.to_name
                layout_camera.visibility = View.VISIBLE
                // The per-minute price label appears only for the caller and only when the price
                // is positive.
                if (call.call_price > 0) {
                    tv_receiver_price.visibility = View.VISIBLE
                    tv_receiver_price.text = "${call.call_price}蘑菇/分钟"
                } else {
                    tv_receiver_price.visibility = View.GONE
                }
            } else {
                layout_wait_caller.visibility = View.GONE
            }
        } else {
            if (isVideoMode) {
                layout_wait_caller.visibility = View.GONE
                layout_wait_receiver.visibility = View.VISIBLE
                layout_accept.visibility = View.VISIBLE
                layout_accept_voice.visibility = View.GONE
                iv_caller_head.showHeadByOss(call.from_uid,call.from_head, UIHelper.value_dp_50)
                tv_caller_nickname.text = call.from_name
                iv_cancel.setImageResource(R.mipmap.icon_call_cancel_round)
                iv_voice.setImageResource(R.mipmap.icon_voice_off_round)
                tv_bottom_tips.visibility = View.GONE
            } else {
                layout_accept.visibility = View.GONE
                layout_accept_voice.visibility = View.VISIBLE
            }
        }
    }

    private fun initVideoController() {
        try {
            // A null uiHandler throws here, and the catch ends the call with why 5.
            VideoCallController.setContext(this, uiHandler!!)
            if (isVideoMode) {
                VideoCallController.initLocalView(local_video_view)
                // Sizing runs in post so the view has layout params; the remote view starts as a
                // quarter-screen window before it is attached.
                remote_video_view.post {
                    val rlp = remote_video_view.layoutParams
                    rlp.width = HMApp.deviceInfo.screenwidth / 4
                    rlp.height = HMApp.deviceInfo.screenheight / 4
                    remote_video_view.layoutParams = rlp
                    VideoCallController.initRemoteView(remote_video_view)
                }
                switch_video_view.post {
                    val lp = switch_video_view.layoutParams
                    lp.width = HMApp.deviceInfo.screenwidth / 4
                    lp.height = HMApp.deviceInfo.screenheight / 4
                    switch_video_view.layoutParams = lp
                }
                // Tapping the small window trades the sizes of the two views in the parent.
                switch_video_view.onClick {
                    val parent = remote_video_view.parent as RelativeLayout
                    val local = parent.getChildAt(0)
                    val remote = parent.getChildAt(1)
                    zoomOpera(local, remote)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            showTipsWarning("初始化异常，请重新打开程序")
            doCancelOrEnd(5, "${userType()}初始化声网相芯失败")
        }
    }

    /**
     * Zoom opera.
     * 大小窗口切换
     * @param detView   the det view
     * @param sourcView the sourc view
     */
    private fun zoomOpera(detView: View, sourcView: View) {
        // Expects both views under one RelativeLayout; if either has no layout params nothing
        // changes.
        val detLayoutParams = detView.layoutParams
        val sourcLayoutParams = sourcView.layoutParams
        if (sourcLayoutParams == null || detLayoutParams == null) return

        val parent = detView.parent as RelativeLayout
        parent.removeView(detView)
        parent.removeView(sourcView)
        // Views are re-added in their old order but each takes the other's layout params, so only
        // their sizes and positions trade places. Calling it twice restores the original layout.
        parent.post {
            parent.addView(detView, sourcLayoutParams)
            parent.addView(sourcView, detLayoutParams)
        }

    }

    fun doConnectCall(
        callBack: (success: Boolean, reason: String?) -> Unit = { _, _ -> }
    ) {
        // A false canCallIn fails at once with a null reason.
        if (!VoiceController.canCallIn()) {
            callBack(false, null)
            return
        }

        val map = App.instance.createParamsByTokenAndUid()
        map["ssid"] = call.ssid
        map["callee"] = GsonUtil.toJson(call.callee)
        // callBack(true) runs from the reply callback, with up to 3 retries.
        HMRequest.go<BaseModel>(HttpUrl.call_start, map, activity = this, needCallBack = true, retryNum = 3) {
            callBack(true, null)
        }
    }

    private fun connectCall() {
        if (call.isCaller) {
            try {
                // The caller joins under from_uid. The fourth flag is true only in video mode with
                // voice enabled, so a voice-only caller passes false.
                VideoCallController.joinChannel(
                    call.ssid!!,
                    call.from_uid,
                    isVideoMode,
                    isVideoMode && isEnableVoice
                )
            } catch (e: Exception) {
                e.printStackTrace()
                showTipsWarning("初始化异常，请重新打开程序")
                doCancelOrEnd(5, "${userType()}初始化声网相芯失败")
                return
            }
        } else {
            // The callee must send the answer signal before joining; if it cannot be built or sent
            // the call ends with why 5.
            val msgInfo = MessageHelper.createCallAnswerInfo(call)
            if (msgInfo == null) {
                doCancelOrEnd(5, "创建kmsg应答302失败")
                return
            }
            if (!KmsgController.sendCallMessage(msgInfo, true)) {
                showTipsWarning("网络不佳，请重试")
                doCancelOrEnd(5, "kmsg被叫应答302失败")
                return
            }
            try {
                // The callee joins under to_uid and goes to the connected layout at once, without
                // waiting for an echo of its own answer.
                VideoCallController.joinChannel(
                    call.ssid!!,
                    call.to_uid,
                    isVideoMode,
                    isEnableVoice
                )
                onConnectSuccess()
            } catch (e: Exception) {
                e.printStackTrace()
                showTipsWarning("初始化异常，请重新打开程序")
                doCancelOrEnd(5, "${userType()}初始化声网相芯失败")
                return
            }
        }

        // Lifting a finger brings the message list back to full opacity and restarts its 10-second
        // fade timer.
        list.onTouch { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                try {
                    list.animate().cancel()
                    uiHandler?.removeCallbacks(hiddenListRunnable)
                    uiHandler?.postDelayed(hiddenListRunnable, 10000)
                } catch (e: Exception) {
                }
                list.alpha = 1f
            }
        }

    }

    private fun onConnectSuccess() {
        isConnected = true
        last_call_message = null
        initConnectedLayout()

        // In video mode the views are swapped once so the remote stream takes the large window,
        // then snapshot times are loaded.
        if (isVideoMode) {
            val parent = remote_video_view.parent as RelativeLayout
            val local = parent.getChildAt(0)
            val remote = parent.getChildAt(1)
            zoomOpera(local, remote)

            loadSnapTime()
        } else {
            VideoCallController.enableLocalAudio(true)
        }


        // Raises the status only if it is below answer, so a later end status is not lowered.
        if (call.current_status < MessageType.TYPE_CALL_ANSWER_302) {
            call.current_status = MessageType.TYPE_CALL_ANSWER_302
        }
        call.chat_time = 0
        // The first minute is deducted on connect; checkBalance deducts the next ones at second 55
        // of each minute.
        balance -= call.call_price
        ResourceController.stopPlayMusic()
        MessageController.vibrate()

        // Replaces the ring countdown with a clock that adds one to chat_time each second and runs
        // the balance check.
        stopTimer()
        startTimer({
            call.chat_time = call.chat_time!! + 1
            checkBalance()
        }, 0L, 1000)

    }

    /**
     * return 余额
     * 扣费
     */
    fun checkBalance(): Int {
        // Once a hang-up is scheduled every caller gets -1, which fails all later cost checks.
        if (willHandUp) {
            return -1
        }

        // minute is how many whole minutes the local balance still covers; balance 250 at price
        // 100 gives 2.
        val minute = balance / call.call_price
        Logger.e("call_price:" + call.call_price + "\nbalance:" + balance + "\nminute:" + minute + "\nchat_time:" + call.chat_time)
        // Charges only on seconds 55, 115, 175 and so on; listDone55 stops a second deduction when
        // the send callbacks call this again in the same second.
        if (call.chat_time!! % 60 == 55) {
            if (listDone55.contains(call.chat_time)) {
                Logger.e("checkBalance repeat")
                return balance
            }
            listDone55.add(call.chat_time!!)
            // Example with balance 300 and price 100: 200 after connect; at 55 s, minute 2 deducts
            // to 100 and the top-up dialog opens; at 115 s, minute 1 deducts to 0; at 175 s,
            // minute 0 ends the call 1.5 s later with why 8.
            if (forceHandUp || minute == 0) {
                try {
                    showCreditdialog?.cancel()
                } catch (e: Exception) {
                }

                willHandUp = true
                MessageController.vibrate()
                showTipsWarning("${if (call.isCaller) "您的" else "对方"}余额不足，通话即将结束")
                if (call.isCaller) {
                    MainActivity.instance?.onBalanceNotEnough(6000)
                } else {
                    // For the callee the warning already names the other side, so the peer's end
                    // hint is not shown again.
                    showEndTips = false
                }

                runDelayed({
                    doCancelOrEnd(8)
                }, 1500)
                return balance
            }

            // Deducted before the minute-2 check, so the dialog appears when the balance covers
            // two more minutes.
            balance -= call.call_price
            if (call.isCaller && minute == 2) {
                showCreditdialog = BaseDialog(this, R.layout.v_dialog_call).getBuilder().create()
                    .setTitle_2("提示")
                    .showCancelView(true)
                    .setCancelable_2(false)
                    .setCanceledOnTouchOutside_2(false)
                    .setContentLeft(true)
                    .setMessage_2("您的余额不足通话3分钟，请前往充值")
                    .setOnCenterClickListener("去充值", View.OnClickListener {
                        startActivity<CreditActivity>()
                    })
                showCreditdialog?.show()
            }
        }

        return balance
    }

    /**
     * showEndTips, willHandUp and listDone55 are shared by checkBalance and onReceiveMessage and
     * last for this screen only.
     */
    private var showEndTips = true
    private var willHandUp = false
    private val listDone55: ArrayList<Int> = arrayListOf()
    private fun initConnectedLayout() {
        layout_wait_caller.visibility = View.GONE
        layout_wait_receiver.visibility = View.GONE
        layout_bottom_fuction.visibility = View.GONE
        layout_bottom_fuction_voice.visibility = View.GONE
        // Hides every waiting panel and shows the in-call panel; the voice branch restyles the
        // input for the voice background.
        layout_chating.visibility = View.VISIBLE
        if (isVideoMode) {
            layout_wait_caller_voice.visibility = View.GONE
            iv_bg_vioce.visibility = View.GONE
        } else {
            iv_bg_vioce.visibility = View.VISIBLE
            layout_wait_caller_voice.visibility = View.VISIBLE
            layout_chating_left_fuction.visibility = View.GONE
            layout_voice_onoff_voice.visibility = View.VISIBLE
            layout_chating_content.visibility = View.GONE
            tv_tips_bottom.visibility = View.GONE
            iv_time.setImageResource(R.mipmap.img_call_voice)
            btn_send.setBackgroundResource(R.drawable.corners_blue_15)
            layout_input.setBackgroundResource(R.drawable.corners_white_15)
            ed_input.setHintTextColor(Color.parseColor("#CCCCCC"))
            ed_input.setTextColor(Color.parseColor("#333333"))
        }//纯音频通话界面
        if (call.isCaller) {
            iv_chat_head.showHeadByOss(call.to_uid,call.to_head, UIHelper.value_dp_50)
        } else {
            iv_chat_head.showHeadByOss(call.from_uid,call.from_head, UIHelper.value_dp_50)
        }
        // A new adapter is created on each connect, so messages appended before this point are not
        // kept.
        ed_input.filters = UIHelper.getInputFilters()
        list.layoutManager = HMLinearLayoutManager(this)
        adapter = ChatProviderMultiAdapter()
        list.adapter = adapter


    }

    /**
     * With a uid above 0 it labels that user against from_uid; otherwise it labels the local user
     * by role. It is used in end reasons.
     */
    fun userType(uid: Int = 0): String {
        return if (uid > 0) {
            if (uid == call.from_uid) "主叫" else "被叫"
        } else {
            if (call.isCaller) "主叫" else "被叫"
        }
    }

    /**
     * why 主叫：1取消，6挂断
     *      被叫：2取消，7挂断
     *      3超时，5异常结束，8通话中结束
     */
    fun doCancelOrEnd(why: Int = 1, reason: String? = null) {
        Logger.e("doCancelOrEnd:" + why + "," + reason)
        // The close and timer stop run before the isEnding check, so a repeat call still closes
        // the screen but sends no second end.
        finish(500)
        stopTimer()
        if (isEnding) return
        isEnding = true
        try {
            val msgInfo: MessageLocalData?
            if (call.isCaller) {
                msgInfo = MessageHelper.createCallEndInfo(
                    fromUserId = call.from_uid,
                    toUserId = call.to_uid,
                    ssid = call.ssid!!,
                    type = call.type,
                    why = why,
                    initer = call.initer,
                    callee = call.callee
                );
                // If the end message cannot be built, nothing is saved or sent.
                msgInfo ?: return;
                msgInfo._data().nick = call.from_name;msgInfo._data().head = call.from_head;
            } else {
                msgInfo = MessageHelper.createCallEndInfo(
                    fromUserId = call.to_uid,
                    toUserId = call.from_uid,
                    ssid = call.ssid!!,
                    type = call.type,
                    why = why,
                    initer = call.initer,
                    callee = call.callee
                ); msgInfo ?: return;
                msgInfo._data().nick = call.to_name;msgInfo._data().head = call.to_head;
            }


            // An error end before any signal went out (status 0) is saved locally only; the peer
            // and server are not told.
            if (why == 5) {
                if (call.current_status == 0) {
                    MessageHelper.saveCall(msgInfo, call)
                    finish()
                    return
                }
            }
            try {
                MessageHelper.saveCall(msgInfo, call)
            } catch (e: Exception) {
            }
            // The hint is kept aside before data_json is cleared, then written back before sending
            // and again when the server replies.
            val hint = msgInfo._data().hint
            msgInfo.data_json = null
            try {
                msgInfo._data().hint = hint
                KmsgController.sendCallMessage(msgInfo)
            } catch (e: Exception) {
            }

            // call_callEnd gets the same end message as JSON, with up to 3 retries.
            val map = App.instance.createParamsByTokenAndUid()
            map["info"] = GsonUtil.instance.toJson(msgInfo)
            HMRequest.go<BaseModel>(HttpUrl.call_callEnd, map, retryNum = 3) {
                msgInfo._data().hint = hint
            }
        } catch (e: Exception) {
            finish()
        }

    }

    private fun switchCamera() {
        // camera_front only mirrors the toggle; the switch itself is done by the controller.
        camera_front = !camera_front
        VideoCallController.switchCamera()
    }

    private var camera_front = true

    private fun enableVoice(isEnable: Boolean, isInitiative: Boolean = true) {
        try {
            isEnableVoice = isEnable
            // Turning audio on always clears the user flag; turning it off sets it only for a user
            // action.
            if (!isEnable) isInitiativeCloseVoice = isInitiative
            else isInitiativeCloseVoice = false

            // Icons and labels show the action a tap will take, so enabled audio shows the mute
            // icon and the text 静音.
            iv_voice.setImageResource(
                if (call.isCaller)
                    (if (isEnable) R.mipmap.icon_voice_off else R.mipmap.icon_voice_on)
                else
                    (if (isEnable) R.mipmap.icon_voice_off_round else R.mipmap.icon_voice_on_round)
            )
            tv_voice.text = if (isEnable) "静音" else "取消静音"

            // The on-off layout must hold an ImageView at index 0 and a TextView at index 1; any
            // failure is only logged.
            var currentLayout: LinearLayout = if (isVideoMode) layout_voice_onoff else layout_voice_onoff_voice
            (currentLayout.getChildAt(0) as ImageView).setImageResource(if (isEnable) R.mipmap.icon_voice_off_circle else R.mipmap.icon_voice_on_circle)
            (currentLayout.getChildAt(1) as TextView).text = if (isEnable) "静音" else "恢复"


            VideoCallController.enableLocalAudio(isEnable)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun enableVideo(isEnable: Boolean, isInitiative: Boolean = true) {
        try {
            isEnableVideo = isEnable
            // Same rules as enableVoice, applied to the camera.
            if (!isEnable) isInitiativeCloseVideo = isInitiative
            else isInitiativeCloseVideo = false


            iv_camera.setImageResource(if (isEnable) R.mipmap.icon_camera_off else R.mipmap.icon_camera_on)
            tv_camera.text = if (isEnable) "关闭摄像头" else "开启摄像头"

            (layout_camera_onoff.getChildAt(0) as ImageView).setImageResource(if (isEnable) R.mipmap.icon_camera_off_circle else R.mipmap.icon_camera_on_circle)
            (layout_camera_onoff.getChildAt(1) as TextView).text = if (isEnable) "关闭" else "开启"


            VideoCallController.enableLocalVideo(isEnable)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Logs the file path only when compression reports at least one success.
     */
    fun doSnap() {
        doSnapUpload {
            if (!it.isNullOrEmpty()) Logger.e("doSnap success :$it")
        }
    }

    private fun doSnapUpload(callback: (String?) -> Unit = {}) {
        val filePath = captureImage()
        if (TextUtil.isEmpty(filePath)) return
        CompressUtil.compress(this, arrayListOf(filePath!!)) { success, _ ->
            callback(if (success > 0) filePath else null)
        }
    }


    private fun captureImage(quality: Int = 80): String? {
        try {
            // Reads a frame from the TextureView at index 0 of the local view; a null frame
            // returns null.
            var local = local_video_view.getChildAt(0) as TextureView
            snapBitmap = local.bitmap
            if (snapBitmap == null) return null
            val fileFolder = File(AppPath.SNAP_DIR)
            if (!fileFolder.exists()) { //如果目录不存在，则创建一个目录
                fileFolder.mkdirs()
            }
            // Every capture overwrites one fixed file, which onDestroy deletes.
            var captureFile = File(AppPath.SNAP_DIR + "/snap" + ".png");
            if (captureFile.exists()) {
                captureFile.delete();
            }
            val outputStream = FileOutputStream(captureFile)
            snapBitmap!!.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)
            outputStream.flush()
            outputStream.close()
            snapBitmap?.recycle()
            snapBitmap = null
            System.gc()
            return captureFile.absolutePath
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    fun loadSnapTime() {
        val map = App.instance.createParamsByTokenAndUid()
        // Stores the snapshot time list; the reply is read with up to 3 retries.
        HMRequest.go<SnapTimeModel>(HttpUrl.call_snapTimeList, map, retryNum = 3) {
            snapTimeList = it?.data
        }
    }

    override fun onStart() {
        super.onStart()
        try {
            VideoCallController.onActivityStart(this)
        } catch (e: Exception) {
        }
    }

    override fun finish() {
        try {
            // The controller is told before super.finish; its errors are swallowed so teardown
            // continues.
            VideoCallController.onActivityFinish(this)
        } catch (e: Exception) {
        }
        super.finish()
        stopTimer()
        Logger.e("instance = null")
        last_call_message = null
        // Clearing the shared reference here, in onStop and in onDestroy means other code sees no
        // live screen once this one leaves the foreground.
        instance = null
        ResourceController.stopPlayMusic()
        try {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } catch (e: Exception) {
        }

    }

    override fun onStop() {
        super.onStop()
        last_call_message = null
        instance = null
        try {
            VideoCallController.onActivityStop(this)
        } catch (e: Exception) {
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        last_call_message = null
        instance = null
        // Reset so the next call screen initialises video and audio again.
        VideoCallController.isInitVideo = false
        VideoCallController.isInitAudio = false

        //删除本地图片
        File(AppPath.SNAP_DIR + "/snap.png").delete()
        // A screen torn down without a proper end still reports one: 8 if connected, else 5.
        if (!isEnding) {
            doCancelOrEnd(
                if (isConnected) 8 else 5,
                "${userType()}界面已关闭，但通话未正确结束"
            )
        }
    }

    private fun doSendText(content: String?) {
        // Blank text is not sent. Only the caller is checked against the price.
        if (TextUtil.isEmpty(content)) return
        if (call.isCaller && checkBalance() < MessageType.COST_TEXT) {
            showTipsWarning("当前可用余额不足")
            return
        }
        // The balance check runs again after the server accepts the message.
        doSend(MessageHelper.createTextInfo(chatUid, content!!)) {
            checkBalance()
        }

    }

    private fun doSendExpression(emId: Int) {
        if (call.isCaller && checkBalance() < MessageType.COST_EXPRESSION) {
            showTipsWarning("当前可用余额不足")
            return
        }
        doSend(MessageHelper.createExpressionInfo(chatUid, emId)) {
            checkBalance()
        }
    }

    private fun doSendGift(giftId: Int, giftName: String?, cost: Int) {
        if (call.isCaller && checkBalance() < cost) {
            showTipsWarning("当前可用余额不足")
            return
        }
        // An empty gift name is sent as 礼物.
        doSend(MessageHelper.createGiftInfo(chatUid, giftId, if (TextUtils.isEmpty(giftName)) "礼物" else giftName!!, cost)) {
            checkBalance()
        }
    }

    fun doSend(
        info: MessageLocalData?,
        callBack: (Boolean) -> Unit = {}
    ) {
        if (info == null) return

        val map = App.instance.createParamsByTokenAndUid()
        map["info"] = GsonUtil.instance.toJson(info)
        // The message joins the list only after the server accepts it.
        HMRequest.go<BaseModel>(HttpUrl.messages_chatMessages, map, needCallBack = true) {
            appendMessage(info)
            callBack(true)
        }
    }

    fun appendMessage(msg: MessageLocalData, updateDB: Boolean = true) {
        // Duplicate ids are skipped, so a message echoed back after sending appears once.
        for (item in adapter.data) {
            if (item.id == msg.id) return
        }
        // Runs on the UI thread because onRecvMsg may be called from elsewhere.
        runOnUiThread {
            try {
                list.animate().cancel()
                uiHandler?.removeCallbacks(hiddenListRunnable)
                uiHandler?.postDelayed(hiddenListRunnable, 10000)
            } catch (e: Exception) {
            }

            list.alpha = 1f
            adapter.addData(msg)
            scrollToBottom()
            // Gift messages also play the gift animation using giftid, which must be set.
            if (msg.type != null && msg.type == MessageType.TYPE_GIFT_203) {
                ResourceController.playGift(sv_gift, msg._data().giftid!!)
            }
        }
    }

    fun onRecvMsg(msg: MessageLocalData): Boolean {
        Logger.e("VideoCallActivity onRecvMsg: " + msg.id)
        // Returns true and shows the message only when it comes from the call peer; others mark
        // the message list for refresh.
        val isMySession = msg._fromUid() == chatUid
        if (isMySession) {
            appendMessage(msg, false)
        } else {
            MessageFragment.needRefresh = true
        }

        return isMySession
    }

    private fun scrollToBottom() {
        val manager = list.layoutManager as HMLinearLayoutManager
        // Scrolls to the last item after any headers; with 1 header and 5 items that is position
        // 5.
        manager.scrollToPositionWithOffset(adapter.headerLayoutCount + adapter.data.size - 1, 0)
    }

    override fun onUserOffline(uid: Int, reason: Int) {
        Logger.e("onUserOffline:" + uid + "\nisEnding:" + isEnding + "\nhasEnd:" + hasEnd)

        // Ignored when this side is already ending or the peer's end signal has arrived.
        if (!isEnding && !hasEnd) {
            showTips("通话结束")
            doCancelOrEnd(
                if (isConnected) 8 else 5,
                "${userType(uid)}掉线"
            )
        }
    }

    override fun onUserJoined(uid: Int, elapsed: Int) {
        Logger.e("onUserJoined:" + uid)
        // The remote view is bound 1 s after the peer joins, and only in video mode.
        runDelayed({
            if (isVideoMode) {
                VideoCallController.initRemoteView(remote_video_view)
            }
        }, 1000)
    }

    override fun onRemoteVideoStateChanged(uid: Int, state: Int, reason: Int, elapsed: Int) {
        // These state and reason pairs change the controller flags only for the local uid;
        // onResume reads them to restore audio or video.
        if (state == 0 && reason == 5) {
            if (uid == App.instance.uid) {
                VideoCallController.isEnableVideo = false
            }
        } else if (state == 2 && reason == 6) {
            if (uid == App.instance.uid) {
                VideoCallController.isEnableVideo = true
            }
        }
    }

    override fun onRemoteAudioStateChanged(uid: Int, state: Int, reason: Int, elapsed: Int) {
        if (state == 0 && reason == 5) {
            if (uid == App.instance.uid) {
                VideoCallController.isEnableAudio = false
            }
        } else if (state == 2 && reason == 6) {
            if (uid == App.instance.uid) {
                VideoCallController.isEnableAudio = true
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back is consumed, so the call can only be left through the cancel or hang-up controls.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return super.onKeyDown(keyCode, event)
    }


    override fun onJoinChannelSuccess(channel: String, uid: Int, elapsed: Int) {

    }

}
