/*
 * Runs one text chat room screen. The launching intent supplies the room id, name, avatar and ban
 * seconds, and the activity then pages cached messages from MessageDao into a
 * ChatProviderMultiAdapter. Text, location, gift and expression messages all go through doSend,
 * which posts them over OkHttpUtils and hands the ChatRoomModel reply to one shared result
 * handler. Incoming messages enter through onRecvMsg, and a pending one left in missMessage is
 * replayed once during initUI. Room notices feed a rotating marquee, and a ban countdown in
 * checkBanned hides the input bar while banned_time is positive.
 */
package com.ralnevan.chujian.ui.activity.chatroom.pub

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.hm.amap.location.LocationController
import com.hm.library.app.Cacher
import com.hm.library.app.HMApp
import com.hm.library.base.BaseActivity
import com.hm.library.expansion.then
import com.hm.library.http.HMModel
import com.hm.library.http.HMRequest
import com.hm.library.http.Method
import com.hm.library.http.okhttp.OkHttpUtils
import com.hm.library.http.okhttp.callback.Callback
import com.hm.library.ui.resource.recyclerView.HMLinearLayoutManager
import com.hm.library.ui.resource.view.ActionSheetDialog
import com.hm.library.util.ArgumentUtil
import com.hm.library.util.GsonUtil
import com.hm.library.util.TextUtil
import com.hm.library.util.ViewTool
import com.orhanobut.logger.Logger
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.app.AppCode
import com.ralnevan.chujian.config.ChatType
import com.ralnevan.chujian.config.MessageConfig
import com.ralnevan.chujian.config.MessageGroup
import com.ralnevan.chujian.config.MessageType
import com.ralnevan.chujian.controller.ChatRoomController
import com.ralnevan.chujian.controller.MessageController
import com.ralnevan.chujian.db.dao.ChatDao
import com.ralnevan.chujian.db.dao.MessageDao
import com.ralnevan.chujian.db.model.ChatLocalData
import com.ralnevan.chujian.db.model.ContentLocalData
import com.ralnevan.chujian.db.model.MessageLocalData
import com.ralnevan.chujian.http.ChatRoomModel
import com.ralnevan.chujian.http.HttpUrl
import com.ralnevan.chujian.ui.activity.MainActivity
import com.ralnevan.chujian.ui.activity.message.ChatActivity
import com.ralnevan.chujian.ui.activity.message.RedEnvelopeSendActivity
import com.ralnevan.chujian.ui.activity.message.adapter.ChatBizClickListener
import com.ralnevan.chujian.ui.activity.message.adapter.ChatProviderMultiAdapter
import com.ralnevan.chujian.ui.helper.MessageHelper
import com.ralnevan.chujian.ui.helper.UIHelper
import com.ralnevan.chujian.ui.view.dialog.ExpressionDialog
import com.ralnevan.chujian.ui.view.dialog.GiftDialog
import com.ralnevan.chujian.ui.view.marquee.HorizontalMarqueeView
import java.util.Date
import kotlin.random.Random
import okhttp3.Call
import okhttp3.Response
import org.jetbrains.anko.sdk27.coroutines.onLongClick
import org.jetbrains.anko.sdk27.coroutines.onTouch
import org.jetbrains.anko.startActivity

class PublicRoomActivity : BaseActivity() {
    companion object {
        /**
         * When set, the next onResume resets page to 0 and reloads the list, then clears the flag;
         * onNewIntent sets it for a new room intent.
         */
        var needRefresh = false
        /**
         * Static handle to the live room screen, set in setUIParams and cleared in both finish and
         * onDestroy.
         */
        var instance: PublicRoomActivity? = null
        /**
         * A message waiting for this screen; initUI passes it to onRecvMsg once and then sets it
         * back to null.
         */
        var missMessage: MessageLocalData? = null
    }

    /**
     * -1 means no room id; loadByIntent rejects -1, and onResume publishes the id to
     * ChatRoomController only when it is positive.
     */
    var chatRoomId: Int = -1
    var chatRoomName: String? = null
    var chatRoomHead: String? = null
    /**
     * Remaining ban in seconds. -1 means not yet read, so loadByIntent copies the intent value
     * only on the first pass, and a later intent cannot reset a running countdown. checkBanned
     * treats any value <= 0 as not banned.
     */
    var banned_time = -1
    lateinit var adapter: ChatProviderMultiAdapter
    /**
     * Zero-based page index for MessageDao.findList; the up-fetch listener increments it, and
     * resetting it to 0 reloads from the newest page.
     */
    var page = 0
    var pageSize = 20
    var debug_banned = false
    /**
     * Set only from the debug action sheet; loadData reads history when this is true, even for
     * users whose myType is not 2.
     */
    var debug_history = false
    /**
     * Becomes true inside the initAdapter callback, after the list has been laid out.
     */
    var isInitedAdapter = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //保持屏幕常亮
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun setUIParams() {
        setStatusBarBgColor(Color.WHITE)
        setStatusBarDarkTheme(true)
        setSwipeBack(false)
        layoutResID = R.layout.activity_chat_public_room
        // Publishes this screen as the static instance so other code can deliver messages to it.
        instance = this
    }

    override fun onResume() {
        super.onResume()
        // Entering the room clears its notification, keyed by the room id as a string, and marks
        // the local chat entry as read.
        MessageController.cleanNotificationById(chatRoomId.toString())
        ChatDao.getInstance().read(ChatType.textRoom, App.instance.uid, chatRoomId)
        App.instance.refreshMyWallet()
        // Reload is deferred to resume so a new intent gets a fresh first page; the flag is
        // cleared first, so a second onResume in the same cycle does not reload again.
        if (needRefresh) {
            needRefresh = false
            page = 0
            loadData()
        }
        if (chatRoomId > 0) {
            ChatRoomController.joinedChatRoomId = chatRoomId
        }

        // The marquee lookup is wrapped so that any failure there cannot interrupt the rest of
        // resume.
        try {
            findViewById<HorizontalMarqueeView>(R.id.mq_notice).continueRoll()
        } catch (e: Exception) {

        }
    }

    override fun onPause() {
        super.onPause()
        try {
            // Pausing stops the notice marquee; onResume restarts it with continueRoll.
            findViewById<HorizontalMarqueeView>(R.id.mq_notice).stopRoll()
        } catch (e: Exception) {
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Logger.e("onNewIntent")
        // Only a valid intent (non-null, with a room id) triggers the refresh. onResume is called
        // directly so the new room loads at once.
        if (loadByIntent(intent)) {
            needRefresh = true
            onResume()
        }
    }

    override fun checkParams(): Boolean {

        // Delegates to loadByIntent, so the result reports whether the intent carried a usable
        // room id.
        return loadByIntent(intent)
    }

    private fun loadByIntent(intent: Intent?): Boolean {
        // A null intent fails silently, whereas a missing id shows a warning and closes the
        // screen.
        if (intent == null) {
            return false
        }
        chatRoomId = intent.getIntExtra(ArgumentUtil.ID, -1)
        if (chatRoomId == -1) {
            showTipsWarning("缺少参数")
            finish(500)
            return false
        }
        chatRoomName = intent.getStringExtra(ArgumentUtil.TITLE)
        chatRoomHead = intent.getStringExtra(ArgumentUtil.URL)
        // The ban seconds are taken from the intent only while banned_time is still the -1
        // sentinel; an intent without the extra leaves it at -1, which counts as not banned.
        if (banned_time == -1) {
            banned_time = intent.getIntExtra(ArgumentUtil.OBJ, -1)
        }

        // Creates or refreshes the local chat list entry for this room, with empty content and the
        // current time in seconds (millis / 1000).
        ChatLocalData.initLog(
            true,
            ChatType.textRoom,
            App.instance.uid,
            chatRoomId,
            chatRoomName,
            chatRoomHead,
            "",
            System.currentTimeMillis() / 1000
        )
        return true
    }


    override fun initUI() {
        // When the room name is empty, then yields App.app_name; otherwise it yields null and the
        // elvis falls back to chatRoomName.
        findViewById<TextView>(R.id.tv_nickname).text =
            TextUtils.isEmpty(chatRoomName).then(App.app_name) ?: chatRoomName
        // Runs before the adapter exists, so a ban carried in the intent shows its overlay right
        // away.
        checkBanned()

        bindClicker(R.id.iv_send, R.id.layout_back)
        findViewById<EditText>(R.id.ed_input).filters = UIHelper.getInputFilters()
        // Focusing the input scrolls the list to the newest message after a 100 ms delay.
        findViewById<EditText>(R.id.ed_input).setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                findViewById<EditText>(R.id.ed_input).postDelayed({ scrollToBottom() }, 100)
            }
        }
        bindClicker(R.id.iv_gift, R.id.iv_more, R.id.layout_service)

        bindClicker(R.id.layout_location, R.id.layout_red_envelope)

        // Returning true consumes every touch on the ban overlay, so controls underneath it cannot
        // be reached while banned.
        findViewById<LinearLayout>(R.id.layout_banned).setOnTouchListener { v, event -> true }

        ChatDao.getInstance().read(ChatType.textRoom, App.instance.uid, chatRoomId)
        // super.initUI is deferred until the list has posted its first frame through initAdapter's
        // callback.
        initAdapter {
            isInitedAdapter = true
            super.initUI()
        }

        // Rotation rule: entry 0 is the permanent default notice. Each other notice is shown once
        // and then removed. Trace with [default, A, B] at index 0: onEnd shows A and removes it,
        // leaving [default, B]. The next onEnd wraps from 2 to 0 and shows default. The one after
        // shows B and removes it.
        notice_list = arrayListOf(default_notice_str)
        notice_index = 0
        findViewById<HorizontalMarqueeView>(R.id.mq_notice).listener =
            object : HorizontalMarqueeView.MarqueeListener {
                override fun onEnd() {
                    try {
                        if (notice_list.isEmpty()) {
                            return
                        }
                        // The wrap check uses the list size after earlier removals, so the index
                        // never points past the end.
                        notice_index++
                        if (notice_index > notice_list.size - 1) {
                            notice_index = 0
                        }
                        findViewById<HorizontalMarqueeView>(R.id.mq_notice).setContent(notice_list[notice_index])
                        if (notice_index > 0) {
                            notice_list.removeAt(notice_index)
                        }
                    } catch (e: Exception) {

                    }


                }

            }
        // The marquee starts on the default notice at index 0.
        findViewById<HorizontalMarqueeView>(R.id.mq_notice).setContent(notice_list[notice_index])

        // A message that arrived before this screen was ready is replayed now, once the adapter
        // exists.
        if (missMessage != null) {
            onRecvMsg(missMessage!!)
            missMessage = null
        }
        // Debug builds only: a long press on the title opens test helpers for notices, the ban
        // switch and history loading.
        if (App.instance.debugMode) {
            findViewById<TextView>(R.id.tv_nickname).onLongClick {
                ActionSheetDialog(this@PublicRoomActivity).builder()
                    .setTitle("测试辅助")
                    .addSheetItem("随机公告", Color.BLUE) {

                        var s = arrayListOf(
                            "不说告别依旧爱你",
                            "大吉大利有钱有你",
                            "辞旧迎新，爱之所爱",
                            "愿岁并谢，与友长兮",
                            "有趣有盼无灾无难",
                            "好好生活好好爱自己",
                            "年年皆胜意，岁岁都欢愉。",
                            "愿新的一年，继续可爱。",
                            "平安喜乐，牛年大吉。",
                            "笑口常开，万事如意。",
                            "凡是过往，皆为序章。"
                        )
                            .let {
                                // Picks one phrase uniformly from the list.
                                it[Random.nextInt(it.size)]
                            }
                        showTipsSuccess(s)
                        // The phrase joins the rotation and appears on a later marquee cycle; the
                        // toast shows it immediately.
                        notice_list.add(s)
                    }
                    .addSheetItem("开启禁言", Color.BLUE) {
                        debug_banned = true
                        showTipsSuccess("已开启禁言功能")
                    }
                    .addSheetItem("加载历史记录", Color.BLUE) {
                        debug_history = true
                        // Resets to the first page so loadData clears the list and refills it from
                        // history.
                        page = 0
                        loadData()
                        showTipsSuccess("已开启加载历史记录")
                    }
                    .show()
            }
        }

    }

    private var notice_index = 0
    private val default_notice_str = "公告：欢迎来到在线文字聊天室，聊天时请严格遵守《文明公约》。"
    private var notice_list = arrayListOf(default_notice_str)
    /**
     * Queues a room notice for the marquee. Null or empty text is ignored, and each queued notice
     * is shown only once by the rotation in initUI.
     */
    private fun addNotice(notice: String?) {
        Logger.e("addNotice:" + notice)
        if (notice.isNullOrEmpty()) {
            return
        }
        notice_list.add(notice)
    }

    /**
     * Shows or clears the ban state. Any running timer is stopped first, so only one countdown
     * ever ticks. With banned_time 3, the label reads 3 and each tick lowers it and refreshes the
     * text; on the tick that reaches 0 the timer stops and checkBanned re-runs, taking the
     * not-banned branch.
     */
    fun checkBanned() {
        Logger.e("checkBanned：" + banned_time)
        stopTimer()
        if (banned_time > 0) {
            findViewById<TextView>(R.id.tv_banned).text = "当前被禁言中，剩余${banned_time}秒"
            findViewById<LinearLayout>(R.id.layout_banned).visibility = View.VISIBLE
            startTimer({
                banned_time -= 1
                Logger.e("checkBanned Timer：" + banned_time)
                findViewById<TextView>(R.id.tv_banned).text = "当前被禁言中，剩余${banned_time}秒"
                // The bottom input bar is hidden from inside each tick rather than before the
                // timer starts. Visibility is written only when it differs from the current value.
                if (findViewById<LinearLayout>(R.id.layout_banned).visibility != View.VISIBLE) {
                    findViewById<LinearLayout>(R.id.layout_banned).visibility = View.VISIBLE
                }
                if (findViewById<LinearLayout>(R.id.layout_bottom).visibility != View.INVISIBLE) {
                    findViewById<LinearLayout>(R.id.layout_bottom).visibility = View.INVISIBLE
                }

                if (banned_time <= 0) {
                    stopTimer()
                    checkBanned()
                }
            }, 0, 1000)

            return
        }
        // Not banned: hide the overlay, show the input bar and collapse the extra function panel.
        findViewById<LinearLayout>(R.id.layout_banned).visibility = View.GONE
        findViewById<LinearLayout>(R.id.layout_bottom).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.layout_bottom_fuction).visibility = View.GONE
    }

    private fun initAdapter(callBack: () -> Unit) {

        // The layout manager must be an HMLinearLayoutManager, because scrollToBottom casts to
        // that type.
        findViewById<RecyclerView>(android.R.id.list).layoutManager =
            HMLinearLayoutManager(this)
        adapter = ChatProviderMultiAdapter()
        findViewById<RecyclerView>(android.R.id.list).adapter = adapter


        // Reaching the top of the list asks for the next older page; loadData inserts it above the
        // current items.
        adapter.upFetchModule.setOnUpFetchListener {
            page++
            loadData()
        }
        adapter.upFetchModule.isUpFetchEnable = true
        ChatBizClickListener.bindAdapter(this, adapter)

        // The callback is posted to the list, so it runs only after the RecyclerView has been
        // attached and laid out.
        findViewById<RecyclerView>(android.R.id.list).post {
            callBack()
        }

        // Touching the message list closes the extra function panel if it is open.
        findViewById<RecyclerView>(android.R.id.list).onTouch { v, event ->
            if (findViewById<LinearLayout>(R.id.layout_bottom_fuction).visibility == View.VISIBLE) {
                findViewById<LinearLayout>(R.id.layout_bottom_fuction).visibility = View.GONE
            }

        }
    }


    override fun onClick(v: View?) {
        // A second tap inside the fast-double-click window is dropped, so a message cannot be sent
        // twice by a quick double tap.
        if (ViewTool.isFastDoubleClick()) {
            return
        }
        when (v?.id) {
            R.id.layout_service -> {
                startActivity<ChatActivity>(ArgumentUtil.ID to MessageConfig.SERVICE_CHAT_ID)
            }
            R.id.layout_back -> {
                finish()
            }
            R.id.iv_send -> {
                // Sends the current input text; doSend clears the field only after the server
                // accepts a text message.
                doSendText(findViewById<EditText>(R.id.ed_input).text.toString())
            }
            R.id.iv_more -> {

                // Toggles the extra function panel, which holds the location and red envelope
                // entries.
                if (findViewById<LinearLayout>(R.id.layout_bottom_fuction).visibility == View.VISIBLE) {
                    findViewById<LinearLayout>(R.id.layout_bottom_fuction).visibility = View.GONE
                } else {
                    findViewById<LinearLayout>(R.id.layout_bottom_fuction).visibility = View.VISIBLE
                }
            }
            R.id.layout_location -> {
                findViewById<LinearLayout>(R.id.layout_bottom_fuction).visibility = View.GONE
                doLocation()
            }

            R.id.layout_red_envelope -> {
                findViewById<LinearLayout>(R.id.layout_bottom_fuction).visibility = View.GONE
                // The red envelope screen receives the chat type and room id, so the envelope
                // targets this room.
                startActivity<RedEnvelopeSendActivity>(
                    ArgumentUtil.TYPE to ChatType.textRoom,
                    ArgumentUtil.ID to chatRoomId
                )
            }

            R.id.iv_gift -> {

                findViewById<LinearLayout>(R.id.layout_bottom_fuction).visibility = View.GONE
                doExpression()
            }
        }
    }

    /**
     * Only users with myType 2, or debug history mode, get cached history; everyone else starts
     * with an empty list and sees only live messages. The DAO query runs immediately, while the
     * list update is delayed by 300 ms.
     */
    override fun loadData() {
        adapter.upFetchModule.setUpFetching(true)
        val dataList = if (App.instance.myType == 2 || debug_history) {
            MessageDao.getInstance().findList(MessageGroup.cache, chatRoomId, page, pageSize)
        } else {
            arrayListOf<MessageLocalData>()
        }
        findViewById<RecyclerView>(android.R.id.list).postDelayed({
            // Page 0 clears the list and re-enables up-fetch, which a previous short page may have
            // disabled.
            if (page == 0) {
                adapter.setList(null)
                adapter.upFetchModule.isUpFetchEnable = true
            }

            if (dataList.isNotEmpty()) {
                // Older messages are inserted at position 0, above what is already shown.
                adapter.addData(0, dataList)
            }
            // A short page means no more history. With pageSize 20, a page returning 7 rows is
            // inserted and up-fetch is switched off.
            if (dataList.size < pageSize) {
                adapter.upFetchModule.isUpFetchEnable = false
            }
            if (page == 0) {
                scrollToBottom()
            }
            // Clearing the fetching flag lets the up-fetch listener fire again.
            adapter.upFetchModule.setUpFetching(false)
        }, 300)

    }

    /**
     * 笑脸点击事件
     */
    private fun doExpression() {
        // The dialog callback receives the chosen expression id, which is sent to this room.
        ExpressionDialog(this)
            .builder
            .setCallback {
                doSendExpression(it)
            }
            .show()

    }

    private fun doGift() {
        // Opens the gift dialog addressed to the room's id, name and avatar; a non-null selection
        // is sent through doSendGift.
        GiftDialog(this)
            .builder
            .setToUserId(chatRoomId)
            .setToUserName(chatRoomName)
            .setToUserHead(chatRoomHead)
            .setCallback { data ->
                if (data != null) {
                    doSendGift(data.id, data.name, data.price)
                }

            }
            .show()
    }

    private fun doLocation() {
        // Uses whatever location LocationController already holds; no new fix is requested here.
        val location =
            LocationController.instanse?.location

        if (location == null) {
            showTipsWarning("获取当前位置失败，请确认是否已开启并授权定位功能")
            return
        }
        // The action sheet title shows the street name; the location is sent only after the user
        // confirms.
        ActionSheetDialog(this@PublicRoomActivity).builder()
            .setTitle(location.street)
            .addSheetItem("确定", Color.RED) {
                doSendLocation(
                    location.longitude,
                    location.latitude,
                    location.street
                )
            }
            .show()

    }

    /**
     * 发送文本
     */
    private fun doSendText(content: String) {
        // Blank input returns without any request, as judged by TextUtil.isEmpty.
        if (TextUtil.isEmpty(content)) {
            return
        }
        // The room id is passed both as the target and as the room argument of the message
        // builder.
        doSend(MessageHelper.createTextInfo(chatRoomId, content, chatRoomId))
    }

    /**
     * 实时位置local
     */
    private fun doSendLocation(lng: Double, lat: Double, addr: String) {
        doSend(MessageHelper.createLocationInfo(chatRoomId, lng, lat, addr, chatRoomId))
    }

    /**
     * 发送礼物
     */
    private fun doSendGift(giftId: Int, giftName: String?, cost: Int) {
        // An empty gift name is replaced with a default label, so the message always carries a
        // name.
        val name = TextUtils.isEmpty(giftName).then("礼物") ?: giftName!!
        doSend(MessageHelper.createGiftInfo(chatRoomId, giftId, name, cost, chatRoomId))
    }

    /**
     *  发送表情
     */
    private fun doSendExpression(emId: Int) {
        doSend(MessageHelper.createExpressionInfo(chatRoomId, emId, chatRoomId))
    }

    /**
     * Sends one message to the room. The extra panel is closed even when info is null. callBack
     * receives true only when the reply is valid, and false on a rejected reply or a network
     * error. A caught failure inside onResponse never calls callBack.
     */
    fun doSend(info: MessageLocalData?, callBack: (Boolean) -> Unit = {}) {

        if (findViewById<LinearLayout>(R.id.layout_bottom_fuction).visibility == View.VISIBLE) {
            findViewById<LinearLayout>(R.id.layout_bottom_fuction).visibility = View.GONE
        }
        if (info == null) {
            return
        }
        // Token and uid parameters are extended with the message serialized to JSON under the key
        // info.
        val params = App.instance.createParamsByTokenAndUid().also {
            it["info"] = GsonUtil.instance.toJson(info)
        }

        // 处理发送结果，model 为 null 表示请求失败
        val onResult = { model: ChatRoomModel? ->
            if (model != null && model.hm_valid) {
                // Success: gifts send no toast, and text messages also clear the input field.
                callBack(true)
                if (info.type != MessageType.TYPE_GIFT_203) {
                    showTipsSuccess("发送成功")
                }
                if (info.type == MessageType.TYPE_TEXT_201) {
                    findViewById<EditText>(R.id.ed_input).setText(null as CharSequence?)
                }
                // Any reply data carries the server's ban seconds, which restart the countdown
                // through checkBanned.
                model.data?.let {
                    banned_time = it.banned_time
                    checkBanned()
                }
            } else {
                callBack(false)
                // Failure shows the server hint, or null when there was no reply. Ban data in a
                // rejected reply still updates the countdown.
                showTipsWarning(model?.hint)
                model?.data?.let {
                    banned_time = it.banned_time
                    checkBanned()
                }
            }
        }

        val url = HttpUrl.chatroom_sendMessage
        val header = App.instance.createHeader(params)
        val method = HMRequest.method
        // With activity fixed to null, the lifecycle checks below always pass, and the error-toast
        // and cancelLoading branch in onError is never entered.
        val activity: Activity? = null
        val needToastMSG = HMRequest.baseNeedToastMSG
        val needCallBack = true
        val cache = false
        // Every method other than GET uses a POST builder; the flag selects a JSON body for
        // POST_JSON.
        val builder = when (method) {
            Method.GET -> OkHttpUtils.get()
            else -> OkHttpUtils.post(method == Method.POST_JSON)
        }
        // Each parameter is sent as its toString value.
        for (key in params.keys) {
            builder.addParams(key, params[key].toString())
        }
        var headerLog = "\nheader:"
        for (key in header.keys) {
            builder.addHeader(key, header[key])
            headerLog += key + "=" + header[key] + "&"
        }
        // 去掉末尾的 "&"
        headerLog = headerLog.substring(0, headerLog.length - 1)
        builder.addHeader("User-Agent", HMApp.deviceInfo.toString())
        // The full URL with parameters is used for logging and as the cache key; caching is off
        // here.
        val fullURL = HMRequest.getFullURL(url, params)
        Logger.t("HMRequest").w("${Date()}\n$method\nurl:$fullURL$headerLog")
        val call = builder.url(url).build()
        call.connTimeOut(HMRequest.connTimeOut)
        call.readTimeOut(HMRequest.readTimeOut)
        call.writeTimeOut(HMRequest.writeTimeOut)
        // The trailing 0 is the request id passed back to each callback.
        call.execute(object : Callback<HMModel>() {
            override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
                try {
                    // The body is logged twice, as plain text and as formatted JSON, before being
                    // parsed as ChatRoomModel. Any parse error is logged and null is returned.
                    val body = response.body()?.string()
                    Logger.t("HMRequest").w(body.toString())
                    Logger.t("HMRequest").json(body.toString())
                    return Gson().fromJson(body, ChatRoomModel::class.java)
                } catch (e: Exception) {
                    Logger.e(e.message.toString())
                    return null
                }
            }

            // onError first tries to read the exception message as a ChatRoomModel, so an error
            // that carries a server reply is handled exactly like a normal response.
            override fun onError(c: Call, e: Exception, id: Int) {
                call.setHasResponse(true)
                try {
                    // Gson returns null for a null message, and a message that is not JSON throws;
                    // the catch below absorbs that.
                    val model: HMModel? = Gson().fromJson(e.message, ChatRoomModel::class.java)
                    if (model != null) {
                        onResponse(model, id)
                        Logger.t("HMRequest").e("onError : " + e.message)
                        return
                    }
                } catch (e1: Exception) {
                    Logger.e(e1.message.toString())
                }
                Logger.t("HMRequest").e("${Date()}\n$method\n$fullURL$headerLog\n$e\n${e.message}")
                try {
                    val message = HMRequest.parse.parseError(url, e)
                    if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                        if (needToastMSG) {
                            HMRequest.showMessage.invoke(activity, message)
                        }
                        if (activity is BaseActivity) {
                            activity.cancelLoading()
                        }
                    }
                } catch (e1: Exception) {
                    Logger.e(e1.message.toString())
                }
                // If no model could be recovered, onResult(null) runs the failure branch with a
                // null hint.
                if (needCallBack) {
                    if (activity == null || !activity.isFinishing && !activity.isDestroyed) {
                        onResult(null)
                    }
                }
            }

            override fun onResponse(response: HMModel, id: Int) {
                try {
                    call.setHasResponse(true)
                    // When checkResult rejects the reply, the model still goes to onResult, whose
                    // branch follows hm_valid. The return skips caching.
                    if (!HMRequest.checkResult(needToastMSG, response, activity)) {
                        Logger.t("HMRequest").e(
                            "error\nurl:$fullURL$headerLog\n" + GsonUtil.instance.toJson(response)
                        )
                        if (needCallBack) {
                            if (activity == null || !activity.isFinishing && !activity.isDestroyed) {
                                // The cast assumes the parsed model is a ChatRoomModel; a mismatch
                                // throws and is swallowed by the catch below.
                                onResult(response as ChatRoomModel)
                            }
                        }
                        return
                    }
                    if (cache) {
                        Cacher.set(fullURL, response)
                    }
                    if (activity == null || !activity.isFinishing && !activity.isDestroyed) {
                        onResult(response as ChatRoomModel)
                    }
                } catch (e: Exception) {
                    if (HMApp.debugMode) {
                        e.printStackTrace()
                    }
                    if (!TextUtils.isEmpty(e.message)) {
                        Logger.e("" + e.message)
                    }
                }
            }
        }, 0)


    }

    /**
     * Receives a pushed message. Messages for other rooms are ignored, but the method still
     * returns true for every message. All handling is moved to the UI thread.
     */
    fun onRecvMsg(msg: MessageLocalData): Boolean {
        val isPublicRoom = msg._roomId() == chatRoomId
        Logger.e("public room onRecvMsg:" + isPublicRoom)
        if (isPublicRoom) {
            runOnUiThread {
                when (msg.type) {
                    // Notice messages are rendered from HTML to text and queued for the marquee.
                    MessageType.TYPE_NOTICE_106 -> addNotice(UIHelper.parse2HtmlSpanned(msg._data())?.toString())
                    MessageType.TYPE_ROOM_MANAGER_107 -> {

                        // Room manager events act on the current user only when the event uid
                        // matches App.instance.uid.
                        val recvUid = msg._data()?.uid
                        when (msg._data()?.type) {
                            MessageType.TYPE_ROOM_USER_GAG_ON_8 -> {
                                //禁言了
                                val notice = ContentLocalData.createNotice("[${msg._data()?.nick}]被禁言两小时")
                                    .let {
                                        UIHelper.parse2HtmlSpanned(it)
                                    }

                                addNotice(notice?.toString())

                                if (recvUid == App.instance.uid) {
                                    banned_time = AppCode.default_gag_time
                                    checkBanned()
                                }
                            }
                            MessageType.TYPE_ROOM_USER_GAG_OFF_9 -> {
                                if (recvUid == App.instance.uid) {
                                    // Setting 0 makes checkBanned stop the timer and restore the
                                    // input bar.
                                    banned_time = 0
                                    checkBanned()
                                }
                            }
                            MessageType.TYPE_ROOM_USER_KICK_5 -> {
                                if (recvUid == App.instance.uid) {
                                    // The screen closes first, then MainActivity, if present,
                                    // shows the removal dialog.
                                    finish()
                                    MainActivity.instance?.onMessageDialog("您已被请出房间")
                                }
                            }

                        }


                    }

                    else -> {
                        // Any other message type is appended to the list and the room chat is
                        // marked read.
                        appendMessage(msg)
                        ChatDao.getInstance().read(
                            ChatType.textRoom,
                            App.instance.uid,
                            chatRoomId
                        )
                    }
                }

            }

        }

        return true
    }

    /**
     * 聊天记录

     * @param updateDB   是否会更新到数据库
     */
    private fun appendMessage(
        msg: MessageLocalData,
        updateDB: Boolean = true
    ) {
        // Messages are de-duplicated by id with a linear scan, so a repeated push is dropped
        // before any database write.
        for (pos in adapter.data.indices) {
            val item = adapter.data[pos] as MessageLocalData
            if (item.id == msg.id) {
                return
            }
        }
        // data_json is refreshed from the data object before saving, so the stored row matches the
        // message.
        msg.data_json = msg.dataToJson()
        if (updateDB) {
            // If the database write fails, the message is not shown either.
            if (!MessageDao.getInstance().createOrUpdate(msg)) {
                return
            }
            // Updates the room's chat list summary with this message's content and timestamp; ts
            // must be non-null here.
            ChatLocalData.log(
                true,
                ChatType.textRoom,
                App.instance.uid,
                chatRoomId,
                chatRoomName,
                chatRoomHead,
                msg._data()._content(),
                msg.ts !!.toLong()
            )
        }
        // Adding and scrolling are posted to the UI thread, so callers on other threads are
        // handled.
        runOnUiThread {
            adapter.addData(msg)
            scrollToBottom()
        }
    }

    fun scrollToBottom() {
        val layoutManager =
            findViewById<RecyclerView>(android.R.id.list).layoutManager as HMLinearLayoutManager
        // Jumps without animation so the last data row sits at the top edge of the viewport,
        // offset 0.
        layoutManager.scrollToPositionWithOffset(getBottomDataPosition(), 0)
    }

    private fun smoothScrollToBottom() {
        // Returns at once when there are no messages, so no scroll is posted.
        if (adapter.data.isEmpty()) {
            return
        }
        findViewById<RecyclerView>(android.R.id.list).post {
            findViewById<RecyclerView>(android.R.id.list).smoothScrollToPosition(
                getBottomDataPosition()
            )
        }
    }

    /**
     * RecyclerView真实数据的底部position
     */
    private fun getBottomDataPosition(): Int {
        // Headers come before data, so with 1 header and 20 messages the last message is at
        // position 1 + 20 - 1 = 20.
        val headerLayoutCount = adapter.headerLayoutCount
        return headerLayoutCount + adapter.data.size - 1
    }

    override fun finish() {
        super.finish()
        // Clearing the statics here stops later pushes from reaching a closing screen.
        instance = null
        missMessage = null
    }

    /**
     * Repeats the static cleanup for destruction without finish, stops the marquee, clears the
     * cached joined room id and leaves the room on the server side.
     */
    override fun onDestroy() {
        super.onDestroy()
        instance = null
        missMessage = null
        try {
            findViewById<HorizontalMarqueeView>(R.id.mq_notice).stopRoll()
        } catch (e: Exception) {
        }
        Cacher.set(AppCode.joinedChatRoomId, null)
        ChatRoomController.exitChatRoom(chatRoomId, 1)
    }

}
