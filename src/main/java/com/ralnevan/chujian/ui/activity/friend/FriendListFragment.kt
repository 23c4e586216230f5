/*
 * Shows a two-column, refresh-only list of friends for one category and opens the right detail
 * screen on tap. loadData sends one HTTP request with the category and FriendFragment's shared
 * filters. The callback parses the body into FriendListModel, and every successful or rejected
 * reply goes through the local onSuccess lambda into loadCompleted. onSelected uses the companion
 * lastTime map, shared by all instances and keyed by type, so a category refreshes at most once a
 * minute after it has loaded data. hasLoadData gates both that throttle and the redraw in
 * onResume.
 */
package com.ralnevan.chujian.ui.activity.friend

import android.app.Activity
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.Gson
import com.hm.library.app.Cacher
import com.hm.library.app.HMApp
import com.hm.library.base.BaseActivity
import com.hm.library.base.BaseListFragment
import com.hm.library.expansion.setImageResourceByName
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
import com.ralnevan.chujian.expansion.showHead
import com.ralnevan.chujian.http.FriendListData
import com.ralnevan.chujian.http.FriendListModel
import com.ralnevan.chujian.http.HttpUrl
import com.ralnevan.chujian.ui.activity.friend.detail.FriendDetailActivity
import com.ralnevan.chujian.ui.activity.mine.personal.PersonalDeatilActivity
import com.ralnevan.chujian.ui.helper.UIHelper
import com.ralnevan.chujian.util.CityUtil
import java.util.Date
import okhttp3.Call
import okhttp3.Response
import org.jetbrains.anko.startActivity

/**
 *  Description : 虚拟恋人列表
 */
class FriendListFragment : BaseListFragment<FriendListData>() {
    /**
     * Sent as the "category" parameter and used as the lastTime key; values 0 and 1 also allow
     * recommend badges.
     */
    var type = 0
    /**
     * Set to true by the first non-empty result and never set back to false in this class.
     */
    var hasLoadData = false
    /**
     * 图片尺寸
     */
    var photo_size = 0

    /**
     * Reads the values written by newInstance; with no arguments, type stays 0. It always returns
     * true.
     */
    override fun checkParams(): Boolean {
        arguments?.run {
            type = getInt(ArgumentUtil.TYPE, 0)
            setAutoLoad(getBoolean(ArgumentUtil.OBJ, false))
        }
        return true
    }

    /**
     * Paging is off, so each load replaces the list through refresh only.
     */
    override fun setUIParams() {
        canRefesh = true
        canLoadmore = false
        setAutoLoad(false)
        itemResID = R.layout.item_friend
        column = 2
        list_emptyViewResId = R.layout.layout_empty

        //图片占屏幕宽度的1/2
        photo_size = HMApp.deviceInfo.screenwidth / 2
    }

    /**
     * Redraws only after data has arrived; any exception thrown by the adapter is ignored.
     */
    override fun onResume() {
        super.onResume()
        if (hasLoadData) {
            try {
                notifyDataSetChanged()
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * Example: selected at t=0, then again at 45 s, gives 45000 < 60000, so there is no refresh;
     * at 70 s it refreshes. The first selection, or any selection before data loads, always
     * refreshes. Passing false does nothing.
     */
    fun onSelected(isSelected: Boolean = true) {
        if (isSelected) {
            var needRefresh = true//是否需要刷新：初始状态需要，切换页面一分钟以内不需要
            if (hasLoadData && lastTime.containsKey(type)) {
                try {
                    lastTime[type]!!.let {
                        Logger.e("${System.currentTimeMillis() - it}")
                        if (System.currentTimeMillis() - it < 1 * 60 * 1000) {//一分钟以内不刷新
                            needRefresh = false
                        }
                    }
                } catch (ignored: Exception) {
                }
            }
            // Stamped on every selection, even a skipped one, so repeated selections within a
            // minute keep pushing the next refresh back.
            lastTime[type] = System.currentTimeMillis()
            if (needRefresh) loadRefresh()
        }
    }

    override fun loadData() {
        val params = App.instance.createParamsByTokenAndUid()
        params["category"] = type
        // The sex filter is sent only in screen mode, and cityCode only when it is non-empty.
        if (FriendFragment.isScreenMode()) params["sex"] = FriendFragment.sex
        if (!FriendFragment.cityCode.isNullOrEmpty()) params["cityCode"] = FriendFragment.cityCode!!

        val url = HttpUrl.friends_getFriends
        val header = App.instance.createHeader(params)
        val method = HMRequest.method
        // Because this is null, the toast and cancelLoading branch in onError never runs, and
        // every activity check before onSuccess passes.
        val requestActivity: Activity? = null
        val needToastMSG = HMRequest.baseNeedToastMSG
        val needCallBack = true
        val cache = false

        // 处理列表结果：无更多数据时置空列表并提示
        val onSuccess = { model: FriendListModel ->
            if (model.code == AppCode.NO_MORE) {
                model.data = ArrayList()
                showTipsMessage(model.hint)
            }
            if (model.data != null && model.data!!.size > 0) {
                hasLoadData = true
            }
            loadCompleted(model.data?.filterNotNull())
        }

        // Every non-GET method posts; the flag is true only for POST_JSON.
        val builder = when (method) {
            Method.GET -> OkHttpUtils.get()
            else -> OkHttpUtils.post(method == Method.POST_JSON)
        }
        for (key in params.keys) {
            // Values are turned into strings, so a null value is sent as "null".
            builder.addParams(key, params[key].toString())
        }
        var headerLog = "\nheader:"
        for (key in header.keys) {
            builder.addHeader(key, header[key])
            headerLog = headerLog + key + "=" + header[key] + "&"
        }
        // Drops the trailing "&": "\nheader:a=1&" becomes "\nheader:a=1". With no headers, the ":"
        // is cut instead.
        headerLog = headerLog.substring(0, headerLog.length - 1)
        builder.addHeader("User-Agent", HMApp.deviceInfo.toString())

        // Used only for logging and as the cache key; the request below goes to the bare url with
        // the params added by the builder.
        val fullURL = HMRequest.getFullURL(url, params)
        Logger.t("HMRequest").w("${Date()}\n$method\nurl:$fullURL$headerLog")

        val call = builder.url(url).build()
        call.connTimeOut(HMRequest.connTimeOut)
        call.readTimeOut(HMRequest.readTimeOut)
        call.writeTimeOut(HMRequest.writeTimeOut)
        call.execute(object : Callback<HMModel>() {
            // Returns null if the body cannot be read or parsed as FriendListModel.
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

            override fun onError(c: Call, e: Exception, id: Int) {
                call.setHasResponse(true)
                try {
                    // If the exception message itself parses as a FriendListModel, it is treated
                    // as a normal reply and the error path stops here.
                    val model: HMModel? = Gson().fromJson(e.message, FriendListModel::class.java)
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
                    if (requestActivity != null && !requestActivity.isFinishing && !requestActivity.isDestroyed) {
                        if (needToastMSG) {
                            HMRequest.showMessage.invoke(requestActivity, message)
                        }
                        if (requestActivity is BaseActivity) {
                            requestActivity.cancelLoading()
                        }
                    }
                } catch (e1: Exception) {
                    Logger.e(e1.message.toString())
                }
                // Ends the list's loading state with a null result after showing a warning.
                if (needCallBack) {
                    if (requestActivity == null || !requestActivity.isFinishing && !requestActivity.isDestroyed) {
                        this@FriendListFragment.showTipsWarning("请求失败")
                        this@FriendListFragment.loadCompleted(null)
                    }
                }
            }

            override fun onResponse(response: HMModel, id: Int) {
                try {
                    call.setHasResponse(true)
                    // A reply that fails checkResult is logged but still passed to onSuccess, so
                    // the list always completes.
                    if (!HMRequest.checkResult(needToastMSG, response, requestActivity)) {
                        Logger.t("HMRequest").e("error\nurl:$fullURL$headerLog\n" + GsonUtil.instance.toJson(response))
                        if (needCallBack) {
                            if (requestActivity == null || !requestActivity.isFinishing && !requestActivity.isDestroyed) {
                                onSuccess(response as FriendListModel)
                            }
                        }
                        return
                    }
                    // cache is false, so replies are never stored.
                    if (cache) {
                        Cacher.set(fullURL, response)
                    }
                    if (requestActivity == null || !requestActivity.isFinishing && !requestActivity.isDestroyed) {
                        onSuccess(response as FriendListModel)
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

    override fun getItemView(holder: BaseViewHolder, position: Int, item: FriendListData) {
        // Status 0–2 map to online, quiet and busy; any other value shows offline.
        val resID = when (item.status) {
            0 -> R.mipmap.img_tag_online
            1 -> R.mipmap.img_tag_quite
            2 -> R.mipmap.img_tag_busy
            else -> R.mipmap.img_tag_offline
        }
        holder.setText(R.id.tv_name, item.get_nickNameShort())
                .setImageResource(R.id.iv_status, resID)
                .setText(R.id.tv_point, CityUtil.getCityByCodeShort(item.cityCode))

        // Example: the third item (position 2) of category 0 with recommend 500 shows
        // "img_recommend_3".
        if (type < 2 && position < 4 && item.recommend < 10000) {
            holder.setGone(R.id.iv_recommend, false)
                .getView<ImageView>(R.id.iv_recommend).setImageResourceByName("img_recommend_${position + 1}")
        } else {
            holder.setGone(R.id.iv_recommend, true)
        }

        val imageView = holder.getView<ImageView>(R.id.iv_head)

        // Shows the default head at once. The item is then tagged on the view so the async URL
        // callback draws only if the view still holds the same item, which stops recycled cells
        // from showing another friend's photo.
        imageView.showHead(null, UIHelper.defaultHead(item.sex), UIHelper.roundCorners_7)
        imageView.setTag(R.id.tag_view_bind_child, item)
        OSSConfig.headUrl(item.uid, item.headUrl) { url ->
            if (imageView.getTag(R.id.tag_view_bind_child) === item) imageView.showHead(url, UIHelper.defaultHead(item.sex), UIHelper.roundCorners_7)
        }
    }

    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        // An out-of-range position ends the click silently.
        val data = try {
            // An out-of-range position ends the click silently.
            dataList[position]
        } catch (e: Exception) {
            return
        }
        // Tapping your own entry opens the personal page instead of the friend detail.
        if (data.uid == App.instance.uid) {
            context?.startActivity<PersonalDeatilActivity>()//自己的详情界面
        } else {
            context?.startActivity<FriendDetailActivity>(ArgumentUtil.ID to data.uid)
        }
    }

    companion object {
        /**
         * Holds the last selection time per category for the whole process, shared by all
         * instances.
         */
        val lastTime = HashMap<Int, Long>()
        /**
         * Stores type and autoLoad in the arguments that checkParams reads back.
         */
        fun newInstance(type: Int = 0, autoLoad: Boolean = false) = FriendListFragment().apply {
            arguments = Bundle().apply {
                putInt(ArgumentUtil.TYPE, type)
                putBoolean(ArgumentUtil.OBJ, autoLoad)
            }
        }
    }
}
