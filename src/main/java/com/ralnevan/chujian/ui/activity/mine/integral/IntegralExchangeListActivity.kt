/*
 * Loads and shows a paged list of points-exchange records. loadData builds the HTTP request by
 * hand from the token and uid params plus the current page, then adds headers, a User-Agent and
 * timeouts. It registers the call on the activity and hands it to LoadDataCallback, which parses
 * the reply and passes the record list back through loadCompleted. getItemView binds each
 * IntegralExchange row's text and resolves its picture URL through OSSConfig.mall_url before Glide
 * loads it. setUIParams feeds the list base class its row layout, first page index, background and
 * empty view.
 */
package com.ralnevan.chujian.ui.activity.mine.integral

import android.app.Activity
import android.graphics.Color
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.hm.library.app.HMApp
import com.hm.library.base.BaseActivity
import com.hm.library.base.BaseListActivity
import com.hm.library.http.HMRequest
import com.hm.library.http.Method
import com.hm.library.http.okhttp.OkHttpUtils
import com.orhanobut.logger.Logger
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.config.OSSConfig
import com.ralnevan.chujian.http.HttpUrl
import com.ralnevan.chujian.http.IntegralExchange
import com.ralnevan.chujian.ui.helper.UIHelper
import java.util.Date

/**
 * 兑换记录
 */
class IntegralExchangeListActivity : BaseListActivity<IntegralExchange>() {
    override fun setUIParams() {
        hideActionBar = false
        statusBarBgColor = Color.WHITE
        // Paging starts at 1, and loadData sends current_page to the server as "page".
        default_pageIndex = 1
        autoLoadMoreIfNotFullPage = true
        itemResID = R.layout.item_integral_detail
        list_backgroundColor = Color.parseColor("#fff5f5f5")
        list_emptyViewResId = R.layout.layout_empty
    }

    override fun initUI() {
        setTitle("兑换记录", true)
        super.initUI()
    }

    override fun initAdapter() {
        super.initAdapter()
        // Posting defers the 5dp top padding to a later pass of the UI thread, after
        // super.initAdapter has finished its setup.
        recyclerView?.post {
            recyclerView?.setPadding(0, UIHelper.value_dp_5, 0, 0)
        }
    }

    override fun loadData() {
        val params = App.instance.createParamsByTokenAndUid()
        params["page"] = current_page
        // Despite its name, uid holds the endpoint path, which is both requested and logged.
        val uid: String = HttpUrl.user_exchangeRecord

        val header = App.instance.createHeader(params)
        val activity: Activity = this
        val method = HMRequest.method
        val needToastMSG = HMRequest.baseNeedToastMSG

        // GET uses the query builder; every other method posts, with a JSON body only for
        // POST_JSON.
        val builder = when (method) {
            Method.GET -> OkHttpUtils.get()
            else -> OkHttpUtils.post(method == Method.POST_JSON)
        }
        for (key in params.keys) {
            // Each value goes through toString, so a null value is sent as the text "null".
            builder.addParams(key, params[key].toString())
        }

        // headerLog collects pairs as "\nheader:a=1&b=2&", and the trim below drops the final "&";
        // with no headers it drops the colon instead.
        var headerLog = "\nheader:"
        for (key in header.keys) {
            builder.addHeader(key, header[key])
            headerLog += key + "=" + header[key] + "&"
        }
        // drop the trailing separator
        headerLog = headerLog.substring(0, headerLog.length - 1)
        builder.addHeader("User-Agent", HMApp.deviceInfo.toString())

        // fullURL is used only for logging and as the cache key inside the callback; the request
        // itself goes to uid.
        val fullURL = HMRequest.getFullURL(uid, params)
        Logger.t("HMRequest").w(Date().toString() + "\n" + method + "\nurl:" + fullURL + headerLog)

        val call = builder.url(uid).build()
        call.connTimeOut(HMRequest.connTimeOut)
        call.readTimeOut(HMRequest.readTimeOut)
        call.writeTimeOut(HMRequest.writeTimeOut)

        // track the call on the activity, pruning calls that already got a response
        if (activity is BaseActivity && !activity.isFinishing && !activity.isDestroyed) {
            // Any failure while tracking the call is swallowed, so the request is still sent.
            try {
                val callList = activity.hmRequstCallList
                // Walking backwards lets removeAt run without shifting the indices that are still
                // to be visited.
                for (i in callList.size - 1 downTo 0) {
                    if (callList[i].hasResponsed()) {
                        callList.removeAt(i)
                    }
                }
                activity.hmRequstCallList.add(call)
            } catch (e: Exception) {
            }
        }

        // needCallBack is true and cache is false, so results always reach this activity and are
        // never written to Cacher; the request id is 0.
        call.execute(
            LoadDataCallback(
                call,
                method,
                fullURL,
                headerLog,
                uid,
                activity,
                needToastMSG,
                true,
                false,
                this
            ), 0
        )
    }

    override fun getItemView(
        helper: BaseViewHolder,
        position: Int,
        item: IntegralExchange
    ) {
        // For example, integral 50 with num 2 shows "您使用50积分兑换了" followed by the content on the
        // left and "x2" on the right.
        helper.setText(R.id.tv_content, "您使用${item.integral}积分兑换了${item.content}")
            .setText(R.id.tv_right, "x${item.num}")
            .setTextColor(R.id.tv_content, Color.parseColor("#333333"))
            .setTextColor(R.id.tv_right, Color.parseColor("#333333"))


        val imgView = helper.getView<ImageView>(R.id.iv_photo)
        val url = item.pictureUrl

        // The image loads only once mall_url delivers the resolved URL; a Glide exception is
        // printed so one bad row does not stop binding.
        OSSConfig.mall_url(url) { url: String? ->
            try {
                Glide.with(this)
                    .load(url)
                    .placeholder(R.mipmap.img_default)
                    .error(R.mipmap.img_default)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(imgView)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }
}
