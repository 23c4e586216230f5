/*
 * Shows a paged list of nearby users under a header bar with the user's own head image, a
 * real-name prompt, a filter button, four shortcut buttons and a back-to-top button. The list base
 * class calls loadData for each page; loadData picks the nearby or the filter endpoint from the
 * filter fields, sends the request through OkHttpUtils, parses the body with Gson into a
 * UserListModel and passes its data to loadCompleted. The filter fields are written only by the
 * MainScreenDialog callback, which then reloads the list. Rows load head images and photo
 * thumbnails asynchronously, and view tags are checked so a recycled row ignores results meant for
 * an earlier item.
 */
package com.ralnevan.chujian.ui.activity.main

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.Gson
import com.hm.library.app.HMApp
import com.hm.library.base.BaseListFragment
import com.hm.library.expansion.setImageResourceByName
import com.hm.library.expansion.show
import com.hm.library.expansion.then
import com.hm.library.http.HMModel
import com.hm.library.http.HMRequest
import com.hm.library.http.Method
import com.hm.library.http.okhttp.OkHttpUtils
import com.hm.library.http.okhttp.callback.Callback
import com.hm.library.ui.resource.round.RoundImageView
import com.hm.library.util.ArgumentUtil
import com.hm.library.util.GsonUtil
import com.orhanobut.logger.Logger
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.config.OSSConfig
import com.ralnevan.chujian.controller.KmsgController
import com.ralnevan.chujian.expansion.showHeadByStatus
import com.ralnevan.chujian.http.HttpUrl
import com.ralnevan.chujian.http.UserInfo
import com.ralnevan.chujian.http.UserListModel
import com.ralnevan.chujian.ui.activity.chatroom.ChatRoomListActivity
import com.ralnevan.chujian.ui.activity.friend.FriendActivity
import com.ralnevan.chujian.ui.activity.friend.detail.FriendDetailActivity
import com.ralnevan.chujian.ui.activity.message.ChatActivity
import com.ralnevan.chujian.ui.activity.mine.personal.PersonalDeatilActivity
import com.ralnevan.chujian.ui.activity.moment.RealNameAuthActivity
import com.ralnevan.chujian.ui.activity.video.multi.MultiCallActivity
import com.ralnevan.chujian.ui.helper.UIHelper
import com.ralnevan.chujian.ui.view.dialog.MainScreenDialog
import com.ralnevan.chujian.ui.view.float_.RoomFloatView
import okhttp3.Call
import okhttp3.Response
import org.jetbrains.anko.startActivity
import java.util.Date

class MainFragment : BaseListFragment<UserInfo>() {


    /**
     * A cityCode of "0" is still non-empty, so loadData sends it and uses the filter endpoint,
     * even though the title falls back to the default.
     */
    var cityCode: String? = null
    var cityName: String? = null
    // 点击筛选后,才有值
    var userId: String? = null
    /**
     * This exact string is the "no age filter" value: loadData sends age and counts it as a filter
     * only when age differs from it.
     */
    var age: String = "不限"
    /**
     * A value of 0 or below means no sex filter; loadData sends this field only when it is
     * positive.
     */
    var sex: Int = 0

    override fun setUIParams() {
        setCanRefesh(true)
        setCanLoadmore(true)
        setPreLoadNumber(5)
        setAutoLoadMoreIfNotFullPage(true)
        setLoadMoreEndGone(true)

        setLayoutResID(R.layout.fragment_main)
        setItemResID(R.layout.item_nearby)
        setList_emptyViewResId(R.layout.layout_empty)
        setList_backgroundColor(Color.WHITE)
    }

    /**
     * The real-name prompt shows when there is no user info or isRealName is not 1. `then` yields
     * the value only when the condition holds, otherwise null, so the elvis falls back to GONE.
     * requireView throws if the view is gone, and that exception is swallowed.
     */
    override fun onResume() {
        super.onResume()
        try {
            requireView().findViewById<View>(R.id.layout_realname).visibility =
                then(App.instance.userInfo == null || App.instance.userInfo!!.isRealName != 1, View.VISIBLE) ?: View.GONE
        } catch (e: Exception) {
        }
    }

    /**
     * Draws the default head for the user's sex first, then swaps in the file path once
     * OSSConfig.headUrl delivers it. The callback looks the view up again, and errors from a
     * destroyed view are swallowed.
     */
    fun onKmsgStatusChanged(isConnected: Boolean) {
        try {
            val iv_head = requireView().findViewById<RoundImageView>(R.id.iv_head)
            iv_head.showHeadByStatus(null, UIHelper.defaultHead(App.instance.uSex))
            val uid = App.instance.uid
            val headUrl = App.instance.userInfo?.headUrl
            OSSConfig.headUrl(uid, headUrl) { filePath ->
                val iv_head = requireView().findViewById<RoundImageView>(R.id.iv_head)
                iv_head.showHeadByStatus(filePath, UIHelper.defaultHead(App.instance.uSex))
            }
        } catch (e: Exception) {
        }
    }

    override fun initUI() {
        onKmsgStatusChanged(KmsgController.isConnected())
        bindClicker(R.id.iv_head, R.id.layout_realname, R.id.iv_top, R.id.layout_search)
        bindClicker(R.id.tv_function_1, R.id.tv_function_2, R.id.tv_function_3, R.id.tv_function_4)
        super.initUI()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_head -> {
                context?.startActivity<PersonalDeatilActivity>()
            }
            // The dialog opens preset with the current filter, and showAll follows VIP status. Its
            // callback stores all five values, sets the title and restarts the list with
            // loadRefresh(true).
            R.id.layout_search -> {
                context?.let {
                    MainScreenDialog(it)
                        .builder
                        .showAll(App.instance.isVip())
                        .setCityCode(cityCode)
                        .setSex(sex)
                        .setAge(age)
                        .setCallback { userId, sex, age, cityCode, cityName ->
                            this.userId = userId
                            this.sex = sex
                            this.age = age
                            this.cityCode = cityCode
                            this.cityName = cityName
                            // Example: cityName "X" with cityCode "0" keeps the default title,
                            // because a "0" code does not count as a chosen city here.
                            if (!TextUtils.isEmpty(cityName) && !TextUtils.isEmpty(cityCode) && cityCode != "0") {
                                requireView().findViewById<TextView>(R.id.tv_title).text = cityName
                            } else {
                                requireView().findViewById<TextView>(R.id.tv_title).text = "首页"
                            }
                            loadRefresh(true)
                        }.show()
                }

            }
            R.id.layout_realname -> {
                context?.startActivity<RealNameAuthActivity>()
            }
            R.id.iv_top -> {
                (getRecyclerView()?.layoutManager as LinearLayoutManager?)?.scrollToPosition(0)
            }
            R.id.tv_function_1 -> {
                ChatRoomListActivity.showRoomList(baseActivity)
            }
            R.id.tv_function_2 -> {
                context?.startActivity<FriendActivity>()
            }
            R.id.tv_function_3 -> {
                context?.startActivity<MultiCallActivity>()
            }
            // Entering the public room is refused while a room float view is already showing.
            R.id.tv_function_4 -> {
                if (RoomFloatView.isShowing){
                    showTipsWarning("当前您已在交友派对中，暂时不能进入哟")
                    return
                }

                ChatRoomListActivity.joinPublicRoom(baseActivity)
            }
        }
    }


    /**
     * Registers the row views whose taps reach onItemChildClick. View.setOnScrollChangeListener
     * only exists from API 23, so on older devices the back-to-top button is never toggled.
     */
    override fun initAdapter() {
        super.initAdapter()
        getAdapter()?.addChildClickViewIds(R.id.iv_head, R.id.tv_title_in_nearby, R.id.layout_fuction)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            try {
                getRecyclerView()?.setOnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
                    try {
                        val manager = getRecyclerView()!!.layoutManager as LinearLayoutManager
                        // Example: when the first visible position is 4 the button shows; at
                        // positions 0 to 3 it hides.
                        if (manager.findFirstVisibleItemPosition() > 3) {
                            requireView().findViewById<ImageView>(R.id.iv_top).visibility = View.VISIBLE
                        } else {
                            requireView().findViewById<ImageView>(R.id.iv_top).visibility = View.GONE
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            } catch (e: Exception) {
            }
    }

    /**
     * Builds the request by hand instead of going through a shared helper, so it can choose the
     * endpoint per call and parse the body as UserListModel.
     */
    override fun loadData() {
        val params = App.instance.createParamsByTokenAndUid()
        params["page"] = current_page
        var url = HttpUrl.user_indexNearby

        // With no filter set (sex ≤ 0, the age sentinel, empty cityCode and userId), the nearby
        // endpoint gets the user's own sex. Any filter switches to the filter endpoint with is_vip
        // 1 or 0. In nearby mode sex ≤ 0, so the sex block below does not overwrite the value.
        if (sex <= 0 && age == "不限" && TextUtils.isEmpty(cityCode) && TextUtils.isEmpty(userId)) {
            params["sex"] = App.instance.uSex
        } else {
            url = HttpUrl.user_screen
            params["is_vip"] = when (App.instance.isVip()) {
                true -> 1
                else -> 0
            }
        }
        if (sex > 0) {
            params["sex"] = sex
        }
        if (age != "不限") {
            params["age"] = age
        }
        if (!TextUtils.isEmpty(cityCode)) {
            params["cityCode"] = cityCode!!
        }
        // A userId search returns one page only: for page 2 and later, loadCompleted gets an empty
        // list and no request is sent.
        if (!TextUtils.isEmpty(userId)) {
            if (current_page > 1){
                loadCompleted(arrayListOf())
                return
            }
            params["userId"] = userId!!
        }
        // The header is built from params, so it has to come after every parameter has been added.
        val header = App.instance.createHeader(params)

        val method = HMRequest.method
        val needToastMSG = HMRequest.baseNeedToastMSG
        // GET uses query parameters. Any other method posts, and the flag selects a JSON body only
        // for POST_JSON.
        val builder = when (method) {
            Method.GET -> OkHttpUtils.get()
            else -> OkHttpUtils.post(method == Method.POST_JSON)
        }
        for (key in params.keys) {
            builder.addParams(key, params[key].toString())
        }
        // Collects the headers as key=value& pairs for the request log only.
        var headerLog = "\nheader:"
        for (key in header.keys) {
            builder.addHeader(key, header[key] as String)
            headerLog = headerLog + key + "=" + header[key] as String + "&"
        }
        // drop the trailing "&"
        headerLog = headerLog.substring(0, headerLog.length - 1)
        builder.addHeader("User-Agent", HMApp.deviceInfo.toString())
        val fullURL = HMRequest.getFullURL(url, params)
        Logger.t("HMRequest").w("${Date()}\n$method\nurl:$fullURL$headerLog")

        // Timeouts come from the shared HMRequest settings, and they are applied before execute.
        val call = builder.url(url).build()
        call.connTimeOut(HMRequest.connTimeOut)
        call.readTimeOut(HMRequest.readTimeOut)
        call.writeTimeOut(HMRequest.writeTimeOut)
        call.execute(object : Callback<HMModel>() {
            // Returns null when reading or parsing the body fails, so a bad body never reaches the
            // cast in onResponse as an exception.
            override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
                return try {
                    val body = response.body()?.string()
                    Logger.t("HMRequest").w(body.toString())
                    Logger.t("HMRequest").json(body.toString())
                    Gson().fromJson(body, UserListModel::class.java)
                } catch (e: Exception) {
                    Logger.e(e.message.toString())
                    null
                }
            }

            // The exception message may itself be a JSON reply. If it parses as UserListModel, it
            // goes through onResponse like a normal reply. Otherwise a warning is shown and
            // loadCompleted(null) ends the load.
            override fun onError(c: Call, e: Exception, id: Int) {
                call.setHasResponse(true)
                try {
                    val model: HMModel? = Gson().fromJson(e.message, UserListModel::class.java)
                    if (model != null) {
                        onResponse(model, id)
                        Logger.t("HMRequest").e("onError : " + e.message)
                        return
                    }
                } catch (e1: Exception) {
                    Logger.e(e1.message.toString())
                }
                Logger.t("HMRequest").e("${Date()}\n$method\n$fullURL$headerLog\n$e\n${e.message}")
                showTipsWarning("请求失败")
                loadCompleted(null)
            }

            // checkResult failures are only logged. A reply with hm_valid false shows its hint,
            // and its data is still passed to loadCompleted.
            override fun onResponse(response: HMModel, id: Int) {
                try {
                    call.setHasResponse(true)
                    if (!HMRequest.checkResult(needToastMSG, response, null)) {
                        Logger.t("HMRequest").e("error\nurl:$fullURL$headerLog\n" + GsonUtil.instance.toJson(response))
                    }
                    val model = response as UserListModel
                    if (!model.hm_valid){
                        showTipsWarning(model.hint)
                    }
                    loadCompleted(model.data)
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
     * The item is stored in the image view's tag, and the async head callback draws only if that
     * tag is still this exact item (===), so a recycled holder never shows another user's head.
     */
    override fun getItemView(helper: BaseViewHolder, position: Int, item: UserInfo) {
        val iv_head_in_nearby = helper.getView<ImageView>(R.id.iv_head)
        iv_head_in_nearby.show(null, UIHelper.defaultHead(item.sex))
        iv_head_in_nearby.setTag(R.id.tag_view_bind_child, item)
        OSSConfig.headUrl(item.uid, item.headUrl, UIHelper.value_dp_120) { filePath ->
            if (iv_head_in_nearby.getTag(R.id.tag_view_bind_child) === item) iv_head_in_nearby.show(filePath, UIHelper.defaultHead(item.sex))
        }
        helper.setText(R.id.tv_title_in_nearby, item.nickname)
            .setText(R.id.tv_desc, item.signature)
            .setGone(R.id.tv_desc, TextUtils.isEmpty(item.signature))
            .setGone(R.id.iv_fans_or_authlevel, item.is_fans() == 0)
            .setGone(R.id.iv_vip, item.is_vip() == 0)
            .setImageResource(R.id.iv_auth, then(item.authLevel > 0, R.mipmap.img_auth)
                ?: R.mipmap.img_noauth)
            .setImageResource(R.id.iv_sex, then(item.sex == 1, R.mipmap.icon_man_small)
                ?: R.mipmap.icon_woman_small)

        // For a non-fan with authLevel > 0, the same badge view shows the level image by name
        // (level 2 loads "img_auth_level_2") and becomes visible again after the setGone above.
        if (item.is_fans() == 0 && item.authLevel > 0) {
            helper.getView<ImageView>(R.id.iv_fans_or_authlevel).setImageResourceByName("img_auth_level_${item.authLevel}")
            helper.setGone(R.id.iv_fans_or_authlevel, false)
        }
        initItemPhotoLayout(helper, position, item)
    }

    /**
     * Hides the photo strip when the item has no photoUrl entries. Otherwise it uses the list
     * cached on the item through get_photos, or fetches it with OSSConfig.album_list_photos and
     * caches it with set_photos.
     */
    private fun initItemPhotoLayout(helper: BaseViewHolder, position: Int, item: UserInfo) {
        item.run {

            if (photoUrl == null || !(photoUrl!!.size > 0)) {
                // 没有则 隐藏layout
                helper.setGone(R.id.layout_photo, true)
                return
            }
            val layout_photo = helper.getView<LinearLayout>(R.id.layout_photo)
            // The layout's tag holds the adapter position. The async callback draws only if the
            // tag still matches, and photoClicker later reads this tag to refresh the row.
            layout_photo.tag = position
            layout_photo.visibility = View.VISIBLE
            layout_photo.removeAllViews()

            if (get_photos() != null) {
                refreshItemPhotoLayout(layout_photo, get_photos())
                return
            }

            OSSConfig.album_list_photos(uid, photoUrl, HMApp.deviceInfo.screenheight) { fileList ->
                set_photos(fileList)
                if (layout_photo.tag == position) {
                    refreshItemPhotoLayout(layout_photo, fileList)
                }
            }
        }
    }

    /**
     * Shows at most three 80dp square thumbnails (indices 0 to 2), each after the first with a 3dp
     * left margin. Corners: one photo is rounded all round; two photos get left corners and right
     * corners; three photos get left on the first, none on the middle and right on the third.
     */
    private fun refreshItemPhotoLayout(layout_photo: ViewGroup, fileList: List<String>?) {
        if (fileList == null || fileList.size == 0) {
            layout_photo.visibility = View.GONE
            return
        }
        layout_photo.removeAllViews()
        fileList.forEachIndexed { index, file ->
            if (index > 2) {
                return@forEachIndexed
            }
            val iv_photo = ImageView(requireContext())
            iv_photo.tag = fileList
            iv_photo.setTag(R.id.tag_view_position, index)
            iv_photo.scaleType = ImageView.ScaleType.CENTER_CROP
            val layoutParams = LinearLayout.LayoutParams(UIHelper.value_dp_80, UIHelper.value_dp_80)
            if (index > 0) {
                layoutParams.leftMargin = UIHelper.value_dp_3
            }

            // A Glide failure is swallowed, but the image view is still added without an image or
            // click listener.
            try {
                val builder: RequestBuilder<Drawable> = Glide.with(this).load(file)
                when (index) {
                    0 -> {
                        builder.apply(then(fileList.size == 1, UIHelper.roundCorners_10)
                            ?: UIHelper.photo_roundCorners_left_10)
                    }
                    1 -> {
                        if (fileList.size == 2) {
                            builder.apply(UIHelper.photo_roundCorners_right_10)
                        }
                    }
                    2 -> {
                        builder.apply(UIHelper.photo_roundCorners_right_10)
                    }
                }
                builder.into(iv_photo)
                iv_photo.setOnClickListener(photoClicker)
            } catch (e: Exception) {
            }

            layout_photo.addView(iv_photo, layoutParams)
        }
    }

    /**
     * Each thumbnail's tag holds the full file list and its tag_view_position holds its index,
     * which together drive the preview. The parent's position tag plus the adapter's header count
     * gives the row to refresh.
     */
    private val photoClicker = View.OnClickListener { view ->
        try {
            if (view.tag == null) {
                return@OnClickListener
            }
            val position = view.getTag(R.id.tag_view_position).toString().toInt()
            val list = view.tag as ArrayList<String>
            UIHelper.showPreview(this.activity as Activity, view.parent as ViewGroup, list, position)
            adapter?.notifyItemChanged((view.parent as ViewGroup).tag.toString().toInt() + adapter!!.headerLayoutCount)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * An invalid position makes the cast or lookup throw, and the handler returns without acting.
     * Otherwise the row is refreshed with the header offset and the tap is routed to the chat
     * screen or the friend detail screen by uid.
     */
    override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        val info = try {
            adapter.data[position] as UserInfo
        } catch (e: Exception) {
            return
        }
        adapter.notifyItemChanged(position + adapter.headerLayoutCount)
        when (view.id) {
            R.id.layout_fuction -> {
                context?.startActivity<ChatActivity>(ArgumentUtil.ID to info.uid)
            }
            R.id.iv_head, R.id.tv_title_in_nearby -> {
                context?.startActivity<FriendDetailActivity>(ArgumentUtil.ID to info.uid)
            }
        }
    }


}
