/*
 * Lets the user type an ID, searches users by it, lists the matches, and from each row lets them
 * follow or unfollow someone or open a profile. The list base class is set to never load, refresh
 * or page by itself, so a search runs only when loadData is called from the search label or the
 * keyboard's search action. loadData and doFollow each build an OkHttp call from token and uid
 * params plus headers. Each registers the call in the activity's hmRequstCallList, then parses the
 * reply into SearchUserListModel or BaseModel. Search replies go to loadCompleted; follow replies
 * change the item's follow state and redraw its row. The search label's text doubles as state:
 * "搜索" runs a search, while "取消" clears the input.
 */
package com.ralnevan.chujian.ui.activity.friend

import android.app.Activity
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.hm.library.app.HMApp
import com.hm.library.base.BaseActivity
import com.hm.library.base.BaseListActivity
import com.hm.library.expansion.then
import com.hm.library.expansion.showSoftInput
import com.hm.library.expansion.hideSoftInput
import com.hm.library.expansion.show
import com.hm.library.http.HMModel
import com.hm.library.http.HMRequest
import com.hm.library.http.Method
import com.hm.library.http.okhttp.OkHttpUtils
import com.hm.library.http.okhttp.builder.OkHttpRequestBuilder
import com.hm.library.http.okhttp.callback.Callback
import com.hm.library.ui.resource.material.MaterialImageView
import com.hm.library.ui.resource.material.MaterialTextView
import com.hm.library.ui.resource.round.RoundCornerBorderButton
import com.hm.library.util.ArgumentUtil
import com.hm.library.util.GsonUtil
import com.google.gson.Gson
import com.orhanobut.logger.Logger
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.app.AppCode
import com.ralnevan.chujian.config.OSSConfig
import com.ralnevan.chujian.http.BaseModel
import com.ralnevan.chujian.http.HttpUrl
import com.ralnevan.chujian.http.SearchUserData
import com.ralnevan.chujian.http.SearchUserListModel
import com.ralnevan.chujian.ui.activity.friend.detail.FriendDetailActivity
import com.ralnevan.chujian.ui.activity.mine.personal.PersonalDeatilActivity
import com.ralnevan.chujian.ui.helper.UIHelper

import java.util.Date

import okhttp3.Call
import okhttp3.Response

import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.sdk27.coroutines.onEditorAction
import org.jetbrains.anko.startActivity

class FriendSearchActivity : BaseListActivity<SearchUserData>() {

    /**
     * Runs before initUI. With auto-load off the screen opens with an empty list showing
     * layout_empty_search until the first search.
     */
    override fun setUIParams() {
        setStatusBarBgColor(Color.WHITE)
        setStatusBarDarkTheme(true)
        isAutoLoad = false
        isCanRefesh = false
        isCanLoadmore = false
        setLayoutResID(R.layout.activity_friend_search)
        setItemResID(R.layout.item_friend_search)
        // Only the first finished search swaps this search prompt for the generic layout_empty, in
        // both onError and onResponse.
        list_emptyViewResId = R.layout.layout_empty_search
    }

    override fun initUI() {
        findViewById<MaterialImageView>(R.id.iv_back).onClick { finish() }
        findViewById<MaterialTextView>(R.id.tv_search).onClick {
            // loadData sets the label to "取消" once a search starts, so the next tap clears the
            // field, reopens the keyboard and restores "搜索" instead of searching again.
            if (findViewById<MaterialTextView>(R.id.tv_search).text == "搜索") {
                loadData()
            } else {
                findViewById<EditText>(R.id.ed_input).setText(null)
                findViewById<EditText>(R.id.ed_input).showSoftInput()
                findViewById<MaterialTextView>(R.id.tv_search).text = "搜索"
            }
        }
        // Other editor actions are ignored; only IME_ACTION_SEARCH hides the keyboard and
        // searches.
        findViewById<EditText>(R.id.ed_input).onEditorAction { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                findViewById<EditText>(R.id.ed_input).hideSoftInput()
                loadData()
            }
        }
        // The keyboard is requested 300 ms after setup instead of at once.
        findViewById<EditText>(R.id.ed_input).postDelayed({
            findViewById<EditText>(R.id.ed_input).showSoftInput()
        }, 300)
        // The base initUI runs after the listeners above are attached.
        super.initUI()

    }


    override fun initAdapter() {
        super.initAdapter()
        // Routes row taps to onItemClick below; follow-button taps are wired separately in
        // getItemView.
        adapter?.setOnItemClickListener(this)
    }

    /**
     * Reads the current input, sends it as searchId and hands the parsed user list to
     * loadCompleted; the callbacks also tidy the call list and the empty view.
     */
    override fun loadData() {
        val input = findViewById<EditText>(R.id.ed_input)
        val text = input.text.toString()
        // Blank input sends nothing and leaves the label unchanged.
        if (TextUtils.isEmpty(text)) return
        findViewById<MaterialTextView>(R.id.tv_search).text = "取消"
        val params = App.getInstance().createParamsByTokenAndUid()
        params["searchId"] = text
        val url = HttpUrl.friends_searchUser
        // The header is built from the params map, so it is created after searchId is put in.
        val header = App.getInstance().createHeader(params)
        val activity: Activity = this
        val method = HMRequest.method
        val needToastMSG = HMRequest.baseNeedToastMSG
        // Any method other than GET becomes a POST, with the flag true only for POST_JSON.
        val builder: OkHttpRequestBuilder<*> = when (method) {
            Method.GET -> OkHttpUtils.get()
            else -> OkHttpUtils.post(method == Method.POST_JSON)
        }
        for (key in params.keys) {
            // Each value is sent through toString, so a null value goes out as the text "null".
            builder.addParams(key, params[key].toString())
        }
        // Example: one header a=1 gives "\nheader:a=1&", trimmed below to "\nheader:a=1"; with no
        // headers the trim removes the colon instead.
        var headerLog = "\nheader:"
        for (key in header.keys) {
            builder.addHeader(key, header[key])
            headerLog = headerLog + key + "=" + header[key] + "&"
        }
        // drop the trailing separator
        headerLog = headerLog.substring(0, headerLog.length - 1)
        builder.addHeader("User-Agent", HMApp.deviceInfo.toString())
        // fullUrl is only used for logging; the request itself takes the bare url with params
        // added separately.
        val fullUrl = HMRequest.getFullURL(url, params)
        Logger.t("HMRequest").w("${Date()}\n$method\nurl:$fullUrl$headerLog")
        val call = builder.url(url).build()
        call.connTimeOut(HMRequest.connTimeOut)
        call.readTimeOut(HMRequest.readTimeOut)
        call.writeTimeOut(HMRequest.writeTimeOut)
        // The loop runs backwards so removeAt does not shift indices still to be visited. Any
        // exception here is swallowed, so the request is still sent.
        if (activity is BaseActivity && !activity.isFinishing && !activity.isDestroyed) {
            try {
                val callList = activity.hmRequstCallList
                for (index in callList.size - 1 downTo 0) {
                    if (callList[index].hasResponsed()) {
                        callList.removeAt(index)
                    }
                }
                activity.hmRequstCallList.add(call)
            } catch (e: Exception) {
            }
        }
        call.execute(object : Callback<HMModel>() {
            override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
                try {
                    // The body is read and logged twice, raw and as formatted JSON. Any parse
                    // failure is logged and yields null.
                    val body = response.body()?.string()
                    Logger.t("HMRequest").w(body.toString())
                    Logger.t("HMRequest").json(body.toString())
                    return Gson().fromJson(body, SearchUserListModel::class.java)
                } catch (e: Exception) {
                    Logger.e(e.message.toString())
                    return null
                }
            }

            override fun onError(c: Call, e: Exception, id: Int) {
                // Marks the call as finished so the next request's pruning loop drops it from
                // hmRequstCallList.
                call.setHasResponse(true)
                try {
                    // The exception message is tried as a JSON reply first. If it parses, it
                    // follows the normal onResponse path and the rest of onError is skipped. A
                    // non-JSON message throws here, is logged, and falls through to the failure
                    // handling.
                    val model: HMModel? = Gson().fromJson(e.message, SearchUserListModel::class.java)
                    if (model != null) {
                        onResponse(model, id)
                        Logger.t("HMRequest").e("onError : " + e.message)
                        return
                    }
                } catch (e1: Exception) {
                    Logger.e(e1.message.toString())
                }
                Logger.t("HMRequest").e("${Date()}\n$method\n$fullUrl$headerLog\n$e\n${e.message}")
                try {
                    val message = HMRequest.parse.parseError(url, e)
                    if (!activity.isFinishing && !activity.isDestroyed) {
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
                // Nothing on screen is touched once the activity is finishing or destroyed.
                if (activity.isFinishing || activity.isDestroyed) return
                if (list_emptyViewResId == R.layout.layout_empty_search) {
                    list_emptyViewResId = R.layout.layout_empty
                    updateEmptyView(list_emptyViewResId)
                }
                showTipsWarning("请求失败")
                // Ends the load with no data after the warning tip.
                loadCompleted(null)
            }

            override fun onResponse(response: HMModel, id: Int) {
                try {
                    call.setHasResponse(true)
                    // A failed check only logs. The list is still filled from the model below.
                    if (!HMRequest.checkResult(needToastMSG, response, activity)) {
                        Logger.t("HMRequest").e("error\nurl:$fullUrl$headerLog\n" + GsonUtil.instance.toJson(response))
                    }
                    if (activity.isFinishing || activity.isDestroyed) return
                    // A reply of another model type throws here; the catch only logs, so
                    // loadCompleted is not called.
                    val model = response as SearchUserListModel
                    if (list_emptyViewResId == R.layout.layout_empty_search) {
                        list_emptyViewResId = R.layout.layout_empty
                        updateEmptyView(list_emptyViewResId)
                    }
                    // A NO_MORE code is turned into an empty list, so loadCompleted gets zero rows
                    // and not whatever data held.
                    if (model.code == AppCode.NO_MORE) {
                        model.data = ArrayList<SearchUserData>()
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
     * Binds one search result row: name, ID, sex icon, head image, VIP mark and follow button.
     */
    override fun getItemView(holder: BaseViewHolder, position: Int, item: SearchUserData) {
        holder.setText(R.id.name, item.nickname)
        holder.setText(R.id.tv_id, "ID：${item.searchId}")
        // Sex 1 picks the man icon; any other value falls back to the woman icon through the
        // elvis.
        holder.setImageResource(R.id.iv_sex, (item.sex == 1).then(R.mipmap.icon_man_small)
                ?: R.mipmap.icon_woman_small)
        val iv_head = holder.getView<ImageView>(R.id.iv_head)
        iv_head.show(null, UIHelper.defaultHead(item.sex))
        // The item is stored as a tag because the head URL arrives later. The callback redraws
        // only if the tag is still this same object. Example: if the view is rebound to item B
        // before A's URL arrives, the tag is B and A's image is skipped.
        iv_head.setTag(R.id.tag_view_bind_child, item)
        OSSConfig.headUrl(item.searchId, item.headUrl, UIHelper.value_head_list) { t ->
            if (iv_head.getTag(R.id.tag_view_bind_child) === item) iv_head.show(t, UIHelper.defaultHead(item.sex), UIHelper.value_dp_5.toFloat())
        }
        // The follow button is hidden for the user's own uid or when isBlack() is 1.
        holder.setVisible(R.id.btn_follow, !(item.searchId == App.getInstance().uid || item.isBlack() == 1))
        holder.setGone(R.id.iv_vip, item.is_vip() != 1)
        // Styling and the click handler are set only when isBlack() is 0.
        if (item.isBlack() == 0) {
            val btn_follow = holder.getView<RoundCornerBorderButton>(R.id.btn_follow)
            // isFollow() 0 gives the first color and "+ 关注"; any other value gives the second
            // color and "取消关注".
            val color = Color.parseColor((item.isFollow() == 0).then("#6FBAFF") ?: "#FBB9B9")
            btn_follow.setmBorderColor(color)
            btn_follow.setmTextColor(color)
            btn_follow.text = (item.isFollow() == 0).then("+ 关注") ?: "取消关注"
            btn_follow.updateUI()
            // The position is captured at bind time, and doFollow looks the item up again by that
            // index.
            btn_follow.onClick {
                doFollow(position)
            }
        }
    }

    /**
     * Sends a follow or unfollow request for the item at the given position. On success it stores
     * the new state and redraws the row.
     */
    private fun doFollow(position: Int) {
        var item: SearchUserData
        try {
            // An index outside dataList ends the call silently.
            item = dataList[position]
        } catch (e: Exception) {
            return
        }
        val i = item.isFollow() == 1
        // isFollow() 1 sends status 0 to unfollow; 0 or any other value sends status 1 to follow.
        val requestType = i.then(0) ?: 1
        val params = App.getInstance().createParamsByTokenAndUid()
        params["followId"] = item.searchId
        params["status"] = requestType
        val url = HttpUrl.friends_concernUser
        val header = App.getInstance().createHeader(params)
        val activity: Activity = this
        val method = HMRequest.method
        val needToastMSG = HMRequest.baseNeedToastMSG
        val builder: OkHttpRequestBuilder<*> = when (method) {
            Method.GET -> OkHttpUtils.get()
            else -> OkHttpUtils.post(method == Method.POST_JSON)
        }
        for (key in params.keys) {
            builder.addParams(key, params[key].toString())
        }
        var headerLog = "\nheader:"
        for (key in header.keys) {
            builder.addHeader(key, header[key])
            headerLog = headerLog + key + "=" + header[key] + "&"
        }
        // drop the trailing separator
        headerLog = headerLog.substring(0, headerLog.length - 1)
        builder.addHeader("User-Agent", HMApp.deviceInfo.toString())
        val fullUrl = HMRequest.getFullURL(url, params)
        Logger.t("HMRequest").w("${Date()}\n$method\nurl:$fullUrl$headerLog")
        val call = builder.url(url).build()
        call.connTimeOut(HMRequest.connTimeOut)
        call.readTimeOut(HMRequest.readTimeOut)
        call.writeTimeOut(HMRequest.writeTimeOut)
        if (activity is BaseActivity && !activity.isFinishing && !activity.isDestroyed) {
            try {
                val callList = activity.hmRequstCallList
                for (index in callList.size - 1 downTo 0) {
                    if (callList[index].hasResponsed()) {
                        callList.removeAt(index)
                    }
                }
                activity.hmRequstCallList.add(call)
            } catch (e: Exception) {
            }
        }
        call.execute(object : Callback<HMModel>() {
            override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
                try {
                    val body = response.body()?.string()
                    Logger.t("HMRequest").w(body.toString())
                    Logger.t("HMRequest").json(body.toString())
                    return Gson().fromJson(body, BaseModel::class.java)
                } catch (e: Exception) {
                    Logger.e(e.message.toString())
                    return null
                }
            }

            // Handles errors like onError in loadData. It shows a warning without a message and
            // leaves the list and item state untouched.
            override fun onError(c: Call, e: Exception, id: Int) {
                call.setHasResponse(true)
                try {
                    val model: HMModel? = Gson().fromJson(e.message, BaseModel::class.java)
                    if (model != null) {
                        onResponse(model, id)
                        Logger.t("HMRequest").e("onError : " + e.message)
                        return
                    }
                } catch (e1: Exception) {
                    Logger.e(e1.message.toString())
                }
                Logger.t("HMRequest").e("${Date()}\n$method\n$fullUrl$headerLog\n$e\n${e.message}")
                try {
                    val message = HMRequest.parse.parseError(url, e)
                    if (!activity.isFinishing && !activity.isDestroyed) {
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
                if (!activity.isFinishing && !activity.isDestroyed) {
                    showTipsWarning(null)
                }
            }

            override fun onResponse(response: HMModel, id: Int) {
                try {
                    call.setHasResponse(true)
                    if (!HMRequest.checkResult(needToastMSG, response, activity)) {
                        Logger.t("HMRequest").e("error\nurl:$fullUrl$headerLog\n" + GsonUtil.instance.toJson(response))
                    }
                    if (activity.isFinishing || activity.isDestroyed) return
                    val model = response as BaseModel
                    // On success the sent status becomes the item's follow state. Example:
                    // isFollow() 0 sends 1, stores 1, and the rebound row shows "取消关注".
                    if (model.hm_valid) {
                        showTipsSuccess(model.hint)
                        item.setFollow(requestType)
                        notifyItemChanged(position)
                    } else {
                        // An invalid reply shows the server hint and keeps the old follow state.
                        showTipsWarning(model.hint)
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
     * Row taps open a profile; a position outside dataList is ignored.
     */
    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        var item: SearchUserData
        try {
            item = dataList[position]
        } catch (e: Exception) {
            return
        }
        // The user's own entry opens the personal page. Any other entry opens FriendDetailActivity
        // with its searchId under ArgumentUtil.ID.
        if (item.searchId == App.getInstance().uid) {
            startActivity<PersonalDeatilActivity>()
        } else {
            startActivity<FriendDetailActivity>(ArgumentUtil.ID to item.searchId)
        }

    }


}
