/*
 * Runs a one-to-one chat screen. The target user comes from the intent. Cached messages are read
 * page by page from MessageDao into a multi-type adapter, with older pages inserted above the
 * current ones when the user pulls up. Text, phrase, location, gift and expression messages all go
 * through doSend. doSend posts the serialized message, and on success appendMessage saves it,
 * updates the chat list and shows it. The companion object holds the live instance, a reload flag
 * and a phrase cache, so other code can push incoming messages through onRecvMsg or force a reload
 * on the next onResume. loadByIntent must set chatUid before any request or DAO query uses it.
 */
package com.ralnevan.chujian.ui.activity.message

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import com.chad.library.adapter.base.listener.OnUpFetchListener
import com.hm.amap.location.LocationController
import com.hm.library.app.Cacher
import com.hm.library.app.HMApp
import com.hm.library.base.BaseActivity
import com.hm.library.expansion.then
import com.hm.library.http.HMRequest
import com.hm.library.http.Method
import com.hm.library.http.okhttp.OkHttpUtils
import com.hm.library.http.okhttp.builder.OkHttpRequestBuilder
import com.hm.library.http.okhttp.callback.Callback
import com.hm.library.ui.resource.recyclerView.HMLinearLayoutManager
import com.hm.library.ui.resource.view.ActionSheetDialog
import com.hm.library.util.ArgumentUtil
import com.hm.library.util.GsonUtil
import com.hm.library.util.TextUtil
import com.orhanobut.logger.Logger
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.app.AppCode
import com.ralnevan.chujian.config.ChatType
import com.ralnevan.chujian.config.MessageConfig
import com.ralnevan.chujian.config.MessageGroup
import com.ralnevan.chujian.config.MessageType
import com.ralnevan.chujian.controller.MessageController
import com.ralnevan.chujian.controller.ResourceController
import com.ralnevan.chujian.db.dao.ChatDao
import com.ralnevan.chujian.db.dao.MessageDao
import com.ralnevan.chujian.db.model.ChatLocalData
import com.ralnevan.chujian.db.model.MessageLocalData
import com.ralnevan.chujian.http.GiftListModel
import com.ralnevan.chujian.http.HttpUrl
import com.ralnevan.chujian.http.CallInitModel
import com.hm.library.http.okhttp.request.RequestCall
import com.google.gson.Gson
import kotlin.jvm.internal.Ref
import com.ralnevan.chujian.ui.activity.friend.detail.FriendDetailActivity
import com.ralnevan.chujian.ui.activity.message.adapter.ChatBizClickListener
import com.ralnevan.chujian.ui.activity.message.adapter.ChatProviderMultiAdapter
import com.ralnevan.chujian.ui.helper.MessageHelper
import com.ralnevan.chujian.ui.helper.UIHelper
import com.ralnevan.chujian.ui.view.dialog.CallDialog
import com.ralnevan.chujian.ui.view.dialog.ChatPhraseDialog
import com.ralnevan.chujian.ui.view.dialog.ExpressionDialog
import com.ralnevan.chujian.ui.view.dialog.GiftDialog
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.android.synthetic.main.activity_chat.*
import okhttp3.Call
import okhttp3.Response
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.sdk27.coroutines.onTouch
import org.jetbrains.anko.startActivity
import org.json.JSONObject

/**
 * 会话
 */
class ChatActivity : BaseActivity() {

    /**
     * Assigned only in initAdapter, so loadData, appendMessage and the scroll helpers must not run
     * before initUI has built it.
     */
    lateinit var adapter: ChatProviderMultiAdapter
    /**
     * The value -1 means no ID extra was given, and loadByIntent rejects it.
     */
    var chatUid = -1
    /**
     * Read from the OBJ extra and set to 2 when the extra is absent.
     */
    var chatSex = 0
    var chatName: String? = null
    var chatHead: String? = null

    /**
     * Filled from the user_getUserInfo reply and reset to 0 when a new intent arrives. isBlack ==
     * 1 marks the user as blacklisted and picks the menu label, and the two prices are handed to
     * CallDialog.checkBalance.
     */
    var isFollow = 0
    var isBlack = 0
    var videoPrice = 0
    var voicePrice = 0

    // Forms used by this package's callback classes (CallInitCallback, DoBlackCallback, RefreshUserInfoCallback, ChatActivityMoreSheet)
    @set:JvmName("setFollowProp") var follow by this::isFollow
    /**
     * Both properties delegate to the plain fields through property references. The JvmName on
     * each setter keeps the generated setter from clashing with the explicit setBlack(Int) below.
     */
    @set:JvmName("setBlackProp") var black by this::isBlack
    /**
     * Same effect as assigning black.
     */
    @JvmName("setBlackFn") fun setBlack(type: Int) { isBlack = type }
    /**
     * The Kotlin properties already generate getChatUid and the other getters, so these explicit
     * functions need their own JVM names to compile.
     */
    @JvmName("getChatUidFn") fun getChatUid() = chatUid
    @JvmName("getChatNameFn") fun getChatName() = chatName
    @JvmName("getChatHeadFn") fun getChatHead() = chatHead
    @JvmName("getVoicePriceFn") fun getVoicePrice() = voicePrice
    @JvmName("getVideoPriceFn") fun getVideoPrice() = videoPrice

    companion object {
        /**
         * Shared by every instance. doPhrase fills it on first use, and finish clears it.
         */
        var phraseList: ArrayList<String>? = null//常用语

        /**
         * Set in setUIParams and cleared in finish, so it is non-null only while a chat screen is
         * open.
         */
        var instance: ChatActivity? = null
        /**
         * When true, the next onResume clears the flag and reloads from page 0.
         */
        var needRefresh = false
    }

    /**
     * Service chat hides the menu, the function bar and the expression icon, and skips loading
     * user info and gifts.
     */
    fun isServiceChat(): Boolean {
        return chatUid == MessageConfig.SERVICE_CHAT_ID
    }

    override fun setUIParams() {
        setStatusBarBgColor(Color.WHITE)
        setStatusBarDarkTheme(true)
        layoutResID = R.layout.activity_chat
        instance = this
    }

    override fun onResume() {
        super.onResume()
        //取消通知栏通知
        MessageController.cleanNotificationById(chatUid.toString())
        ChatDao.getInstance().read(ChatType.biunique, App.instance.uid, chatUid)
        refreshUnReadCount()
        App.instance.refreshMyWallet()
        if (needRefresh) {
            needRefresh = false
            // Resetting to page 0 makes loadData clear the list and scroll to the bottom, rather
            // than prepend.
            page = 0
            loadData()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Logger.e("onNewIntent")
        // The activity is reused for another user, so fields from the previous chat are zeroed
        // first. refreshUserInfo then refills them, except in service chat, where no request is
        // made.
        if (loadByIntent(intent)) {
            isFollow = 0
            isBlack = 0
            videoPrice = 0
            voicePrice = 0
            tv_nickname.text = TextUtils.isEmpty(chatName).then(App.app_name) ?: chatName
            // Restores the views that a previous service chat may have hidden.
            if (!isServiceChat()) {
                tv_menu.visibility = View.VISIBLE
                iv_expression.visibility = View.VISIBLE
            }
            refreshUserInfo()
            needRefresh = true
            // Called directly so the new chat is marked read and reloaded through the needRefresh
            // branch.
            onResume()
        }
    }

    override fun checkParams(): Boolean {
        return loadByIntent(intent)
    }

    private fun loadByIntent(intent: Intent?) : Boolean{
        // A null intent is rejected without showing a warning or finishing.
        if(intent == null){
            return false
        }
        chatUid = intent.getIntExtra(ArgumentUtil.ID, -1)
        // A missing ID shows a warning and closes the screen after a 500 ms delay.
        if (chatUid == -1) {
            showTipsWarning("缺少参数")
            finish(500L)
            return false
        }
        chatName = intent.getStringExtra(ArgumentUtil.TITLE)
        chatHead = intent.getStringExtra(ArgumentUtil.URL)
        chatSex = intent.getIntExtra(ArgumentUtil.OBJ, 2)
        // Service chat replaces whatever name the intent carried with a fixed title.
        if (isServiceChat()) {
            initServiceChat()
        }
        return true
    }

    private fun initServiceChat() {
        chatName = "官方客服"
        tv_menu.visibility = View.GONE
        layout_bottom_fuction.visibility = View.GONE
        iv_expression.visibility = View.INVISIBLE
        // Resets the cached count of service messages to 0.
        Cacher.set(AppCode.countServiceMessage, 0)
    }

    override fun initUI() {
        // then yields App.app_name when the name is empty and null otherwise, so the elvis falls
        // through to chatName.
        tv_nickname.text = TextUtils.isEmpty(chatName).then(App.app_name) ?: chatName
        //刷新未读数角标
        refreshUnReadCount()

        bindClicker(R.id.tv_send, R.id.layout_back)
        ed_input.filters = UIHelper.getInputFilters()
        //获取焦点时 收起底部功能栏
        ed_input.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                layout_bottom_fuction.visibility = View.GONE
            }
        }

        layout_top_center.onClick {
            //非客服聊天界面
            if (!isServiceChat()) {
                //查看用户信息
                startActivity<FriendDetailActivity>(ArgumentUtil.ID to chatUid)
            }
        }

        tv_menu.onClick {
            // The blacklist state is captured when the sheet opens, and the single item requests
            // the opposite state.
            val black = isBlack == 1
            ActionSheetDialog(this@ChatActivity).builder()
                    .addSheetItem(if (black) "取消拉黑" else "拉黑", Color.RED, object : ActionSheetDialog.OnSheetItemClickListener {
                        override fun onClick(which: Int) {
                            doBlack(if (black) 0 else 1)
                        }
                    })
                    .show()
        }

        bindClicker(R.id.layout_location, R.id.layout_red_envelope, R.id.layout_gift, R.id.iv_more, R.id.layout_video, R.id.layout_voice, R.id.layout_phrase, R.id.iv_expression)
        // Marks the chat read here as well as in onResume.
        ChatDao.getInstance().read(ChatType.biunique, App.instance.uid, chatUid)

        refreshUserInfo()
        loadGift()
        // The base initUI runs inside list.post, after the list has been laid out with the new
        // adapter.
        initAdapter {
            super.initUI()
        }
    }

    fun doBlack(type: Int) {
        val params = App.instance.createParamsByTokenAndUid()
        params["blackUser"] = chatUid
        params["type"] = type
        request(HttpUrl.user_blackUser, params, this) {
            // isBlack changes only when the reply parses and its code is 0. A failure or a refusal
            // leaves the menu label unchanged.
            if (runCatching { JSONObject(it) }.getOrNull()?.optInt("code", -1) == 0) {
                isBlack = type
            }
        }
    }

    private fun loadGift() {
        if (isServiceChat()) {
            return
        }
        val params = App.instance.createParamsByTokenAndUid()
        request(HttpUrl.messages_getGifts, params, this) {
            // The list GiftDialog shows (as LoadGiftCallback does); an unparseable reply keeps the cached one.
            runCatching { GsonUtil.instance.fromJson(it, GiftListModel::class.java) }.getOrNull()?.takeIf { m -> m.valid }?.let { m -> GiftDialog.giftList = m.data!!.gift }
        }
    }


    private fun refreshUserInfo() {
        if (isServiceChat()) {
            return
        }
        val params = App.instance.createParamsByTokenAndUid()
        params["userId"] = chatUid
        request(HttpUrl.user_getUserInfo, params, this) {
            // Bad JSON or a missing data object leaves every field as it was, and each missing key
            // keeps its current value.
            val data = runCatching { JSONObject(it) }.getOrNull()?.optJSONObject("data") ?: return@request
            isFollow = data.optInt("isFollow", isFollow)
            isBlack = data.optInt("isBlack", isBlack)
            videoPrice = data.optInt("videoPrice", videoPrice)
            voicePrice = data.optInt("voicePrice", voicePrice)
        }
    }

    /**
     * 组装并发起网络请求，成功时回调响应内容
     */
    private fun request(url: String, params: HashMap<String, Any>, activity: Activity?,
                        onFail: () -> Unit = {}, onSuccess: (String) -> Unit): RequestCall {
        // Headers are built from the params. GET uses a get builder, and every other method uses
        // post, which sends JSON when the method is POST_JSON.
        val header = App.instance.createHeader(params)
        val method = HMRequest.method
        val builder: OkHttpRequestBuilder<*> = when (method) {
            Method.GET -> OkHttpUtils.get()
            else -> OkHttpUtils.post(method == Method.POST_JSON)
        }
        for (key in params.keys) {
            // Every value is sent as its toString(), so a null value becomes the text "null".
            builder.addParams(key, params[key].toString())
        }
        // Only header keys are logged. The trailing character is cut, so with no headers
        // "\nheader:" (8 chars) becomes "\nheader".
        var headerLog = "\nheader:"
        for (key in header.keys) {
            builder.addHeader(key, header[key])
            //日志中不输出请求头的值
            headerLog = "$headerLog$key=***&"
        }
        headerLog = headerLog.substring(0, headerLog.length - 1)
        builder.addHeader("User-Agent", HMApp.deviceInfo.toString())
        //日志中不输出携带token的请求参数
        Logger.t("HMRequest").w("${Date()}\n$method\nurl:$url$headerLog")
        val call = builder.url(url).build()
        call.connTimeOut(HMRequest.connTimeOut)
        call.readTimeOut(HMRequest.readTimeOut)
        call.writeTimeOut(HMRequest.writeTimeOut)
        //登记到界面的请求列表 并移除已响应的请求
        if (activity is BaseActivity && !activity.isFinishing && !activity.isDestroyed) {
            try {
                val callList = activity.hmRequstCallList
                // Loops backwards so that removeAt does not shift the entries not yet checked.
                // Calls that have already responded are dropped before the new one is added.
                for (i in callList.size - 1 downTo 0) {
                    if (callList[i].hasResponsed()) {
                        callList.removeAt(i)
                    }
                }
                activity.hmRequstCallList.add(call)
            } catch (e: Exception) {
            }
        }
        // The body is read as a string. A transport error calls onFail, and a response calls
        // onSuccess with that string. The request id is 0.
        call.execute(object : Callback<String>() {
            override fun parseNetworkResponse(response: Response, id: Int): String {
                return response.body()!!.string()
            }

            override fun onError(call: Call, e: Exception, id: Int) {
                onFail()
            }

            override fun onResponse(response: String, id: Int) {
                onSuccess(response)
            }
        }, 0)
        // The call is returned so that doCall can pass it to CallInitCallback.
        return call
    }

    private fun refreshUnReadCount() {
        // Counts unread messages across all one-to-one chats, not only this one. For example, 150
        // shows "99+" and 0 hides the badge while keeping its space.
        var unreadCount = ChatDao.getInstance().unreadCountAll(ChatType.biunique, App.instance.uid)
        // The view is updated on the UI thread, so this method can be called from onRecvMsg or any
        // other caller.
        runOnUiThread {
            if (unreadCount > 0L) {
                if (unreadCount > 99L) {
                    tv_count.text = "99+"
                } else {
                    tv_count.text = unreadCount.toString() + ""
                }
                tv_count.visibility = View.VISIBLE
            } else {
                tv_count.visibility = View.INVISIBLE
            }
        }
    }

    private fun initAdapter(callBack: () -> Unit) {
        list.layoutManager = HMLinearLayoutManager(this)
        adapter = ChatProviderMultiAdapter()
        list.adapter = adapter
        adapter.upFetchModule.setOnUpFetchListener(object : OnUpFetchListener {
            override fun onUpFetch() {
                Logger.e("upFetchModule")
                // Each up-fetch asks for the next, older page, which loadData inserts at the top.
                page++
                loadData()
            }
        })
        adapter.upFetchModule.isUpFetchEnable = true
        ChatBizClickListener.bindAdapter(this, adapter)
        // Defers the callback until the RecyclerView has run its first layout pass.
        list.post {
            callBack()
        }
        // Touching the message list collapses the function bar.
        list.onTouch { _, _ ->
            if (layout_bottom_fuction.visibility == View.VISIBLE) {
                layout_bottom_fuction.visibility = View.GONE
            }
        }
    }

    fun playGift(giftId: Int, giftName: String? = null) {
        // Plays the animation for giftId in sv_gift.
        ResourceController.playGift(sv_gift, giftId)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.layout_back -> finish()
            R.id.tv_send -> doSendText(ed_input.text.toString())
            R.id.iv_more -> {//更多点击
                if (layout_bottom_fuction.visibility == View.VISIBLE) {
                    layout_bottom_fuction.visibility = View.GONE
                } else {
                    layout_bottom_fuction.visibility = View.VISIBLE
                }
            }
            // These five actions first collapse the bar and then dispatch again on the same id.
            R.id.layout_phrase//常用语
            , R.id.layout_red_envelope//发送红包
            , R.id.layout_gift//礼物
            , R.id.layout_video//视频通话
            , R.id.layout_voice -> {//语音通话
                layout_bottom_fuction.visibility = View.GONE
                when (v?.id) {
                    R.id.layout_phrase -> doPhrase()//常用语
                    R.id.layout_red_envelope -> //发送红包
                        startActivity<RedEnvelopeSendActivity>(ArgumentUtil.ID to chatUid)
                    R.id.layout_gift -> doGift()//礼物
                    R.id.layout_video -> {//视频通话
                        // The call starts only through the callback given to
                        // CallDialog.checkBalance, together with the price for that call type.
                        CallDialog.checkBalance(this@ChatActivity, videoPrice) {
                            doCall(MessageHelper.call_Mode_Video)
                        }
                    }
                    R.id.layout_voice -> {//语音通话
                        CallDialog.checkBalance(this@ChatActivity, voicePrice) {
                            doCall(MessageHelper.call_Mode_Voice)
                        }
                    }
                }
            }
            R.id.layout_location -> {//定位
                layout_bottom_fuction.visibility = View.GONE
                doLocation()
            }
            R.id.iv_expression -> {//表情
                layout_bottom_fuction.visibility = View.GONE
                doExpression()
            }
        }
    }

    /**
     * page is the zero-based page index passed to MessageDao.findList. Each page holds pageSize
     * rows.
     */
    var pageSize = 20
    var page = 0

    private fun doCall(callMode: Int) {
        showLoading("请稍候",false,false)
        // The session id is a 14-digit local timestamp, then "-", then the caller's uid.
        val format = SimpleDateFormat("yyyyMMddHHmmss")
        val call_ssid = format.format(Date()) + "-" + App.instance.uid

        val params = App.instance.createParamsByTokenAndUid()
        params["to"] = chatUid
        params["ssid"] = call_ssid
        params["type"] = callMode
        // Declared lateinit so that the success lambda can refer to the call that request returns
        // and pass it on.
        lateinit var call: RequestCall
        call = request(HttpUrl.call_callout, params, this, onFail = { hideLoading() }) {
            hideLoading()
            // Loading is hidden first, then the reply is parsed as CallInitModel and handed to
            // CallInitCallback with the ssid and call mode.
            CallInitCallback(call, HMRequest.method, HttpUrl.call_callout, Ref.ObjectRef(), HttpUrl.call_callout, this, true, true, false, this, call_ssid, callMode)
                .onResponse(Gson().fromJson(it, CallInitModel::class.java), 0)
        }
    }

    private fun doExpression() {
        ExpressionDialog(this).getBuilder()
                .setCallback {
                    doSendExpression(it)
                }.show()
    }

    private fun doGift() {
        GiftDialog(this).getBuilder()
                .setToUserId(chatUid)
                .setToUserName(chatName)
                .setToUserHead(chatHead)
                .setCallback {
                    // A null selection sends nothing.
                    if (it != null) {
                        doSendGift(it.id, it.name, it.price)
                    }
                }.show()
    }

    private fun doLocation() {
        val location = LocationController.instanse?.location
        // With no location from LocationController, a warning is shown and nothing is sent.
        if (location == null) {
            showTipsWarning("获取当前位置失败，请确认是否已开启并授权定位功能")
            return
        }
        ActionSheetDialog(this).builder()
                .setTitle(location.street)
                .addSheetItem("确定", Color.RED, object : ActionSheetDialog.OnSheetItemClickListener {
                    override fun onClick(which: Int) {
                        // Confirming sends the longitude, latitude and street shown in the sheet
                        // title.
                        doSendLocation(location.longitude, location.latitude, location.street)
                    }
                })
                .show()
    }


    /**
     * 常用语
     */
    private fun doPhrase() {
        // Phrases are fetched from the server, keyed by the user's own sex, only while the cache
        // is null or empty.
        if (phraseList == null || phraseList!!.size == 0) {
            val params = App.instance.createParamsByTokenAndUid()
            params["sex"] = App.instance.uSex
            request(HttpUrl.messages_getChatUpMessage, params, this) {
                // An unparseable reply or a missing data array leaves the cache unset, and no
                // dialog opens.
                val array = runCatching { JSONObject(it) }.getOrNull()?.optJSONArray("data") ?: return@request
                val phrases = ArrayList<String>()
                for (i in 0 until array.length()) {
                    phrases.add(array.optString(i))
                }
                phraseList = phrases
                showPhraseDialog(phraseList)
            }
        } else {
            showPhraseDialog(phraseList)
        }
    }

    fun showPhraseDialog(list: ArrayList<String>?) {
        // A null or empty list shows no dialog.
        if (list != null && list.size != 0) {
            ChatPhraseDialog(this@ChatActivity)
                    .getBuilder()
                    .setList(list)
                    .setCallback {
                        // The callback gives the index of the chosen phrase, which is sent as a
                        // text message.
                        doSendText(list[it])
                    }.show()
        }
    }


    override fun loadData() {
        // Marks an up-fetch in progress until the delayed block below clears it.
        adapter.upFetchModule.isUpFetching = true
        // The DB read happens at once. The rows are applied to the adapter 300 ms later on the
        // list's handler.
        var dataList = MessageDao.getInstance().findList(MessageGroup.cache, App.instance.uid, chatUid, page, pageSize)
        list.postDelayed({
            //填充缓存数据
            if (page == 0) {
                // Page 0 clears the list and re-enables up-fetch before inserting the newest rows.
                adapter.setList(null)
                adapter.upFetchModule.isUpFetchEnable = true
            }
            if (!dataList.isEmpty()) {
                adapter.addData(0, dataList)
            }

            // A short page ends paging. For example, 12 rows against a page size of 20 disables
            // up-fetch.
            if (dataList.size < pageSize) {//表示没有更多
                adapter.upFetchModule.isUpFetchEnable = false
            }
            //本地数据加载
            if (page == 0) {
                // Only the first page scrolls to the bottom. Older pages keep the current scroll
                // position.
                scrollToBottom()
            }
            adapter.upFetchModule.isUpFetching = false
        }, 300)
    }

    /**
     * 发送文本消息
     */
    private fun doSendText(content: String?) {
        // Empty or null text is ignored.
        if (TextUtil.isEmpty(content)) {
            return
        }
        doSend(MessageHelper.createTextInfo(chatUid, content!!))
    }

    /**
     * 发送位置消息
     */
    private fun doSendLocation(lng: Double, lat: Double, addr: String) {
        doSend(MessageHelper.createLocationInfo(chatUid, lng, lat, addr))
    }

    /**
     * 发送礼物
     */
    private fun doSendGift(giftId: Int, giftName: String?, cost: Int) {
        // An empty gift name is replaced by the default label.
        var name = TextUtils.isEmpty(giftName).then("礼物") ?: giftName!!
        doSend(MessageHelper.createGiftInfo(chatUid, giftId, name, cost))
    }

    /**
     * 表情消息
     */
    private fun doSendExpression(emId: Int) {
        doSend(MessageHelper.createExpressionInfo(chatUid, emId))
    }

    /**
     * 发送消息总流程
     */
    fun doSend(info: MessageLocalData?, callBack: (sendSuccess : Boolean) -> Unit = {}) {
        // The bar is collapsed even when info is null.
        if (layout_bottom_fuction.visibility == View.VISIBLE) {
            layout_bottom_fuction.visibility = View.GONE
        }
        if (info == null) {
            return
        }
        val params = App.instance.createParamsByTokenAndUid()
        params["info"] = GsonUtil.instance.toJson(info)
        // On a transport failure the callback receives false. No activity is passed, so the call
        // is not tracked.
        request(HttpUrl.messages_chatMessages, params, null, onFail = { callBack(false) }) {
            val reply = runCatching { JSONObject(it) }.getOrNull() // a refusal (code != 0) shows its hint, as DoSendCallback does
            // Bad JSON makes reply null, and null != 0, so a malformed reply also reports failure,
            // with a null hint.
            if (reply?.optInt("code", -1) != 0) return@request callBack(false).also { showTipsWarning(reply?.optString("hint")) }
            callBack(true)
            // The message is appended only after the server accepts it.
            appendMessage(info)
        }
    }

    /**
     * 添加数据到界面
     */
    fun appendMessage(msg: MessageLocalData, updateDB: Boolean = true) {
        //确认消息列表中 是否已存在此消息
        for (i in 0..adapter.data.size - 1) {
            // A message already in the adapter with the same id is ignored, which makes repeated
            // deliveries harmless.
            if (adapter.data[i].id == msg.id) {
                return
            }
        }
        // The payload is serialized into data_json before it is saved or shown.
        msg.data_json = msg.dataToJson()
        //更新DB
        if(updateDB){
            // If the save fails, the message is neither logged to the chat list nor shown.
            if (!MessageDao.getInstance().createOrUpdate(msg)) {
                return
            }
            //更新聊天列表
            if (!isServiceChat()) {
                // The chat list entry gets this message's content as a preview and its timestamp,
                // except in service chat.
                ChatLocalData.log(
                    true,
                    ChatType.biunique,
                    App.instance.uid,
                    chatUid,
                    chatName,
                    chatHead,
                    msg._data()._content(),
                    msg.ts
                )
            }
        }
        //更新消息列表
        MessageFragment.needRefresh = true
        //更新聊天界面
        runOnUiThread {
            // Adapter and scroll changes run on the UI thread because onRecvMsg may call this from
            // elsewhere.
            adapter.addData(msg)
            scrollToBottom()
            //播放礼物
            if (msg.type == MessageType.TYPE_GIFT_203) {
                // A gift message plays its animation on arrival and when sent.
                playGift(msg._data().giftid)
            }
        }
    }

    /**
     * Returns true when the message belongs to the open chat. It is then marked read and appended
     * without a DB write. Otherwise only the unread badge is refreshed.
     */
    fun onRecvMsg(msg: MessageLocalData) : Boolean{
        MessageFragment.needRefresh = true
        var fromUid = msg._fromUid()
        if (fromUid == chatUid) {
            //更新DB 已读
            ChatDao.getInstance().read(ChatType.biunique, App.instance.uid, chatUid)
            //更新界面
            appendMessage(msg, false)
            return true
        } else {
            refreshUnReadCount()
            return false
        }
    }

    fun scrollToBottom() {
        // Jumps with no animation. The offset of 0 puts the last message at the top of the
        // viewport.
        var hMLinearLayoutManager = list.layoutManager as HMLinearLayoutManager
        hMLinearLayoutManager.scrollToPositionWithOffset(getBottomDataPosition(), 0)
    }

    private fun smoothScrollToBottom() {
        // An empty list does nothing, and the scroll is posted until after layout.
        if (adapter.data.isEmpty()) {
            return
        }
        list.post {
            list.smoothScrollToPosition(getBottomDataPosition())
        }
    }

    private fun getBottomDataPosition(): Int {
        // Headers are counted. For example, 1 header and 10 messages gives position 10, and no
        // headers with no data gives -1.
        return adapter.headerLayoutCount + adapter.data.size - 1
    }

    override fun finish() {
        // Clearing the phrase cache here makes the next chat screen fetch phrases again.
        super.finish()
        instance = null
        phraseList = null
    }

}
