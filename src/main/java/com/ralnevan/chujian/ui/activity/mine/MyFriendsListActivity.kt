/*
 * Lists one of three user sets (follows, fans or blacklist), picked by the intent's TYPE extra,
 * and pages them through the base list screen. checkParams fixes type and the title before
 * loadData sends a paged request and hands the parsed rows to loadCompleted. Row buttons route on
 * type: on the blacklist doBlack calls the block endpoint with type 0 and drops the row on
 * success, and elsewhere doAddOrDel flips the follow flag and redraws the row. All three requests
 * build an OkHttp call from the app's parameter and header helpers, register it in the activity's
 * call list and parse replies with Gson.
 */
package com.ralnevan.chujian.ui.activity.mine

import android.app.Activity
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.Gson
import com.hm.library.app.Cacher
import com.hm.library.app.HMApp
import com.hm.library.base.BaseActivity
import com.hm.library.base.BaseListActivity
import com.hm.library.expansion.show
import com.hm.library.expansion.then
import com.hm.library.http.HMModel
import com.hm.library.http.HMRequest
import com.hm.library.http.Method
import com.hm.library.http.okhttp.OkHttpUtils
import com.hm.library.http.okhttp.callback.Callback
import com.hm.library.util.ArgumentUtil
import com.hm.library.util.GsonUtil
import com.orhanobut.logger.Logger
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.app.AppCode
import com.ralnevan.chujian.config.OSSConfig
import com.ralnevan.chujian.http.BaseModel
import com.ralnevan.chujian.http.FriendListData
import com.ralnevan.chujian.http.FriendListModel
import com.ralnevan.chujian.http.HttpUrl
import com.ralnevan.chujian.ui.activity.friend.detail.FriendDetailActivity
import com.ralnevan.chujian.ui.activity.mine.personal.PersonalDeatilActivity
import com.ralnevan.chujian.ui.helper.UIHelper
import okhttp3.Call
import okhttp3.Response
import org.jetbrains.anko.internals.AnkoInternals
import java.util.Date

/**
 * 我的 好友列表
 */
class MyFriendsListActivity : BaseListActivity<FriendListData>() {
    //type 1我的关注2我的粉丝3我的黑名单
    var type = 1

    /**
     * Settings read by the base list screen; page numbering here starts at 1, and loadData sends
     * current_page as the page parameter.
     */
    override fun setUIParams() {
        canRefesh = true
        canLoadmore = true
        autoLoadMoreIfNotFullPage = true
        hideActionBar = false
        statusBarBgColor = Color.WHITE//状态栏背景色
        itemResID = R.layout.item_my_friend
        // The eight-digit form is ARGB, so the leading ff makes this light grey fully opaque.
        list_backgroundColor = Color.parseColor("#fff3f3f3")
        list_emptyViewResId = R.layout.layout_empty
        default_pageIndex = 1
    }

    /**
     * Reads the list kind from the intent, 1 when the extra is absent, and returns true in every
     * case, so the screen is never rejected. Titles trace as: type 3 gives the blacklist title,
     * type 1 gives the follows title, and 2 or any other value such as 5 falls to the fans title.
     */
    override fun checkParams(): Boolean {
        type = intent.getIntExtra(ArgumentUtil.TYPE, 1)
        val defaultTitle = (type == 1).then("我的关注") ?: "我的粉丝"
        title = (type == 3).then("黑名单") ?: defaultTitle
        return true//返回true校验成功，false校验失败
    }

    /**
     * Fetches one page of the current list. The request carries the token and uid parameters plus
     * type and page; type 3 switches to the blacklist endpoint, while 1, 2 and any other value use
     * the follow and fans endpoint. Normal replies and transport failures each end in a
     * loadCompleted call.
     */
    override fun loadData() {
        val params = App.getInstance().createParamsByTokenAndUid()
        params["type"] = type
        params["page"] = current_page

        val url = (type == 3).then(HttpUrl.mine_blackList) ?: HttpUrl.mine_concernFansList

        // createHeader receives the params map, so every parameter is put in above this call.
        val header = App.getInstance().createHeader(params)
        val activity: Activity? = this
        val method = HMRequest.method
        val needToastMSG = HMRequest.baseNeedToastMSG
        val needCallBack = true
        val cache = false
        // GET when the shared request method says so; every other method posts, with the flag
        // choosing a JSON body only for POST_JSON.
        val builder = when (method) {
            Method.GET -> OkHttpUtils.get()
            else -> OkHttpUtils.post(method == Method.POST_JSON)
        }
        for (key in params.keys) {
            // Each value goes in as text, and a null value becomes the string null through
            // Kotlin's toString on nullable types.
            builder.addParams(key, params[key].toString())
        }
        var headerLog = "\nheader:"
        for (key in header.keys) {
            builder.addHeader(key, header[key])
            headerLog += key + "=" + header[key] + "&"
        }
        // Drops the last character of the log text: with headers a=1 and b=2 the text
        // \nheader:a=1&b=2& loses its trailing &, and with no headers it loses the colon instead.
        headerLog = headerLog.substring(0, headerLog.length - 1)
        // Added after the map headers, from the device info string.
        builder.addHeader("User-Agent", HMApp.deviceInfo.toString())
        // The full URL with query parameters feeds the log lines here and in the callbacks, and is
        // the key for Cacher.
        val fullURL = HMRequest.getFullURL(url, params)
        Logger.t("HMRequest").w("${Date()}\n$method\nurl:$fullURL$headerLog")
        val call = builder.url(url).build()
        // Timeouts come from the shared request settings, so all three requests on this screen use
        // the same values.
        call.connTimeOut(HMRequest.connTimeOut)
        call.readTimeOut(HMRequest.readTimeOut)
        call.writeTimeOut(HMRequest.writeTimeOut)
        // keep track of the running call, dropping those that already got a response
        if (activity is BaseActivity) {
            // Registration is skipped once the activity is finishing or destroyed. The list is
            // walked from the end so that removeAt does not shift indices still to be visited, and
            // any exception here is swallowed so the request still goes out.
            if (!activity.isFinishing && !activity.isDestroyed) {
                try {
                    val callList = activity.hmRequstCallList
                    for (i in callList.size - 1 downTo 0) {
                        if (callList[i].hasResponsed()) {
                            callList.removeAt(i)
                        }
                    }
                    activity.hmRequstCallList.add(call)
                } catch (e: Exception) {
                }
            }
        }
        // Request id 0 is passed back to every callback; the callbacks capture call, activity, url
        // and the log text from this method.
        call.execute(object : Callback<HMModel>() {
            @Throws(Exception::class)
            override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
                try {
                    val body = response.body()?.string()
                    Logger.t("HMRequest").w(body.toString())
                    Logger.t("HMRequest").json(body.toString())
                    return Gson().fromJson(body, FriendListModel::class.java)
                } catch (e: Exception) {
                    Logger.e(e.message.toString())
                    return null
                }
            }

            // Marks the call as answered first so the next registration pass can drop it. The
            // exception message is then tried as a FriendListModel; if it parses to a model, the
            // reply goes through onResponse and this method returns, while a parse that throws or
            // yields null falls through to the error path.
            override fun onError(c: Call, e: Exception, id: Int) {
                call.setHasResponse(true)
                try {
                    val model: HMModel? = Gson().fromJson(e.message, FriendListModel::class.java)
                    if (model != null) {
                        onResponse(model, id)
                        Logger.t("HMRequest").e("onError : " + e.message)
                        return
                    }
                } catch (e1: Exception) {
                    Logger.e(e1.message.toString())
                }
                Logger.t("HMRequest")
                    .e("${Date()}\n$method\n$fullURL$headerLog\n$e\n${e.message}")
                try {
                    val message = HMRequest.parse.parseError(url, e)
                    // The toast and cancelLoading run only while the activity is alive; the
                    // message comes from the shared error parser for this URL.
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
                if (needCallBack) {
                    // && binds tighter than ||, so this reads as activity null or still alive;
                    // activity is this screen, so in practice it is the alive check. A warning tip
                    // and loadCompleted(null) then end the load with no rows.
                    if (activity == null || !activity.isFinishing && !activity.isDestroyed) {
                        showTipsWarning("请求失败")
                        loadCompleted(null)
                    }
                }
            }

            // Runs for parsed replies and for models recovered in onError. When checkResult
            // rejects the reply, it is logged and then handled like an accepted one except that
            // the cache step is skipped. In both paths a NO_MORE code swaps data for an empty
            // list, so the list receives an empty page rather than null. Any exception here is
            // logged and swallowed.
            override fun onResponse(response: HMModel, id: Int) {
                try {
                    call.setHasResponse(true)
                    if (!HMRequest.checkResult(needToastMSG, response, activity)) {
                        Logger.t("HMRequest")
                            .e("error\nurl:$fullURL$headerLog\n" + GsonUtil.instance.toJson(response))
                        if (needCallBack) {
                            if (activity == null || !activity.isFinishing && !activity.isDestroyed) {
                                val model = response as FriendListModel
                                if (model.code == AppCode.NO_MORE) {
                                    model.data = ArrayList()
                                }
                                // filterNotNull drops null rows, so data [a, null, b] arrives as
                                // [a, b]; a null data field passes null.
                                loadCompleted(model.data?.filterNotNull())
                            }
                        }
                        return
                    }
                    if (cache) {
                        Cacher.set(fullURL, response)
                    }
                    if (activity == null || !activity.isFinishing && !activity.isDestroyed) {
                        val model = response as FriendListModel
                        if (model.code == AppCode.NO_MORE) {
                            model.data = ArrayList()
                        }
                        loadCompleted(model.data?.filterNotNull())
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
     * Adds item clicks and child clicks for the delete, add and block buttons on top of the base
     * adapter setup.
     */
    override fun initAdapter() {
        super.initAdapter()
        adapter?.setOnItemClickListener(this)
        adapter?.addChildClickViewIds(
            R.id.btn_del,
            R.id.btn_add,
            R.id.btn_block
        )
        // The top padding is set in a posted runnable, so it runs on a later pass of the main
        // loop; getDimension gives pixels for 15dp and toInt truncates the fraction.
        recyclerView?.post(object : Runnable {
            override fun run() {
                recyclerView?.setPadding(
                    0,
                    resources.getDimension(R.dimen.dp_15).toInt(),
                    0,
                    0
                )
            }
        })
    }

    /**
     * The clicked view is not checked. Any of the three buttons goes to doBlack on the blacklist
     * screen and to doAddOrDel elsewhere, where the current isConcern value decides the direction.
     */
    override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        if (type == 3) {//处理黑名单
            doBlack(position)
            return
        }
        doAddOrDel(position)
    }

    /**
     * Sends the tapped user's _uid as blackUser with type 0 through the same call setup as
     * loadData, but parses replies as BaseModel and changes the list only on success.
     */
    private fun doBlack(position: Int) {
        // An out-of-range position returns without sending a request.
        val item: FriendListData = try {
            dataList[position]
        } catch (e: Exception) {
            return
        }
        val params = App.getInstance().createParamsByTokenAndUid()
        params["blackUser"] = item._uid
        params["type"] = 0

        val url = HttpUrl.user_blackUser
        val header = App.getInstance().createHeader(params)
        val activity: Activity? = this
        val method = HMRequest.method
        val needToastMSG = HMRequest.baseNeedToastMSG
        val needCallBack = true
        val cache = false
        val builder = when (method) {
            Method.GET -> OkHttpUtils.get()
            else -> OkHttpUtils.post(method == Method.POST_JSON)
        }
        for (key in params.keys) {
            builder.addParams(key, params[key].toString())
        }
        var headerLog = "\nheader:"
        for (key in header.keys) {
            builder.addHeader(key, header[key])
            headerLog += key + "=" + header[key] + "&"
        }
        headerLog = headerLog.substring(0, headerLog.length - 1)
        builder.addHeader("User-Agent", HMApp.deviceInfo.toString())
        val fullURL = HMRequest.getFullURL(url, params)
        Logger.t("HMRequest").w("${Date()}\n$method\nurl:$fullURL$headerLog")
        val call = builder.url(url).build()
        call.connTimeOut(HMRequest.connTimeOut)
        call.readTimeOut(HMRequest.readTimeOut)
        call.writeTimeOut(HMRequest.writeTimeOut)
        // keep track of the running call, dropping those that already got a response
        if (activity is BaseActivity) {
            if (!activity.isFinishing && !activity.isDestroyed) {
                try {
                    val callList = activity.hmRequstCallList
                    for (i in callList.size - 1 downTo 0) {
                        if (callList[i].hasResponsed()) {
                            callList.removeAt(i)
                        }
                    }
                    activity.hmRequstCallList.add(call)
                } catch (e: Exception) {
                }
            }
        }
        call.execute(object : Callback<HMModel>() {
            @Throws(Exception::class)
            override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
                try {
                    val body = response.body()?.string()
                    Logger.t("HMRequest").w(body.toString())
                    Logger.t("HMRequest").json(body.toString())
                    // hm_valid and hint are the only reply fields read afterwards, so the plain
                    // BaseModel is enough here.
                    return Gson().fromJson(body, BaseModel::class.java)
                } catch (e: Exception) {
                    Logger.e(e.message.toString())
                    return null
                }
            }

            // Same recovery as in loadData, but a failure ends with a warning tip given null text
            // and leaves the rows as they are.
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
                Logger.t("HMRequest")
                    .e("${Date()}\n$method\n$fullURL$headerLog\n$e\n${e.message}")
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
                if (needCallBack) {
                    if (activity == null || !activity.isFinishing && !activity.isDestroyed) {
                        showTipsWarning(null)
                    }
                }
            }

            // Both the accepted and rejected branches act on hm_valid: false shows the server hint
            // as a warning and keeps the row, and true shows the hint as success and removes the
            // row.
            override fun onResponse(response: HMModel, id: Int) {
                try {
                    call.setHasResponse(true)
                    if (!HMRequest.checkResult(needToastMSG, response, activity)) {
                        Logger.t("HMRequest")
                            .e("error\nurl:$fullURL$headerLog\n" + GsonUtil.instance.toJson(response))
                        if (needCallBack) {
                            if (activity == null || !activity.isFinishing && !activity.isDestroyed) {
                                val baseModel = response as BaseModel
                                if (!baseModel.hm_valid) {
                                    showTipsWarning(baseModel.hint)
                                    return
                                }
                                showTipsSuccess(baseModel.hint)
                                try {
                                    // This removes the row that holds the tapped item now.
                                    // A failure to remove is swallowed.
                                    val index = dataList.indexOfFirst { it === item }
                                    if (index >= 0) adapter?.removeAt(index)
                                } catch (e: Exception) {
                                }
                            }
                        }
                        return
                    }
                    if (cache) {
                        Cacher.set(fullURL, response)
                    }
                    if (activity == null || !activity.isFinishing && !activity.isDestroyed) {
                        val baseModel = response as BaseModel
                        if (!baseModel.hm_valid) {
                            showTipsWarning(baseModel.hint)
                            return
                        }
                        showTipsSuccess(baseModel.hint)
                        try {
                            val index = dataList.indexOfFirst { it === item }
                            if (index >= 0) adapter?.removeAt(index)
                        } catch (e: Exception) {
                        }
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
     * Toggles following for the tapped user. isConcern 1 gives status 0, while 0 or any other
     * value gives 1; followId and status go to the follow endpoint with the same call setup as
     * loadData.
     */
    private fun doAddOrDel(position: Int) {
        val item: FriendListData = try {
            dataList[position]
        } catch (e: Exception) {
            return
        }
        val status = (item.isConcern == 1).then(0) ?: 1//1添加关注 0取消关注
        val params = App.getInstance().createParamsByTokenAndUid()
        params["followId"] = item.userId
        params["status"] = status

        val url = HttpUrl.friends_concernUser
        val header = App.getInstance().createHeader(params)
        val activity: Activity? = this
        val method = HMRequest.method
        val needToastMSG = HMRequest.baseNeedToastMSG
        val needCallBack = true
        val cache = false
        val builder = when (method) {
            Method.GET -> OkHttpUtils.get()
            else -> OkHttpUtils.post(method == Method.POST_JSON)
        }
        for (key in params.keys) {
            builder.addParams(key, params[key].toString())
        }
        var headerLog = "\nheader:"
        for (key in header.keys) {
            builder.addHeader(key, header[key])
            headerLog += key + "=" + header[key] + "&"
        }
        headerLog = headerLog.substring(0, headerLog.length - 1)
        builder.addHeader("User-Agent", HMApp.deviceInfo.toString())
        val fullURL = HMRequest.getFullURL(url, params)
        Logger.t("HMRequest").w("${Date()}\n$method\nurl:$fullURL$headerLog")
        val call = builder.url(url).build()
        call.connTimeOut(HMRequest.connTimeOut)
        call.readTimeOut(HMRequest.readTimeOut)
        call.writeTimeOut(HMRequest.writeTimeOut)
        // keep track of the running call, dropping those that already got a response
        if (activity is BaseActivity) {
            if (!activity.isFinishing && !activity.isDestroyed) {
                try {
                    val callList = activity.hmRequstCallList
                    for (i in callList.size - 1 downTo 0) {
                        if (callList[i].hasResponsed()) {
                            callList.removeAt(i)
                        }
                    }
                    activity.hmRequstCallList.add(call)
                } catch (e: Exception) {
                }
            }
        }
        call.execute(object : Callback<HMModel>() {
            @Throws(Exception::class)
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

            // Same fallback as in doBlack: a failed follow request leaves isConcern and the row
            // unchanged.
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
                Logger.t("HMRequest")
                    .e("${Date()}\n$method\n$fullURL$headerLog\n$e\n${e.message}")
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
                if (needCallBack) {
                    if (activity == null || !activity.isFinishing && !activity.isDestroyed) {
                        showTipsWarning(null)
                    }
                }
            }

            // As in doBlack, checkResult's verdict only adds a log line; hm_valid decides between
            // a warning and applying the new status.
            override fun onResponse(response: HMModel, id: Int) {
                try {
                    call.setHasResponse(true)
                    if (!HMRequest.checkResult(needToastMSG, response, activity)) {
                        Logger.t("HMRequest")
                            .e("error\nurl:$fullURL$headerLog\n" + GsonUtil.instance.toJson(response))
                        if (needCallBack) {
                            if (activity == null || !activity.isFinishing && !activity.isDestroyed) {
                                val baseModel = response as BaseModel
                                if (!baseModel.hm_valid) {
                                    showTipsWarning(baseModel.hint)
                                    return
                                }
                                showTipsSuccess(baseModel.hint)
                                // On success the item takes the sent status, so its buttons swap
                                // on redraw; the redraw uses the position captured at tap time.
                                item.isConcern = status
                                notifyItemChanged(position)
                            }
                        }
                        return
                    }
                    if (cache) {
                        Cacher.set(fullURL, response)
                    }
                    if (activity == null || !activity.isFinishing && !activity.isDestroyed) {
                        val baseModel = response as BaseModel
                        if (!baseModel.hm_valid) {
                            showTipsWarning(baseModel.hint)
                            return
                        }
                        showTipsSuccess(baseModel.hint)
                        item.isConcern = status
                        notifyItemChanged(position)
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
     * Binds one row, where sex 1 shows the man icon and any other value the woman icon. On the
     * blacklist the block button is made visible and the other two are left as the layout sets
     * them. Elsewhere isConcern 1 shows only the delete button, 0 shows only the add button, and
     * any other value leaves both visible.
     */
    override fun getItemView(holder: BaseViewHolder, position: Int, item: FriendListData) {
        holder.setText(R.id.tv_name, item._nickName)
            .setText(R.id.tv_y, "ID:" + item._uid)
            .setImageResource(
                R.id.img_sex,
                (item.sex == 1).then(R.mipmap.icon_man_small) ?: R.mipmap.icon_woman_small
            )
        if (type == 3) {
            holder.setGone(R.id.btn_block, false)
        } else {
            holder.setGone(R.id.btn_del, item.isConcern == 0)
                .setGone(R.id.btn_add, item.isConcern == 1)
        }
        // The image is first reset to the default head for this sex and then tagged with the item.
        // The head URL callback draws only while the tag is still this same item, so a reply that
        // arrives after the holder is rebound to another row is ignored.
        val img_icon = holder.getView<ImageView>(R.id.img_icon)
        img_icon.show(null, UIHelper.defaultHead(item.sex))
        img_icon.setTag(R.id.tag_view_bind_child, item)
        OSSConfig.headUrl(item._uid, item.headUrl, UIHelper.value_head_list) {
            if (img_icon.getTag(R.id.tag_view_bind_child) === item) img_icon.show(it, UIHelper.defaultHead(item.sex))//展示图片
        }
    }

    /**
     * A tap on the row whose _uid equals the App's current uid opens the personal detail screen
     * without extras; any other row opens friend detail with the row's _uid under the ID key, and
     * an out-of-range position does nothing.
     */
    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        val item: FriendListData = try {
            dataList[position]
        } catch (e: Exception) {
            return
        }
        if (item._uid == App.getInstance().uid) {
            AnkoInternals.internalStartActivity(this, PersonalDeatilActivity::class.java, arrayOf())
            return
        }
        AnkoInternals.internalStartActivity(
            this, FriendDetailActivity::class.java,
            arrayOf(ArgumentUtil.ID to item._uid)
        )
    }
}
