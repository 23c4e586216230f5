/*
 * Runs the voice chat room screen. It reads the room from the shared companion `room`, plus an id
 * and title from the launching intent, then draws the host card, the mic seats, the online-user
 * strip, the notice marquee and the message list. Pushed room messages reach onRecvMsg, which
 * filters by room id and sends seat, mute, ban, kick and close events into updateOnMicList. That
 * method changes room.online and the local onMic and banned_time, then redraws the seats, the host
 * mic badge, the bottom bar and the ban countdown. Outgoing text, expressions and gifts go through
 * doSend, while seat and moderation actions go through RoomController.doRoomManage or doBanned.
 * `room` must be set before launch, and doDestroy, reached from finish, from onPause while
 * finishing and from onDestroy, leaves the room unless the user is host or on a mic.
 */
package com.ralnevan.chujian.ui.activity.chatroom.priv

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spanned
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.hm.library.base.BaseActivity
import com.hm.library.expansion.show
import com.hm.library.expansion.then
import com.hm.library.http.HMRequest
import com.hm.library.ui.resource.recyclerView.HMLinearLayoutManager
import com.hm.library.ui.resource.round.RoundImageView
import com.hm.library.ui.resource.view.ActionSheetDialog
import com.hm.library.ui.resource.view.BaseDialog
import com.hm.library.util.ArgumentUtil
import com.hm.library.util.GsonUtil
import com.hm.library.util.ViewTool
import com.lzf.easyfloat.permission.PermissionUtils
import com.orhanobut.logger.Logger
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.app.AppCode
import com.ralnevan.chujian.config.MessageType
import com.ralnevan.chujian.config.OSSConfig
import com.ralnevan.chujian.controller.ChatRoomController
import com.ralnevan.chujian.controller.ResourceController
import com.ralnevan.chujian.controller.RoomController
import com.ralnevan.chujian.controller.VoiceController
import com.ralnevan.chujian.db.model.ContentLocalData
import com.ralnevan.chujian.db.model.MessageLocalData
import com.ralnevan.chujian.expansion.showHead
import com.ralnevan.chujian.http.ChatRoomData
import com.ralnevan.chujian.http.GiftData
import com.ralnevan.chujian.http.HttpUrl
import com.ralnevan.chujian.http.UserInfo
import com.ralnevan.chujian.ui.activity.MainActivity
import com.ralnevan.chujian.ui.activity.friend.detail.FriendDetailActivity
import com.ralnevan.chujian.ui.activity.message.adapter.ChatBizClickListener
import com.ralnevan.chujian.ui.activity.message.adapter.ChatProviderMultiAdapter
import com.ralnevan.chujian.ui.activity.mine.personal.PersonalDeatilActivity
import com.ralnevan.chujian.ui.helper.MessageHelper
import com.ralnevan.chujian.ui.helper.UIHelper
import com.ralnevan.chujian.ui.view.dialog.ExpressionDialog
import com.ralnevan.chujian.ui.view.dialog.GiftDialog
import com.ralnevan.chujian.ui.view.dialog.ImageTextDialog
import com.ralnevan.chujian.ui.view.float_.RoomFloatView
import com.ralnevan.chujian.ui.view.marquee.VerticalMarqueeView
import kotlinx.android.synthetic.main.activity_chat_voice_room.*
import org.jetbrains.anko.sdk27.coroutines.onTouch
import org.jetbrains.anko.startActivity
import java.util.ArrayList

class VoiceRoomActivity : BaseActivity() {
    companion object {
        /**
         * A room message held outside the activity. initUI shows it once if its room id matches
         * chatRoomId: TYPE_NOTICE_106 goes to the marquee queue and any other type to the chat
         * list. It is then cleared whether or not it matched.
         */
        var missMessage: MessageLocalData? = null
        /**
         * Set in setUIParams and cleared by doDestroy only while it still points to that same
         * activity, so a newer room screen that replaced it is not wiped.
         */
        var instance: VoiceRoomActivity? = null
        /**
         * JvmName gives this function a different JVM name, because the accessor generated for
         * instance would also be getInstance and the two would clash.
         */
        @JvmName("getActivity") fun getInstance(): VoiceRoomActivity? = instance
        var needRefresh = false
        /**
         * Per-process flag, so the delayed floating-window permission check in initBottom is
         * scheduled at most once, even across recreated activities.
         */
        var hasCheckFloatAuth = false
        /**
         * Room state shared by the whole process. It must be filled before this activity starts,
         * because loadByIntent finishes the screen when it is null. It outlives the activity while
         * the user is host or on a mic, which is what isFloating relies on.
         */
        var room: ChatRoomData? = null

        /**
         * True when the float view is up, or when no activity exists but room is still set. &&
         * binds tighter than ||, so the second case needs both conditions.
         */
        fun isFloating(): Boolean {
            return RoomFloatView.isShowing() || instance == null && room != null
        }
    }


    /**
     * -1 means no room is loaded. doDestroy resets it to -1, so its exit logic runs once per
     * loaded room.
     */
    var chatRoomId: Int = -1
    var chatRoomName: String? = null

    /**
     * Copied from room.onMic and rewritten by updateOnMicList. 0 is off the mic, 1 is on with the
     * mic open, and 2 is on but drawn muted (red border, mic-off icon). isOnMic treats 1 and 2
     * alike.
     */
    var onMic: Int = 0

    /**
     * Set when this user's own mute toggle succeeds, so the next self update in updateOnMicList
     * keeps the mute button visible. updateOnMicList resets it after every call.
     */
    private var isSelfMute: Boolean = false

    fun isOnMic(): Boolean {
        return onMic > 0
    }

    /**
     * Admin status comes only from the app-wide user type being 2, not from anything in this room.
     */
    fun isAdmin(): Boolean {
        return App.instance.myType == 2
    }

    /**
     * False when room or its host is null, since a null hid never equals the current uid.
     */
    fun isHost(): Boolean {
        return room?.host?.hid == App.instance.uid
    }

    fun getHostId(): Int {
        return room?.host?.hid ?: 0
    }
    /**
     * Property form of getHostId. The JvmName avoids a JVM signature clash with the explicit
     * getHostId function.
     */
    @get:JvmName("hostIdProperty") val hostId: Int get() = getHostId()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keeps the display awake while the room screen is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun setUIParams() {
        setStatusBarDarkTheme(true)
        setSwipeBack(false)
        setFitSystemWindows(false)
        setLayoutResID(R.layout.activity_chat_voice_room)

        // Publishes this activity as the current room screen for isFloating and for outside
        // callers.
        instance = this
    }

    /**
     * A relaunch with a new intent reloads the id, title and state from room, then calls onResume
     * directly so the notice marquee restarts. If loading fails, the screen finishes instead.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        Logger.e("onNewIntent")

        if (loadByIntent(intent)) {
            needRefresh = true
            onResume()
        }
    }

    override fun checkParams(): Boolean {
        return loadByIntent(intent)
    }

    /**
     * Validates the launch. A missing id (-1) or a null shared room shows a warning, finishes the
     * screen after 500 and returns false. On success the ban countdown and mic state are copied
     * from room, so room must already describe this room id.
     */
    private fun loadByIntent(intent: Intent?): Boolean {

        if (intent == null) return false

        chatRoomId = intent.getIntExtra(ArgumentUtil.ID, -1)
        chatRoomName = intent.getStringExtra(ArgumentUtil.TITLE)

        if (chatRoomId == -1) {
            showTipsWarning("缺少参数1")
            finish(500)
            return false
        }
        if (room == null) {
            showTipsWarning("缺少参数2")
            finish(500)
            return false
        }

        banned_time = room!!.banned_time
        onMic = room!!.onMic

        return true
    }

    override fun initUI() {
        Logger.e("VoiceRoom initUI :${room?.roomId}")


        // An empty or null title hides the title view rather than showing blank text.
        if (TextUtils.isEmpty(chatRoomName)) {
            //没有房间名时隐藏标题
            tv_room_name.visibility = View.GONE
        } else {
            tv_room_name.text = chatRoomName
            tv_room_name.visibility = View.VISIBLE
        }

        bindClicker(R.id.iv_back, R.id.iv_exit, R.id.btn_submit, R.id.iv_expression, R.id.iv_more)

        bindClicker(R.id.layout_host, R.id.layout_online)

        bindClicker(R.id.btn_mic_mute, R.id.btn_mic_down)


        // Sets the ban banner and input bar from the banned_time copied out of room before the
        // lists are built.
        checkBanned()

        ed_input.filters = UIHelper.getInputFilters()

        // Focusing the text field collapses the extra bottom panel; the list's touch handler and
        // doSend do the same.
        ed_input.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                layout_bottom_fuction.visibility = View.GONE
            }
        }

        initNotice()

        initHostLayout()
        initOnMicLayout()
        initUserLayout()
        initBottom()


        initAdapter {
            // This callback runs after the list's current layout pass. A pending message for this
            // room is shown first, and any failure while showing it is only printed.
            try {
                //显示漏推消息
                if (missMessage != null && missMessage!!._roomId() == chatRoomId) {
                    if (missMessage?.type == MessageType.TYPE_NOTICE_106) {
                        addNotice(UIHelper.parse2HtmlSpanned(missMessage?._data()))
                    } else {
                        appendMessage(missMessage!!)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            //消除漏推消息
            missMessage = null

            // isInitedAdapter gates the notice restart in onResume, so onResume calls made before
            // this point do nothing. super.initUI runs last.
            isInitedAdapter = true
            super.initUI()
        }

        // Only non-hosts load gifts, matching the rule in onClick that a host cannot gift
        // themselves.
        if (isHost().not()) {
            // 加载礼物列表
            loadGift()
        }
    }


    /**
     * Fetches the gift catalogue into GiftData. A request error shows the server message and a
     * parse error is only logged. Either case schedules another attempt after 3000, so retries
     * continue until one succeeds.
     */
    private fun loadGift() {

        // 加载礼物列表
        val map = App.instance.createParamsByTokenAndUid()
        HMRequest.go(HttpUrl.messages_getGifts, map, App.instance.createHeader(map), activity = this, needCallBack = true) { success, response ->

            var refresh = false
            if (!success) {
                showTipsWarning(response.msg())
            } else {
                try {
                    GiftData.appendGifts(response.result)
                    refresh = true
                } catch (e: Exception) {
                    Logger.e(e.message.toString())
                }
            }

            if (refresh == false) {
                runDelayed({ loadGift() }, 3000)
            }
        }
    }

    /**
     * The animation for giftId is played in sv_gift by ResourceController.
     */
    private fun playGift(giftId: Int, giftName: String? = null) {
        ResourceController.playGift(sv_gift, giftId)
    }

    /**
     * Remaining ban seconds for this user; 0 or less means not banned. It starts at -1 until
     * loadByIntent copies the value from room.
     */
    var banned_time = -1
    /**
     * Draws the ban state. stopTimer runs first so only one countdown is active. When banned, a
     * timer lowers the count on each tick and keeps the input bar INVISIBLE, which keeps its
     * space. At 0 the timer stops and the method calls itself, taking the else branch. For
     * example, banned_time 3 ticks down through 2, 1 and 0, and then the bar returns.
     */
    fun checkBanned() {
        Logger.e("checkBanned：$banned_time")
        stopTimer()

        if (banned_time > 0) {
            tv_banned.text = "当前被禁言中，剩余${banned_time}秒"

            layout_banned.visibility = View.VISIBLE
            startTimer({
                banned_time -= 1

                Logger.e("checkBanned Timer：$banned_time")

                //更新剩余时间
                tv_banned.text = "当前被禁言中，剩余${banned_time}秒"

                // Visibility is set again on every tick, so the banner and the hidden input bar
                // hold for as long as the countdown runs.
                if (layout_banned.visibility != View.VISIBLE) {
                    layout_banned.visibility = View.VISIBLE
                }

                if (layout_bottom.visibility != View.INVISIBLE) {
                    layout_bottom.visibility = View.INVISIBLE
                }


                // Reaching 0 re-enters checkBanned, which lands in the not-banned branch.
                if (banned_time <= 0) {
                    stopTimer()
                    checkBanned()
                }
            }, 0, 1000)
        } else {
            // Not banned: the banner is gone, the input bar is visible and the extra panel is
            // collapsed.
            layout_banned.visibility = View.GONE
            layout_bottom.visibility = View.VISIBLE
            layout_bottom_fuction.visibility = View.GONE
        }
    }

    /**
     * Fallback notice text. initNotice wraps it in brackets and turns it into HTML for the
     * marquee.
     */
    private val default_notice_str = "温馨提示：欢迎来到语音聊天室，请勿发布涉黄信息，否则将追究您的民事乃至刑事责任，请确保您已满18周岁并遵守用户协议文明发言。"
    /**
     * Notices queued by addNotice. The marquee takes them as one batch when its current pass ends,
     * and the queue is cleared afterwards.
     */
    private var noticeList = ArrayList<Spanned>()
    private var notice_index = 0

    /**
     * Starts the marquee with the default notice and installs the end listener that picks what
     * plays next, once per marquee view. It is called from initUI and from onResume after the
     * adapter is ready, so the text restarts on each resume.
     */
    private fun initNotice() {
        val data = ContentLocalData.createNotice("[${default_notice_str}]")
        val html = UIHelper.parse2HtmlSpanned(data)

        if (TextUtils.isEmpty(html)) {
            return
        }


        //公告
        mq_notice.startWithText(html)

        // Guarded so repeated calls from onResume keep the first listener. That listener keeps the
        // html built on the first call.
        if (mq_notice.listener == null) {
            mq_notice.setListener(object : VerticalMarqueeView.MarqueeListener {
                override fun onEnd() {
                    try {
                        // A pass can end after the screen is gone. The static instance check stops
                        // work when it is null, finishing or destroyed.
                        if (instance == null || instance!!.isFinishing || instance!!.isDestroyed) {
                            return
                        }


                        // With nothing queued, the default notice plays again; otherwise the
                        // queued notices replace it for the next pass.
                        if (noticeList.isEmpty()) {
                            Logger.e("reset notice")
                            mq_notice.startWithText(html)
                        } else {
                            Logger.e("reset notice list")
                            mq_notice.updateList(noticeList)
                            noticeList.clear()
                        }
                    } catch (e: Exception) {

                    }
                }
            })
        }
    }

    /**
     * Queues a notice for the marquee; null or empty input is ignored.
     */
    private fun addNotice(notice: Spanned?) {
        if (TextUtils.isEmpty(notice)) {
            return
        }
        Logger.e("addNotice:$notice")

        noticeList.add(notice!!)
    }


    /**
     * Fills the host card from room.host. With no host the card is made INVISIBLE, so the layout
     * keeps its space.
     */
    private fun initHostLayout() {
        if (room?.host == null) {
            layout_host.visibility = View.INVISIBLE
            return
        }

        layout_host.visibility = View.VISIBLE

        val host = room!!.host!!

        // The default head for the host's sex appears at once and is replaced when OSSConfig
        // resolves the head URL.
        iv_host_head.showHead(null, UIHelper.defaultHead(host.sex))
        OSSConfig.headUrl(host.hid, host.headUrl) {
            iv_host_head.showHead(it, UIHelper.defaultHead(host.sex))
        }

        tv_host_nickname.text = host.nickName

        tv_host_id.text = "ID:${host.hid}"

        // The VIP badge shows only for isVip 1. Sex 1 picks the male icon and any other value the
        // female one.
        iv_host_vip.visibility = (host.isVip == 1).then(View.VISIBLE) ?: View.GONE

        iv_host_sex.setImageResource((host.sex == 1).then(R.mipmap.icon_man_small) ?: R.mipmap.icon_woman_small)


        // initUI calls this before initOnMicLayout takes the host out of room.online, so the host
        // lookup in updateHostMic can still find the host there.
        updateHostMic()
    }

    /**
     * Cap for the online-user strip: heads from usrList stop at this many plus one badge. The fill
     * passes below run only while the strip holds fewer views than this.
     */
    private var usrListMax = 5

    /**
     * Rebuilds the online-user strip. Heads from room.usrList come first. Then mic users, the host
     * and the current user are added in separate passes, each only while the strip is under the
     * cap and only if no view already carries that user's id. Each view gets a left margin of its
     * index times 13dp.
     */
    internal fun initUserLayout() {

        layout_online.removeAllViews()

        if (room?.usrList == null) {
            layout_online.visibility = View.GONE
        } else {
            layout_online.visibility = View.VISIBLE
        }

        run head@{
            // Indices 0 to 4 become heads. Index 5 becomes a grey badge when the list has more
            // than five entries, reading 99+ above 99 entries and ... otherwise. Later entries end
            // the loop through return@head.
            room?.usrList?.forEachIndexed { index, info ->
                if (index <= usrListMax) {

                    val view = if (index == usrListMax) {

                        if (room!!.usrList!!.size > usrListMax) {
                            val outOfSize = TextView(this).apply {
                                setBackgroundResource(R.drawable.round_grey)
                                setTextColor(Color.parseColor("#ffffff"))
                                textSize = 12f
                                gravity = Gravity.CENTER
                                if (room!!.usrList!!.size > 99) {
                                    text = "99+"
                                } else {
                                    text = "..."
                                }
                            }

                            outOfSize
                        } else {
                            addOnlineUser(info._uid, info.sex, info.headUrl, false)
                        }

                    } else {
                        addOnlineUser(info._uid, info.sex, info.headUrl, false)
                    }


                    // Views from usrList are created with addAuto false and added here with 35dp
                    // square params, using the usrList position for the margin.
                    val p = LinearLayout.LayoutParams(UIHelper.getValue_dp_35(), UIHelper.getValue_dp_35())
                    p.leftMargin = index * UIHelper.getValue_dp_13()
                    layout_online.addView(view, p)

                } else {
                    return@head
                }

            }
        }

        //填充麦位
        if (layout_online.childCount < usrListMax && room?.online != null && room!!.online!!.size > 0) {
            // Inside this pass, each mic user whose id is not yet on a strip view is added.
            Logger.e("麦位填充")
            room?.online?.forEach {
                val layout = layout_online as ViewGroup
                var hasBind = false
                // A view's tag_view_bind_value holds the user id given to addOnlineUser, which is
                // how duplicates are found. The overflow badge has no such tag and never matches.
                for (i in 0 until layout.childCount) {
                    val child = layout.getChildAt(i)
                    val bind_uid = child.getTag(R.id.tag_view_bind_value) as Int?
                    Logger.e("bind_uid:${bind_uid} it.uid:${it._uid}")
                    if (bind_uid == it._uid) {
                        hasBind = true
                    }
                }

                if (hasBind.not()) {
                    //需要显示这个头像
                    addOnlineUser(it._uid, it.sex, it.headUrl)
                }
            }
        }


        //填充房主
        if (layout_online.childCount < usrListMax && room?.host != null) {
            // Host pass: the same duplicate check runs against getHostId, and errors are ignored.
            try {
                val layout = layout_online as ViewGroup
                var hasBind = false
                for (i in 0 until layout.childCount) {
                    val child = layout.getChildAt(i)
                    val bind_uid = child.getTag(R.id.tag_view_bind_value) as Int?
                    if (bind_uid == getHostId()) {
                        hasBind = true
                    }
                }

                if (hasBind.not()) {
                    //需要显示这个头像
                    Logger.e("房主填充")
                    addOnlineUser(getHostId(), room!!.host!!.sex, room?.host?.headUrl)
                }
            } catch (e: Exception) {

            }
        }


        //填充自己
        if (layout_online.childCount < usrListMax) {
            // The last pass adds the current user from App's own profile fields if that user is
            // not already present.
            try {
                val layout = layout_online as ViewGroup
                var hasBind = false
                for (i in 0 until layout.childCount) {
                    val child = layout.getChildAt(i)
                    val bind_uid = child.getTag(R.id.tag_view_bind_value) as Int?
                    if (bind_uid == App.instance.uid) {
                        hasBind = true
                    }
                }

                if (hasBind.not()) {
                    Logger.e("自己填充")
                    addOnlineUser(App.instance.uid, App.instance.uSex, App.instance.uHead)
                }
            } catch (e: Exception) {

            }
        }


        // The strip starts hidden when usrList is null, but it is shown once any pass has added a
        // view.
        if (layout_online.childCount > 0) {
            //在线用户列表
            layout_online.visibility = View.VISIBLE
        }
    }

    /**
     * Creates a round head bound to userId. Its tag holds the strip index at creation, and
     * tag_view_bind_value holds the user id for the duplicate checks in initUserLayout. With
     * addAuto true it is added to layout_online with 35dp params and an index-based left margin;
     * otherwise the caller adds it.
     */
    private fun addOnlineUser(userId: Int, sex: Int, headUrl: String?, addAuto: Boolean = true): View {
        val index = layout_online.childCount

        val view = RoundImageView(this).apply {
            id = R.id.tag_view_bind_child
            tag = index
            setTag(R.id.tag_view_bind_value, userId)
            scaleType = ImageView.ScaleType.CENTER_CROP
            setBorderInsideColor(Color.parseColor("#3dde17"))
            setBorderThickness(UIHelper.getValue_dp_1())

            showHead(null, UIHelper.defaultHead(sex))
            OSSConfig.headUrl(userId, headUrl) { url ->
                //根据tag信息，防止view复用造成头像闪烁
                if (tag == index) {
                    showHead(url, UIHelper.defaultHead(sex))
                }
            }
        }


        if (addAuto) {
            val p = RelativeLayout.LayoutParams(UIHelper.getValue_dp_35(), UIHelper.getValue_dp_35())
            p.leftMargin = index * UIHelper.getValue_dp_13()
            layout_online.addView(view, p)
        }

        return view
    }

    /**
     * Shared by every seat view. initOnMicLayout leaves the tag null on an empty seat and sets it
     * to the seated UserInfo otherwise. On an empty seat, the host opens the online list to invite
     * someone, a user already on a mic gets a tip, and anyone else gets the request dialog. On a
     * taken seat, the host or an admin gets the management sheet, and everyone else opens a
     * profile, their own if the seat is theirs.
     */
    private val onMicSeatClicker = View.OnClickListener {
        if (it.tag == null) {
            if (isHost()) {
                //展示在线人员
                showOnlineUserList()
            } else {
                if (isOnMic()) {
                    showTipsSuccess("您已上麦")
                } else {
                    showUpMic(true, "申请上麦与大家互动", App.instance.uid, App.instance.uSex, App.instance.isVip, App.instance.uName, App.instance.uHead)
                }
            }
        } else {

            // A tag that is not a UserInfo makes the click do nothing.
            val info = try {
                it.tag as UserInfo
            } catch (e: Exception) {
                return@OnClickListener
            }

            if (isHost() || isAdmin()) {
                showUserManager(info)
            } else {
                if (info._uid == App.instance.uid) {
                    startActivity<PersonalDeatilActivity>()
                } else {
                    startActivity<FriendDetailActivity>(ArgumentUtil.ID to info._uid)
                }
            }
        }
    }

    /**
     * Seat views collected from layout_mic_row1 and then layout_mic_row2; seat i shows
     * room.online[i].
     */
    private val onMicUserViewList = ArrayList<View>()
    /**
     * Redraws the seats from room.online. It first removes the host's entry from room.online
     * itself, because the host is shown on the host card and takes no seat. Example: online [A,
     * host, B] becomes [A, B], so seat 0 shows A, seat 1 shows B and the rest show the add icon.
     */
    internal fun initOnMicLayout() {
        Logger.e("initOnMicLayout")

        // Listeners are set and views collected only on the first call; later calls only redraw.
        if (onMicUserViewList.size == 0) {
            val layout_1 = layout_mic_row1 as ViewGroup
            for (i in 0 until layout_1.childCount) {
                val child = layout_1.getChildAt(i)
                child.setOnClickListener(onMicSeatClicker)

                onMicUserViewList.add(child)
            }

            val layout_2 = layout_mic_row2 as ViewGroup
            for (i in 0 until layout_2.childCount) {
                val child = layout_2.getChildAt(i)
                child.setOnClickListener(onMicSeatClicker)

                onMicUserViewList.add(child)
            }
        }

        //房主不占麦位
        var removeIndex = -1
        if (room != null && room!!.online != null) {
            room?.online?.forEachIndexed { index, user ->
                try {
                    if (user._uid == getHostId()) {
                        removeIndex = index
                    }
                } catch (e: Exception) {

                }
            }
        }

        // If the host appears more than once, only the last matching entry is removed.
        if (removeIndex > -1) {
            try {
                room?.online?.removeAt(removeIndex)
            } catch (e: Exception) {

            }
        }

        onMicUserViewList.forEachIndexed { index, view ->
            val iv_head = view.findViewById<RoundImageView>(R.id.iv_head)
            val iv_mic = view.findViewById<ImageView>(R.id.iv_mic)
            val iv_sex = view.findViewById<ImageView>(R.id.iv_sex)
            val tv_nickname = view.findViewById<TextView>(R.id.tv_nickname)

            //判断有无此uid
            var user: UserInfo? = null
            // Cleared first so a seat whose user left goes back to empty. The host check below
            // keeps a host entry from being bound.
            view.tag = null

            // Seats beyond the size of room.online stay empty.
            if (room?.online != null && index < room!!.online!!.size) {
                try {
                    user = room!!.online!![index]
                    if (user._uid != getHostId()) {
                        view.tag = user
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            if (view.tag == null) {
                //没有人时头像加一 显示
                iv_head.setImageResource(R.mipmap.img_add_trangrey_white)
                iv_head.show(R.mipmap.img_add_trangrey_white)
                iv_head.setBorderOutsideColor(Color.TRANSPARENT)
                iv_mic.visibility = View.GONE
                iv_sex.visibility = View.GONE
                // On an empty seat the host sees the invite label and everyone else the request
                // label.
                tv_nickname.text = isHost().then("邀请上麦") ?: "申请上麦"
            } else {
                //根据麦序更新头像
                val micUser = view.tag as UserInfo
                //设置头像和onMic
                val gag = micUser.onMic == 2 || micUser.banned_time > 0
                // The seat index goes into the head's tag, and the async URL callback below draws
                // only while the tag still holds it.
                iv_head.tag = index
                iv_head.showHead(null, UIHelper.defaultHead(micUser.sex))
                OSSConfig.headUrl(micUser.userId, micUser.headUrl) { url ->
                    //根据tag信息，防止view复用造成头像闪烁
                    if (iv_head.tag == index) {
                        iv_head.showHead(url, UIHelper.defaultHead(micUser.sex))
                    }
                }
                // gag is true when the user is muted (onMic 2) or banned. It gives a red border
                // and the mic-off icon; otherwise the border is green and the icon is mic-on.
                iv_head.setBorderOutsideColor(Color.parseColor(gag.then("#EB5555") ?: "#2FC934"))
                iv_mic.visibility = View.VISIBLE
                try {

                    Logger.e("${micUser._uid}:${micUser.onMic}")
                    iv_mic.setImageResource(gag.then(R.mipmap.img_mic_off_tag) ?: R.mipmap.img_mic_on_tag)
                } catch (e: Exception) {

                }

                iv_sex.visibility = View.VISIBLE
                iv_sex.setImageResource((micUser.sex == 1).then(R.mipmap.icon_man_small) ?: R.mipmap.icon_woman_small)
                tv_nickname.text = micUser.nickName
            }
        }
    }


    /**
     * Created in initAdapter. appendMessage, scrollToBottom and getBottomDataPosition need it to
     * be set first.
     */
    lateinit var adapter: ChatProviderMultiAdapter

    /**
     * Paging counters for up-fetch; page advances each time the list is pulled at its top.
     */
    private var pageSize = 20
    private var page = 0


    //对话消息
    private fun initAdapter(callBack: () -> Unit) {
        // Sets up the chat list. The callback is posted to the list so it runs after the current
        // layout pass; initUI uses it to show a pending message and finish initialisation.
        list.layoutManager = HMLinearLayoutManager(this)
        adapter = ChatProviderMultiAdapter()
        list.adapter = adapter
        // Pulling at the top advances page and calls loadData.
        adapter.upFetchModule.setOnUpFetchListener {
            page++
            loadData()
        }
        adapter.upFetchModule.isUpFetchEnable = true

        // 设置Adapter的点击事件监听器
        ChatBizClickListener.bindAdapter(this as BaseActivity, adapter)


        list.post {
            callBack()
        }

        // Touching the list collapses the extra bottom panel.
        list.onTouch { v, event ->
            if (layout_bottom_fuction.visibility == View.VISIBLE) {
                layout_bottom_fuction.visibility = View.GONE
            }
        }
    }

    /**
     * Jumps to the last data row, using the header-adjusted position from getBottomDataPosition.
     */
    internal fun scrollToBottom() {
        (list.layoutManager as HMLinearLayoutManager).scrollToPositionWithOffset(getBottomDataPosition(), 0)
    }

    /**
     * Headers come before data in the adapter, so the last data row is the header count plus the
     * size minus one. For example, 1 header and 3 messages give position 3. With no headers and no
     * data the result is -1.
     */
    private fun getBottomDataPosition(): Int {
        val offset = adapter.headerLayoutCount
        return offset + (adapter.data.size) - 1
    }

    /**
     * Set once the posted initAdapter callback has run. onResume checks it before touching the
     * notice or room.
     */
    var isInitedAdapter = false

    override fun loadData() {
    }


    /**
     * Shows mic controls only for a user who is on a mic and not banned. With overlay permission
     * the floating room window opens; otherwise a permission check is scheduled after 3000, once
     * per process through hasCheckFloatAuth. The host never gets the leave-mic button, and the
     * mute button image depends on whether onMic is 2.
     */
    private fun initBottom() {

        if (isOnMic() && banned_time <= 0) {
            if (PermissionUtils.checkPermission(this)) {
                RoomFloatView.showRoomFloat(this, chatRoomId, getHostId(), host = room?.host)
            } else if (hasCheckFloatAuth.not()) {
                hasCheckFloatAuth = true

                runDelayed({
                    RoomFloatView.checkAuth(this@VoiceRoomActivity, chatRoomId, getHostId())
                }, 3000)
            }

            layout_mic_btn.visibility = View.VISIBLE
            Logger.e("initBottom onMic $onMic")

            btn_mic_down.visibility = isHost().then(View.GONE) ?: View.VISIBLE
            btn_mic_mute.setBackgroundResource((onMic == 2).then(R.mipmap.img_mic_voice_on) ?: R.mipmap.img_mic_voice_off)
        } else {
            layout_mic_btn.visibility = View.GONE
        }
    }


    /**
     * The current mic dialog. showUpMic cancels it before building a new one, so only one is open.
     */
    private var upMicDialog: ImageTextDialog.Builder? = null

    /**
     * Opens the seat dialog. It returns at once for a missing or 0 user id and for a host making a
     * request. With no host in room it warns and finishes the screen after 1000.
     */
    private fun showUpMic(isRequest: Boolean = false, content: String, upUserId: Int?, upUserSex: Int?, upIsVip: Boolean, upNick: String?, upHearUrl: String? = null) {
        Logger.e("showUpMic:\nupUserId:$upUserId upSex:$upUserSex upIsVip:$upIsVip upNick:$upNick upHearUrl:$upHearUrl")
        if (upUserId == null || upUserId == 0) return

        if (room?.host == null) {
            //未获取到房主信息
            showTipsWarning("未获取到房主信息，请退出重试")
            finish(1000)
            return
        }

        if (isRequest && isHost()) {
            return
        }

        upMicDialog?.cancel()

        upMicDialog = ImageTextDialog(this)
            .builder
            .setImageResId(R.mipmap.img_mic_interactive)
            .setContent(content)

        // When isRequest is true, pressing 申请上麦 asks the host for a seat with a REQ_MIC_108
        // message. Otherwise the dialog answers a received request or invite, and accepting sends MIC_UP_1
        // for the other user. A missing sex defaults to 2.
        if (isRequest) {
            upMicDialog?.setCenterLayout("申请上麦") {
                if (!it) return@setCenterLayout
                val data = MessageHelper.createRoomManager(chatRoomId, upUserId, upUserSex ?: 2, App.instance.uName, App.instance.uHead, 0, chatRoomId)
                data?.type = MessageType.TYPE_REQ_MIC_108
                RoomController.doRoomManage(getHostId(), upIsVip, data) { }
            }
        } else {
            upMicDialog
                ?.setLeftLayout("拒绝")
                ?.setRightLayout("授受") {
                    if (!it) return@setRightLayout
                    val data = MessageHelper.createRoomManager(chatRoomId, upUserId, upUserSex ?: 2, upNick, upHearUrl, MessageType.TYPE_ROOM_USER_MIC_UP_1, chatRoomId)
                    RoomController.doRoomManage(getHostId(), upIsVip, data) { }
                }
        }


        upMicDialog?.show()
    }

    /**
     * Handles all bound clicks. ViewTool.isFastDoubleClick drops rapid repeats before any action
     * runs.
     */
    override fun onClick(v: View?) {

        if (ViewTool.isFastDoubleClick()) //防连点
            return

        when (v?.id) {
            R.id.iv_back -> {
                finish()
            }
            // Exit asks for confirmation, with text chosen by role. A host who confirms sends the
            // server close request and stays on this screen. Anyone else leaves the chat room,
            // closes the float window for this room and finishes, which also runs doDestroy.
            R.id.iv_exit -> {
                BaseDialog(this, R.layout.v_my_base_dialog).builder
                    .create()
                    .setTitle("温馨提示")
                    .setMessage(isHost().then("即将退出并关闭房间") ?: "确定退出，不多聊一会儿~")
                    .setCancelable(false)
                    .setCanceledOnTouchOutside(false)
                    .setOnLeftClickListener("取消")
                    .setOnRightClickListener("确定", View.OnClickListener {
                        if (isHost()) {
                            doCloseRoom()
                        } else {
                            ChatRoomController.exitChatRoom(chatRoomId, 2)
                            RoomFloatView.close(chatRoomId)

                            finish()
                        }
                    })
                    .show()
            }
            R.id.iv_expression -> {
                layout_bottom_fuction.visibility = View.GONE
                doExpression()
            }
            // The more button opens the gift dialog, but the host is refused because the gift
            // would go to themselves.
            R.id.iv_more -> {
                if (isHost()) {
                    showTips("房主不能给自己赠送礼物哟")
                } else {
                    doGift()
                }
            }
            // Host card: ignored when the host id is missing or 0. An admin gets the management
            // sheet for a UserInfo holding only the host id and banned_time -1. Everyone else
            // opens the host's profile, or their own profile when they are the host.
            R.id.layout_host -> {
                val host = room?.host?.hid
                if (host == null || host == 0) return

                if (isAdmin()) {
                    //管理功能
                    val info = UserInfo()
                    info.userId = host
                    info.banned_time = -1
                    showUserManager(info)
                } else if (host == App.instance.uid) {
                    //mine
                    startActivity<PersonalDeatilActivity>()
                } else {
                    //other people
                    startActivity<FriendDetailActivity>(ArgumentUtil.ID to host)
                }
            }
            R.id.layout_online -> {
                showOnlineUserList()
            }
            R.id.btn_submit -> {
                doSendText(ed_input.text.toString())
            }
            // Leave-mic request for the current user. On success, updateOnMicList applies
            // MIC_DOWN_2 for this user locally.
            R.id.btn_mic_down -> {
                val data = MessageHelper.createRoomManager(chatRoomId, App.instance.uid, App.instance.uSex, App.instance.uName, App.instance.uHead, MessageType.TYPE_ROOM_USER_MIC_DOWN_2, chatRoomId)
                RoomController.doRoomManage(getHostId(), App.instance.isVip, data) { success ->
                    if (success) {
                        updateOnMicList(MessageType.TYPE_ROOM_USER_MIC_DOWN_2, App.instance.uid, App.instance.uSex)
                    }
                }


            }
            // Toggle: when muted (onMic 2) it sends OPEN_3, otherwise CLOSE_4. Success only sets
            // isSelfMute; onMic itself changes only in updateOnMicList.
            R.id.btn_mic_mute -> {
                val type = (onMic == 2).then(MessageType.TYPE_ROOM_USER_MIC_OPEN_3) ?: MessageType.TYPE_ROOM_USER_MIC_CLOSE_4

                val data = MessageHelper.createRoomManager(chatRoomId, App.instance.uid, App.instance.uSex, App.instance.uName, App.instance.uHead, type, chatRoomId)
                RoomController.doRoomManage(getHostId(), App.instance.isVip, data) { success ->
                    if (success) {
                        isSelfMute = true
                    }
                }
            }
        }
    }

    /**
     * Loads the room's online users and shows them in OnlineUserListView together with the host.
     * It needs room.host, because the view is given the host object.
     */
    private fun showOnlineUserList() {
        if (room?.host == null) return

        showLoading("", false, false)

        //在线人员
        val map = App.instance.createParamsByTokenAndUid()
        map["roomId"] = chatRoomId
        HMRequest.go(HttpUrl.chatroom_getOnlineUser, map, App.instance.createHeader(map), activity = this, needCallBack = true) { success, response ->
            hideLoading()
            if (!success) {
                showTipsWarning(response.msg())
            } else {

                OnlineUserListView(this@VoiceRoomActivity)
                    .setData(room!!.host!!, response.resultList)
                    .setCallback { title, option, user ->
                        Logger.i(title)
                        Logger.i(option)
                        // The management and cancel options do nothing here. Any other option
                        // opens a profile, except that picking the host shows a tip instead.
                        when (option) {
                            OnlineUserListView.option_manager -> {
                            }
                            OnlineUserListView.option_cancel -> {
                            }
                            else -> {
                                //查看个人详情
                                if (user.userId == getHostId()) {
                                    //房主
                                    showTips("房主禁止踢人、禁言哟~")
                                } else if (App.instance.uid == user.userId) {
                                    startActivity<PersonalDeatilActivity>()
                                } else {
                                    startActivity<FriendDetailActivity>(ArgumentUtil.ID to user.userId)
                                }
                            }
                        }
                    }
                    .show()
            }
        }
    }

    /**
     * Server close request, allowed for admins and hosts; only a failure is reported here.
     */
    internal fun doCloseRoom() {
        if (!isAdmin() && !isHost()) {
            showTipsWarning("无权操作")
            return
        }

        val map = App.instance.createParamsByTokenAndUid()
        map["roomId"] = chatRoomId
        map["group"] = 2
        HMRequest.go(HttpUrl.chatroom_closeRoom, map, App.instance.createHeader(map), activity = this, needCallBack = true) { success, response ->
            if (!success) {
                showTipsWarning(response.msg())
            }
        }
    }

    /**
     * Moderation sheet for the host or an admin. data is built once with type 0, and each item
     * overwrites its inner type before sending. Mic toggle, kick and forced leave are host-only,
     * while the ban items go through doBanned for both roles. mic_on counts only onMic 1, so a
     * muted user (2) is offered the open action.
     */
    private fun showUserManager(user: UserInfo) {
        if (!isHost() && !isAdmin()) {
            return
        }

        val data = MessageHelper.createRoomManager(chatRoomId, user._uid, user.sex, user._nickName, user.headUrl, 0, chatRoomId) ?: return

        val user_vip = user._isVip == 1
        val user_gag = user.banned_time > 0
        val mic_on = user.onMic == 1

        ActionSheetDialog(this)
            .builder()
            .apply {
                if (isHost()) {
                    //开关麦
                    addSheetItem(mic_on.then("闭麦") ?: "开麦", Color.parseColor("#333333")) {
                        data._data()?.type = mic_on.then(MessageType.TYPE_ROOM_USER_MIC_CLOSE_4) ?: MessageType.TYPE_ROOM_USER_MIC_OPEN_3
                        RoomController.doRoomManage(getHostId(), user_vip, data) { }
                    }
                }

                //禁言和解禁
                if (user.banned_time == -1) {
                    // banned_time -1 stands for an unknown ban state, as built for the host card,
                    // so both ban and unban are offered. Otherwise a single item switches the
                    // current state.
                    addSheetItem("禁言", Color.parseColor("#333333")) {
                        doBanned(chatRoomId, user._uid, MessageType.TYPE_ROOM_USER_GAG_ON_8, 2) { }
                    }

                    addSheetItem("解禁", Color.parseColor("#333333")) {
                        doBanned(chatRoomId, user._uid, MessageType.TYPE_ROOM_USER_GAG_OFF_9, 2) { }
                    }

                } else {
                    addSheetItem(user_gag.then("解禁") ?: "禁言", Color.parseColor("#333333")) {
                        doBanned(chatRoomId, user._uid, if (user_gag) MessageType.TYPE_ROOM_USER_GAG_OFF_9 else MessageType.TYPE_ROOM_USER_GAG_ON_8, 2) { }
                    }

                }


                if (isHost()) {
                    addSheetItem("踢出房间", Color.parseColor("#333333")) {
                        data._data()?.type = MessageType.TYPE_ROOM_USER_KICK_5
                        RoomController.doRoomManage(getHostId(), user_vip, data) { }
                    }

                    //强制下麦
                    addSheetItem("强制下麦", Color.parseColor("#333333")) {
                        data._data()?.type = MessageType.TYPE_ROOM_USER_MIC_DOWN_2
                        RoomController.doRoomManage(getHostId(), user_vip, data) { }
                    }

                }
            }
            .show()
    }


    private fun doExpression() {
        ExpressionDialog(this).builder
            .setCallback { position ->
                doSendExpression(position)
            }
            .show()
    }

    /**
     * The gift dialog is addressed to the host; it returns when room has no host.
     */
    private fun doGift() {
        if (room?.host == null) return

        val host = room?.host!!

        GiftDialog(this)
            .builder
            .setToUserId(host.hid)
            .setToUserName(host.nickName)
            .setToUserHead(host.headUrl)
            .setCallback { gift ->
                gift?.run {
                    doSendGift(gift.id, gift.name, gift.price)
                }
            }
            .show()
    }

    /**
     * Empty or null text is dropped before any message is built.
     */
    private fun doSendText(content: String?) {
        if (TextUtils.isEmpty(content)) return

        val text = content!!

        doSend(MessageHelper.createTextInfo(chatRoomId, text, chatRoomId))

    }

    private fun doSendExpression(emId: Int) {
        doSend(MessageHelper.createExpressionInfo(chatRoomId, emId, chatRoomId))
    }

    private fun doSendGift(giftId: Int, giftName: String?, cost: Int) {
        // A missing gift name falls back to a generic label.
        val name = TextUtils.isEmpty(giftName).then("礼物") ?: giftName!!

        doSend(MessageHelper.createGiftInfo(chatRoomId, giftId, name, cost, chatRoomId))
    }


    /**
     * Sends a chat message for this room as JSON under info. The extra panel is collapsed first,
     * even when info is null. On the must_subscription error the message is still appended to the
     * local list; other errors show the server text. callBack runs only on success, and this
     * method appends nothing on success.
     */
    fun doSend(info: MessageLocalData?, callBack: (success: Boolean) -> Unit = {}) {
        if (layout_bottom_fuction.visibility == View.VISIBLE) {
            layout_bottom_fuction.visibility = View.GONE
        }

        if (info == null) return

        val map = App.instance.createParamsByTokenAndUid()
        map["info"] = GsonUtil.instance.toJson(info)

        HMRequest.go(HttpUrl.chatroom_sendMessage, map, App.instance.createHeader(map), activity = null, needCallBack = true) { success, response ->
            if (!success) {
                if (response.error == AppCode.must_subscription) {
                    info.data_json = info.dataToJson()
                    appendMessage(info)
                } else {
                    showTipsWarning(response.msg())
                }
            } else {
                callBack(true)
            }
        }
    }

    /**
     * Entry point for pushed messages; messages for other rooms are ignored. Fields of the inner
     * data are read on the calling thread, and the handling runs on the UI thread. It returns true
     * for every message, whether or not the message was handled.
     */
    fun onRecvMsg(msg: MessageLocalData): Boolean {
        //只处理本房间消息
        val refresh = msg._roomId() == chatRoomId
        Logger.e("VoiceRoomActivity onRecvMsg:$refresh")
        if (refresh) {
            val uid = msg._data()?.uid
            val sex = msg._data()?.sex
            val nick = msg._data()?.nick
            val head = msg._data()?.head

            runOnUiThread {
                when (msg.type) {
                    // Notices feed both the marquee queue and the chat list.
                    MessageType.TYPE_NOTICE_106 -> {
                        addNotice(UIHelper.parse2HtmlSpanned(msg._data()))
                        appendMessage(msg)
                    }
                    MessageType.TYPE_ROOM_MANAGER_107 -> {
                        val manageType = msg._data()?.type
                        if (manageType != null) {
                            when (manageType) {
                                // Room closed: leave the voice channel, drop the float window and
                                // finish, then report through MainActivity if it exists.
                                MessageType.TYPE_ROOM_CLOSE_7 -> {
                                    //房间关闭
                                    VoiceController.exitChannel()
                                    RoomFloatView.close(chatRoomId)
                                    finish()
                                    MainActivity.instance?.onMessageDialog("房间已关闭")
                                }
                                MessageType.TYPE_ROOM_OPEN_6 -> {
                                    //房间开启

                                }
                                else -> {
                                    // Every other manager type updates the seats and local state.
                                    // A ban also becomes a chat notice built from the nickname,
                                    // which replaces the message data before it is appended.
                                    updateOnMicList(manageType, uid, sex, nick, head)
                                    if (manageType == MessageType.TYPE_ROOM_USER_GAG_ON_8) {
                                        val data = ContentLocalData.createNotice("[${msg._data()?.nick}]被禁言两小时")
                                        addNotice(UIHelper.parse2HtmlSpanned(data))
                                        msg.setData(data)
                                        appendMessage(msg)
                                    }
                                }
                            }
                        }


                    }
                    MessageType.TYPE_REQ_MIC_108 -> {
                        //申请上麦
                        val isRequest: Boolean = msg._fromUid() == room?.host?.hid
                        // A 108 whose sender is the host is an invitation, and any other 108 is a
                        // request. The host sees the sender's nickname and everyone else sees the
                        // host's. VIP is passed as false.
                        val content = "${isHost().then(nick) ?: room?.host?.nickName}${isRequest.then("邀请您") ?: "请求"}上麦\n进行互动~"
                        showUpMic(false, content, uid, sex, false, nick, head)
                    }
                    MessageType.TYPE_TEXT_201,
                    MessageType.TYPE_GIFT_203 -> {
                        // Text and gifts are reformatted for the voice-room style before display.
                        msg._data()?.parse2VoiceRoomFormart(msg.type)
                        appendMessage(msg)
                    }
                    else -> {
                        appendMessage(msg)
                    }
                }
            }
        }

        return true
    }

    /**
     * Adds a message unless one with the same id is already in the adapter; the check scans every
     * row. data_json is refreshed from the data object before insertion, and gift messages also
     * start their animation.
     */
    private fun appendMessage(msg: MessageLocalData, updateDB: Boolean = false) {
        //去重复
        var shouldInsert = true
        for (i in 0 until adapter.data.size) {
            if (shouldInsert && (adapter.data[i] as MessageLocalData).id == msg.id) {
                shouldInsert = false
            }
        }

        if (shouldInsert) {

            msg.data_json = msg.dataToJson()
            runOnUiThread {

                adapter.addData(msg)
                scrollToBottom()

                //播放礼物
                if (msg.type == MessageType.TYPE_GIFT_203) {
                    playGift(msg._data().giftid)
                }
            }
        }
    }

    /**
     * Applies a seat or moderation event for userId to room.online and, for the current user, to
     * onMic, banned_time and audio. A fresh UserInfo is built from the arguments, with sex 2 when
     * none is given, and its onMic and banned_time are derived from type. The host is never put on
     * a seat; host events only recolour the host card. Exceptions are printed, and the rest of the
     * update is skipped.
     */
    internal fun updateOnMicList(type: Int, userId: Int?, userSex: Int?, nickName: String? = null, headUrl: String? = null, isVip: Int = 0) {
        if (userId == null || userId == 0) return

        try {
            // online is room.online itself when present. Otherwise it is a separate list, which is
            // attached below only if a user is added.
            val online = room?.online ?: ArrayList<UserInfo>()
            val user = UserInfo().apply {
                this.userId = userId
                sex = (userSex == null).then(2) ?: userSex!!
                this.nickName = nickName
                this.headUrl = headUrl
                is_vip = isVip
            }

            // Ban: the default gag time is set, a banned host is drawn muted, and the user is
            // removed from room.online, which takes them off the seats.
            if (type == MessageType.TYPE_ROOM_USER_GAG_ON_8) {
                user.banned_time = AppCode.default_gag_time
                if (user._uid == getHostId()) {
                    user.onMic = 2
                }


                //移除此用户
                try {
                    var removeIndex = -1
                    room?.online?.forEachIndexed { index, info ->
                        if (info._uid == user._uid) {
                            if (user._uid == App.instance.uid) {
                                user.banned_time = AppCode.default_gag_time
                            }
                            removeIndex = index
                        }

                    }


                    if (removeIndex > -1) {
                        Logger.e("下麦:$removeIndex")
                        room?.online?.removeAt(removeIndex)
                    }


                } catch (e: Exception) {

                }

            } else if (type == MessageType.TYPE_ROOM_USER_GAG_OFF_9) {
                // Unban: matching online entries get banned_time 0 and onMic 2, so the user comes
                // back muted rather than open. The host gets onMic 2 here, and the current user
                // gets both values.
                if (user.userId == getHostId()) {
                    user.onMic = 2
                }

                //房间人员更新已上麦人员
                try {
                    room?.online?.forEach { info ->
                        if (info._uid == user._uid) {
                            info.banned_time = 0
                            info.onMic = 2

                            if (user._uid == App.instance.uid) {
                                user.banned_time = 0
                                user.onMic = 2
                            }
                        }

                    }
                } catch (e: Exception) {

                }
            } else {
                // Other types: 0, MIC_DOWN_2 and KICK_5 give onMic 0, MIC_CLOSE_4 gives 2, and
                // anything else, such as MIC_UP_1 or MIC_OPEN_3, gives 1.
                user.onMic = (type == 0 || type == MessageType.TYPE_ROOM_USER_MIC_DOWN_2 || type == MessageType.TYPE_ROOM_USER_KICK_5).then(0)
                    ?: (type == MessageType.TYPE_ROOM_USER_MIC_CLOSE_4).then(2) ?: 1
            }

            Logger.e("user.onMic:${user.onMic}")

            // An open mic (1) clears any ban on the built user.
            if (user.onMic == 1) {
                //开麦取消禁言
                user.banned_time = 0
            }

            // For the current user, the derived state is copied into the activity and the shared
            // room, and audio is enabled only with an open mic. Example: MIC_UP_1 for self gives
            // onMic 1, banned_time 0 and audio on.
            if (userId == App.instance.uid) {
                this@VoiceRoomActivity.onMic = user.onMic
                this@VoiceRoomActivity.banned_time = user.banned_time
                room?.onMic = user.onMic
                room?.banned_time = user.banned_time

                VoiceController.enableAudio(user.onMic == 1)


                //防止操作自己麦时重复播报问题
                if (user.onMic != 1) {
                    Logger.e("isSelfMute:${isSelfMute},isHost:${isHost()}")
                    // When the mic is not open, the mute button stays only if this user muted
                    // themselves or is the host; otherwise it is hidden. isSelfMute is consumed
                    // either way.
                    if (isSelfMute.not() && isHost().not()) {
                        btn_mic_mute.visibility = View.GONE
                        layout_mic_btn.visibility = View.VISIBLE
                    } else {
                        isSelfMute = false
                        btn_mic_mute.visibility = View.VISIBLE
                        layout_mic_btn.visibility = View.VISIBLE
                    }
                } else {
                    btn_mic_mute.visibility = View.VISIBLE
                    layout_mic_btn.visibility = View.VISIBLE
                }
            }

            // Reset after every update, so a self-mute flag never carries into a later event.
            isSelfMute = false


            // initBottom re-evaluates the mic controls and may hide them again when the user is
            // off the mic or banned.
            if (layout_mic_btn.visibility == View.VISIBLE) {
                initBottom()
            }

            // Restarts the ban countdown from the banned_time just updated.
            checkBanned()

            // The host only gets the host-card badge, and passing onMic skips the lookup in
            // room.online.
            if (user._uid == getHostId()) {
                updateHostMic(user.onMic)
            } else {

                //房主不上麦序
                if (type == MessageType.TYPE_ROOM_USER_MIC_DOWN_2 || type == MessageType.TYPE_ROOM_USER_KICK_5) {
                    // A kick aimed at the current user finishes the screen, shows a notice through
                    // MainActivity and returns before any seat redraw.
                    if (type == MessageType.TYPE_ROOM_USER_KICK_5 && userId == App.instance.uid) {
                        //被踢
                        finish()
                        MainActivity.instance?.onMessageDialog("您已被请出房间")
                        return
                    }

                    try {
                        //移除此用户
                        var removeIndex = -1
                        // Leave or kick removes the user's entry; with several entries only the
                        // last match is removed.
                        room?.online?.forEachIndexed { index, info ->
                            if (info._uid == user._uid) {
                                removeIndex = index
                            }

                        }


                        if (removeIndex > -1) {
                            room?.online?.removeAt(removeIndex)
                        }
                    } catch (e: Exception) {

                    }

                } else if (type == MessageType.TYPE_ROOM_USER_MIC_UP_1 || type == MessageType.TYPE_ROOM_USER_MIC_OPEN_3 || type == MessageType.TYPE_ROOM_USER_MIC_CLOSE_4) {

                    // Mic up, open or close updates onMic on an existing entry or appends the
                    // built user. A null room.online is replaced by the new list.
                    var needAdd = true
                    room?.online?.forEach {
                        if (it._uid == userId) {
                            it.onMic = user.onMic
                            needAdd = false
                        }
                    }

                    if (needAdd) {
                        online.add(user)
                        if (room?.online == null) {
                            room?.online = online
                        }
                    }
                }


                // Seats are redrawn for every non-host event, ban and unban included.
                initOnMicLayout()
            }


        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Posts a ban or unban with the room, user, type and group. Failures show the server message,
     * and callBack receives the success flag either way.
     */
    internal fun doBanned(roomId: Int, userId: Int, type: Int, group: Int, callBack: (success: Boolean) -> Unit) {
        val map = App.instance.createParamsByTokenAndUid()
        map["userId"] = userId
        map["roomId"] = roomId
        map["type"] = type
        map["group"] = group
        HMRequest.go(HttpUrl.chatroom_bannedUser, map, App.instance.createHeader(map), activity = this) { success, response ->
            if (!success) {
                showTipsWarning(response.msg())
            }
            callBack(success)
        }
    }

    /**
     * Colours the host card. Without an argument (-1), the host's onMic is looked up in
     * room.online; if the host is absent it stays -1, which draws green with the mic-on icon. Only
     * 2 draws red with the mic-off icon.
     */
    private fun updateHostMic(onMic: Int = -1) {

        //更新房主麦序信息
        val online = if (onMic == -1) {
            run head@{
                var on = -1
                room?.online?.forEach {
                    if (it._uid == getHostId()) {
                        on = it.onMic
                    }
                }
                on
            }
        } else onMic
        Logger.e("updateHostMic:$online")
        iv_host_head.setBorderOutsideColor(Color.parseColor((online == 2).then("#EB5555") ?: "#2FC934"))
        iv_host_mic.setImageResource((online == 2).then(R.mipmap.img_mic_off_tag) ?: R.mipmap.img_mic_on_tag)
    }

    /**
     * After initialisation, a resume with no shared room finishes the screen; otherwise the notice
     * marquee restarts. Errors are ignored.
     */
    override fun onResume() {
        super.onResume()

        try{
            if (isInitedAdapter) {

                if (room == null) {
                    finish()
                } else {
                    initNotice()
                }
            }
        }catch (e:Exception){

        }

    }

    /**
     * Flipping stops whenever the screen is paused, and a pause caused by finishing also runs the
     * exit logic.
     */
    override fun onPause() {
        super.onPause()
        try{
            mq_notice.stopFlipping()
        }catch (e:Exception){

        }

        if (isFinishing) {
            doDestroy()
        }
    }

    override fun onStop() {
        super.onStop()
        try{
            mq_notice.stopFlipping()
        }catch (e:Exception){

        }
    }

    /**
     * finish, onDestroy and a finishing onPause all call doDestroy, which can safely run more than
     * once.
     */
    override fun finish() {
        super.finish()
        doDestroy()
    }

    override fun onDestroy() {
        super.onDestroy()
        doDestroy()
    }

    /**
     * Clears the static pointers. For a user who is neither host nor on a mic, it also forgets
     * room, leaves the chat room and closes its float window. Host and mic users keep room, so
     * isFloating can report true after the screen is gone. chatRoomId is reset to -1, so later
     * calls skip the exit.
     */
    private fun doDestroy() {
        // Another room activity may already have replaced instance, so only this activity's own
        // reference is cleared.
        if (instance === this) {
            instance = null
        }
        missMessage = null


        if (chatRoomId > 0) {
            //未上麦 退出房间
            if (isHost().not() && isOnMic().not()) {
                room = null
                //退出房间
                ChatRoomController.exitChatRoom(chatRoomId, 2)
                RoomFloatView.close(chatRoomId)
            }

            chatRoomId = -1
        }
    }
}
