/*
 * Shows a paged list of voice chat rooms and lets the user join a room, open or create their own
 * room, or join the public room. The three requests here (a page of rooms, the first page for
 * another screen, and the user's own room) are built the same way. Each uses token and uid params
 * and headers derived from them, a GET or POST builder picked from HMRequest's method, a
 * warn-level log line and timeouts, then runs with a callback defined elsewhere. refreshUI works
 * on the VoiceRoomData held in data, which is assigned through setData. getItemView draws each
 * room card with up to ten member heads in two rows of five cells.
 */
package com.ralnevan.chujian.ui.activity.chatroom

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.hm.library.app.HMApp
import com.hm.library.base.BaseActivity
import com.hm.library.base.BaseListActivity
import com.hm.library.expansion.show
import com.hm.library.expansion.then
import com.hm.library.http.HMRequest
import com.hm.library.http.Method
import com.hm.library.http.okhttp.OkHttpUtils
import com.hm.library.http.okhttp.builder.OkHttpRequestBuilder
import com.hm.library.ui.resource.round.RoundImageView
import com.orhanobut.logger.Logger
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.app.AppCode
import com.ralnevan.chujian.config.OSSConfig
import com.ralnevan.chujian.config.RoomGroup
import com.ralnevan.chujian.controller.ChatRoomController
import com.ralnevan.chujian.expansion.showHead
import com.ralnevan.chujian.http.ChatRoomData
import com.ralnevan.chujian.http.ChatRoomHostData
import com.ralnevan.chujian.http.HttpUrl
import com.ralnevan.chujian.http.UserInfo
import com.ralnevan.chujian.http.VoiceRoomData
import com.ralnevan.chujian.ui.helper.UIHelper
import java.util.Date
import org.jetbrains.anko.sdk27.coroutines.onClick

class ChatRoomListActivity : BaseListActivity<ChatRoomData>() {

    companion object {
        /**
         * Shared by every instance through the companion; onResume reads it, clears it and shows
         * the progress view before refreshing.
         */
        var needRefresh: Boolean = false
        internal var showRoomRetryCount: Int = 0

        //觅聊
        fun joinPublicRoom(activity: BaseActivity?) {
            // A null activity makes this a no-op, so nothing is shown or requested.
            activity ?: return
            ChatRoomController.joinPublicRoom(activity, joinPublicRoomCallback(activity))
        }

        //加入房间
        fun joinRoom(activity: BaseActivity?, roomId: Int, roomName: String?, host: ChatRoomHostData?, userList: ArrayList<UserInfo>?) {
            activity ?: return
            // Joining needs the host, so a missing host stops here with an error tip, before any
            // loading view or request.
            if (host == null) {
                activity.showTipsError("房主信息错误")
                return
            }
            activity.showLoading("", false, false)
            //加入房间
            ChatRoomController.joinChatRoom(roomId, activity, joinRoomCallback(activity, roomId, host, userList, roomName))
        }

        //展示房间列表
        fun showRoomList(activity: BaseActivity?) {
            // Keeps a request from starting for a screen that is closing or already gone.
            if (activity == null || activity.isFinishing || activity.isDestroyed) return
            val params = App.instance.createParamsByTokenAndUid()
            // Always asks for the first page, unlike loadData, which uses current_page.
            params["page"] = 1
            val url = HttpUrl.chatroom_voiceRoom
            val headers = App.instance.createHeader(params)
            val method = HMRequest.getMethod()
            val requestActivity: Activity? = null
            val needToastMSG = HMRequest.baseNeedToastMSG
            // POST_JSON and every other non-GET method both use the POST builder; the flag only
            // tells it whether to send JSON.
            val builder: OkHttpRequestBuilder<*> = when (method) {
                Method.GET -> OkHttpUtils.get() as OkHttpRequestBuilder
                else -> OkHttpUtils.post(method == Method.POST_JSON)
            }
            for (key in params.keys) {
                builder.addParams(key, params[key].toString())
            }
            // headerStr only feeds the log. Each header is appended as key=value& and the last
            // character is then cut, so {token=abc} becomes "\nheader:token=abc". With no headers
            // the cut removes the colon instead. A header value that is not a String makes the
            // cast throw.
            var headerStr = "\nheader:"
            for (key in headers.keys) {
                builder.addHeader(key, headers[key] as String)
                headerStr += key + "=" + headers[key] as String + "&"
            }
            headerStr = headerStr.substring(0, headerStr.length - 1)
            builder.addHeader("User-Agent", HMApp.deviceInfo.toString())
            // fullUrl is used only for the log and the callback; the request itself goes to the
            // bare url, with params added separately.
            val fullUrl = HMRequest.getFullURL(url, params)
            val _time = Date().toString()
            val logStr = "$_time\n$method\nurl:$fullUrl$headerStr"
            Logger.t("HMRequest").w(logStr)
            val call = builder.url(url).build()
            call.connTimeOut(HMRequest.getConnTimeOut())
            call.readTimeOut(HMRequest.getReadTimeOut())
            call.writeTimeOut(HMRequest.getWriteTimeOut())
            // Passes null as the request activity and the caller's activity as the last argument,
            // so the call is not added to that activity's call list.
            call.execute(showRoomListCallback(call, method, fullUrl, headerStr, url, requestActivity, needToastMSG, true, false, activity))

        }
    }


    var data: VoiceRoomData? = null
    /**
     * The JvmName keeps this function from clashing on the JVM with the setter Kotlin generates
     * for the data property, which has the same signature.
     */
    @JvmName("setDataFn") fun setData(data: VoiceRoomData?) { this.data = data }

    /**
     * Refresh and load-more are enabled; loading is started from onResume through loadRefresh.
     */
    override fun setUIParams() {
        isCanRefesh = true
        isCanLoadmore = true
        isAutoLoadMoreIfNotFullPage = true
        isAutoLoad = false
        setHideActionBar(false)
        setNavigationColor(Color.parseColor("#fff3f3f3"))
        setStatusBarBgColor(Color.parseColor("#fff3f3f3"))
        itemResID = R.layout.item_room
        list_backgroundColor = Color.parseColor("#fff3f3f3")
        list_emptyViewResId = R.layout.layout_empty
    }

    override fun onResume() {
        super.onResume()
        // The condition only decides whether the progress view appears first; loadRefresh below
        // runs on every resume, so the list reloads each time the screen returns.
        if (!hasLoadedOnce || needRefresh) {
            needRefresh = false
            showLoadProgerss(false)
        }
        loadRefresh()
    }

    override fun initUI() {
        setTitle("交友派对")
        //创建or我的房间
        addTitleRightView(layoutInflater.inflate(R.layout.v_room, null).apply {
            onClick {
                createOrMine()
            }
        })
        super.initUI()
    }

    //创建、我的房间
    private fun createOrMine() {
        // Same request pattern as showRoomList, but this screen is the request activity and the
        // call is registered with it.
        val params = App.instance.createParamsByTokenAndUid()
        val url = HttpUrl.chatroom_selfRoom
        val headers = App.instance.createHeader(params)
        val activity: Activity = this
        val method = HMRequest.getMethod()
        val needCallBack = HMRequest.baseNeedCallBack
        val needToastMSG = HMRequest.baseNeedToastMSG
        val builder: OkHttpRequestBuilder<*> = when (method) {
            Method.GET -> OkHttpUtils.get() as OkHttpRequestBuilder
            else -> OkHttpUtils.post(method == Method.POST_JSON)
        }
        for (key in params.keys) {
            builder.addParams(key, params[key].toString())
        }
        var headerStr = "\nheader:"
        for (key in headers.keys) {
            builder.addHeader(key, headers[key] as String)
            headerStr += key + "=" + headers[key] as String + "&"
        }
        headerStr = headerStr.substring(0, headerStr.length - 1)
        builder.addHeader("User-Agent", HMApp.deviceInfo.toString())
        val fullUrl = HMRequest.getFullURL(url, params)
        val _time = Date().toString()
        val logStr = "$_time\n$method\nurl:$fullUrl$headerStr"
        Logger.t("HMRequest").w(logStr)
        val call = builder.url(url).build()
        call.connTimeOut(HMRequest.getConnTimeOut())
        call.readTimeOut(HMRequest.getReadTimeOut())
        call.writeTimeOut(HMRequest.getWriteTimeOut())
        // Before the new call is added, calls that already got a response are dropped from the
        // activity's list. Walking from the end lets removeAt run without shifting entries not yet
        // visited. Any exception here is swallowed, and a finishing or destroyed activity gets no
        // registration, but the request is still executed.
        if (activity is BaseActivity) {
            if (!activity.isFinishing && !activity.isDestroyed)
                try {
                    val hmRequstCallList = activity.hmRequstCallList
                    var i = hmRequstCallList.size
                    while (--i >= 0) {
                        if (hmRequstCallList[i].hasResponsed())
                            hmRequstCallList.removeAt(i)
                    }
                    activity.hmRequstCallList.add(call)
                } catch (e: Exception) {
                }

        }
        //请求，创建我的房间
        call.execute(createOrMineCallback(call, method, fullUrl, headerStr, url, activity, needToastMSG, needCallBack, false, this))
    }

    override fun loadData() {
        val params = App.instance.createParamsByTokenAndUid()
        // current_page selects the page, so the same request serves every page of the list.
        params["page"] = current_page
        val url = HttpUrl.chatroom_voiceRoom
        val headers = App.instance.createHeader(params)
        val method = HMRequest.getMethod()
        // activity is null here, so the callback gets no request activity; the screen itself is
        // passed as the last argument instead.
        val activity = null
        val needToastMSG = HMRequest.baseNeedToastMSG
        val builder: OkHttpRequestBuilder<*> = when (method) {
            Method.GET -> OkHttpUtils.get() as OkHttpRequestBuilder
            else -> OkHttpUtils.post(method == Method.POST_JSON)
        }
        for (key in params.keys) {
            builder.addParams(key, params[key].toString())
        }
        var headerStr = "\nheader:"
        for (key in headers.keys) {
            builder.addHeader(key, headers[key] as String)
            headerStr += key + "=" + headers[key] as String + "&"
        }
        headerStr = headerStr.substring(0, headerStr.length - 1)
        builder.addHeader("User-Agent", HMApp.deviceInfo.toString())
        val fullUrl = HMRequest.getFullURL(url, params)
        val _time = Date().toString()
        val logStr = "$_time\n$method\nurl:$fullUrl$headerStr"
        Logger.t("HMRequest").w(logStr)
        val call = builder.url(url).build()
        call.connTimeOut(HMRequest.getConnTimeOut())
        call.readTimeOut(HMRequest.getReadTimeOut())
        call.writeTimeOut(HMRequest.getWriteTimeOut())
        call.execute(loadDataCallback(call, method, fullUrl, headerStr, url, activity, needToastMSG, true, false, this))
    }

    override fun refreshUI() {
        if (isFinishing || isDestroyed) return
        // Missing room data on the default page closes the screen; on later pages missing data
        // leaves it open.
        if ((data == null) && current_page == default_pageIndex) {
            finish()
            return
        }
        //加载第一页的时候，如果有当前房间信息，进入当前房间
        if (data != null && current_page == 1) {
            if ((data?.currRoom ?: 0) > 0) {
                //加入当前房间，公聊室除外
                if (data?.currRoom != AppCode.public_roomId) {//其它私人房间
                    val currRoom = data?.currRoom!!
                    val roomName = data?._currRoomData?.roomName
                    val host = data?._currRoomData?.host
                    val usrList = data?._currRoomData?.usrList
                    joinRoom(this, currRoom, roomName, host, usrList)
                }
            }
        }
    }

    override fun getItemView(holder: BaseViewHolder, position: Int, item: ChatRoomData) {
        // The group label wraps the id by the list size; with four groups, a groupId of 6 shows
        // entry 2.
        holder.setText(R.id.tv_roomName, item.roomName)
                .setText(R.id.tv_group, RoomGroup.list[item.groupId % RoomGroup.list.size])
                .setText(R.id.tv_onlineNum, "在线${item.usrNum}人")
        //房主头像
        val iv_head = holder.getView<ImageView>(R.id.iv_head)
        // The default head for the host's sex shows at once, and the real head url arrives later.
        iv_head.show(null, UIHelper.defaultHead(item.host?.sex))
        // Tagging the view with the bound room lets the async result check, by identity, that the
        // view still shows the same room; a recycled view would otherwise get another room's head.
        iv_head.setTag(R.id.tag_view_bind_child, item)
        OSSConfig.headUrl(item.host?.hid, item.host?.headUrl, UIHelper.value_head_list) { url ->
            //绑定的房间未变时才显示，避免复用错位
            if (iv_head.getTag(R.id.tag_view_bind_child) === item) iv_head.show(url, UIHelper.defaultHead(item.host?.sex))
        }

        val layout_user_row1 = holder.getView<LinearLayout>(R.id.layout_user_row1)
        val layout_user_row2 = holder.getView<LinearLayout>(R.id.layout_user_row2)
        // Rows are cleared first because holders are reused, and old head views would otherwise
        // pile up.
        layout_user_row1.removeAllViews()
        layout_user_row2.removeAllViews()
        // Up to ten members are drawn, the first five in row 1 and the next five in row 2. Heads
        // are 48dp when there are at most five members and 35dp otherwise. Seven members give five
        // 35dp heads in row 1, and two heads plus three 35dp add placeholders in row 2. Three
        // members give three 48dp heads, two 48dp placeholders and a hidden row 2.
        if (item.usrList != null && (item.usrList?.size ?: 0) > 0) {
            val userList = item.usrList!!
            val totalCount = userList.size
            userList.withIndex().forEach { (i, user) ->
                if (i <= 9) {
                    val layout = if (i < 5) layout_user_row1 else layout_user_row2
                    createUserHeadView(layout, (totalCount <= 5).then(UIHelper.value_dp_48)
                            ?: UIHelper.value_dp_35, "${position}_$i", user)
                }
            }
            while (layout_user_row1.childCount < 5) {
                createUserHeadView(layout_user_row1, UIHelper.value_dp_48)
            }
            // A row 2 with no members is hidden; otherwise it is filled to five cells, so its
            // weighted cells keep the same width as those in row 1.
            if (layout_user_row2.childCount == 0) layout_user_row2.visibility =View.GONE
            else {
                while (layout_user_row2.childCount < 5) {
                    createUserHeadView(layout_user_row2, UIHelper.value_dp_35)
                }
            }
        }
        // For a null or empty member list this fills row 1 with five placeholders; after the
        // branch above it adds nothing.
        while (layout_user_row1.childCount<5){
            createUserHeadView(layout_user_row1, UIHelper.value_dp_48)
        }
    }

    /**
     * Adds one weighted cell to a row. The cell holds a round head for a user with a positive
     * userId or an add icon otherwise, plus a sex icon for real users.
     */
    private fun createUserHeadView(rootLayout: LinearLayout, targetSize: Int, tag: String? = null, user: UserInfo? = null) {
        // Shows again a row that a previous bind hid, once a cell is added to it.
        if (rootLayout.visibility == View.GONE) rootLayout.visibility = View.VISIBLE
        val ivHead = RoundImageView(this)
        with(ivHead) {
            // The id lets the sex icon's ALIGN_RIGHT rule refer to the head inside the cell's
            // RelativeLayout.
            id = R.id.tag_view_bind_child
            this.tag = tag
            scaleType = ImageView.ScaleType.CENTER_CROP
            if (user != null && user.userId > 0) {
                showHead(null, UIHelper.defaultHead(user.sex))
                // The loaded url is applied only if the view's tag still equals the tag given
                // here.
                OSSConfig.headUrl(user.userId, user.headUrl) { url ->
                    //tag未变时才显示，避免复用错位
                    if (ivHead.tag == tag) ivHead.showHead(url, UIHelper.defaultHead(user.sex))
                }
            } else {
                setImageResource(R.mipmap.img_add_white)
            }
        }
        val root = RelativeLayout(this)
        val rootParams = RelativeLayout.LayoutParams(targetSize, targetSize).apply {
            addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
        }
        root.addView(ivHead, rootParams)

        //add icon
        if (user != null && user.userId > 0) {
            val img = ImageView(this)
            // Sex 1 picks the man icon; any other value picks the woman icon.
            img.setImageResource((user.sex == 1).then(R.mipmap.icon_man_small)
                    ?: R.mipmap.icon_woman_small)
            val imgParams = RelativeLayout.LayoutParams(UIHelper.value_dp_10, UIHelper.value_dp_10).apply {
                addRule(RelativeLayout.ALIGN_RIGHT, R.id.tag_view_bind_child)
                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE)
                rightMargin = UIHelper.value_dp_5
                bottomMargin = UIHelper.value_dp_2
            }
            root.addView(img, imgParams)
        }
        // The cell is slightly taller than its head: 48dp heads get 52dp cells and every other
        // size gets 37dp. Width 0 with weight 1 splits the row evenly among its cells.
        val finalSize=(targetSize==UIHelper.value_dp_48).then(UIHelper.value_dp_52)?:UIHelper.value_dp_37
        val layoutParams = LinearLayout.LayoutParams(0, finalSize).apply {
            weight = 1F
        }
        rootLayout.addView(root, layoutParams)
    }

    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        var item: ChatRoomData
        try {
            // An out-of-range position or an item of another type ends the click silently, with no
            // join attempt.
            item = adapter.data[position] as ChatRoomData
        } catch (e: Exception) {
            return
        }
        //加入房间
        joinRoom(this, item.roomId, item.roomName, item.host, item.usrList)
    }


}
