/*
 * Shows a paged, two-column points-mall list. The base list activity reads the settings from
 * setUIParams and calls loadData for each page. loadData builds the OkHttp request by hand,
 * records the call on the activity, and passes the parsed IntegralConfig list, or null, to
 * loadCompleted. Tapping a cell or its submit button goes through goExchange, which checks the
 * user's points against the price before handing the goods to IntegralExchangeActivity. Image URLs
 * are resolved through OSSConfig.mall_url and loaded with Glide.
 */
package com.ralnevan.chujian.ui.activity.mine.integral

import android.app.Activity
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.Gson
import com.hm.library.app.Cacher
import com.hm.library.app.HMApp
import com.hm.library.base.BaseActivity
import com.hm.library.base.BaseListActivity
import com.hm.library.http.HMModel
import com.hm.library.http.HMRequest
import com.hm.library.http.Method
import com.hm.library.http.okhttp.OkHttpUtils
import com.hm.library.http.okhttp.callback.Callback
import com.hm.library.util.GsonUtil
import com.orhanobut.logger.Logger
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.config.OSSConfig
import com.ralnevan.chujian.http.HttpUrl
import com.ralnevan.chujian.http.IntegralConfig
import com.ralnevan.chujian.http.IntegralModel
import com.ralnevan.chujian.ui.helper.UIHelper

import java.util.Date

import okhttp3.Call
import okhttp3.Response

import org.jetbrains.anko.startActivity

class ShopActivity : BaseListActivity<IntegralConfig>() {

    /**
     * These fields configure the base list: paging starts at 1, every page fills the two-column
     * grid, and an empty result shows layout_empty.
     */
    override fun setUIParams() {
        hideActionBar = false
        statusBarBgColor = Color.WHITE
        default_pageIndex = 1
        autoLoadMoreIfNotFullPage = true
        column = 2
        itemResID = R.layout.item_integral_goods
        list_backgroundColor = Color.parseColor("#fff5f5f5")
        list_emptyViewResId = R.layout.layout_empty
    }

    override fun initUI() {
        setTitle("积分商城", true)
        // The right-hand title label opens the exchange record list.
        setTitleRightLabel("兑换记录", Color.parseColor("#CCCCCC")) {
            startActivity<IntegralExchangeListActivity>()
        }
        super.initUI()
    }

    override fun initAdapter() {
        super.initAdapter()
        // The padding is posted to the view's queue, so it runs after the work already queued
        // there rather than inside the base initAdapter call.
        recyclerView?.post {
            recyclerView?.setPadding(UIHelper.value_dp_10, UIHelper.value_dp_5, UIHelper.value_dp_10, 0)
        }
        // Registering bt_submit is what makes onItemChildClick fire for that button.
        adapter?.addChildClickViewIds(R.id.bt_submit)
    }

    override fun loadData() {
        val params = App.instance.createParamsByTokenAndUid()
        // The base class advances current_page, so each load requests the next page from the
        // server.
        params["page"] = current_page
        val url = HttpUrl.user_integralConfig
        val header = App.instance.createHeader(params)
        val activity: Activity = this
        val method = HMRequest.method
        val needToastMSG = HMRequest.baseNeedToastMSG
        val needCallBack = true
        val cache = false

        // GET uses the get builder; every other method posts, and only POST_JSON sends a JSON
        // body.
        val builder = when (method) {
            Method.GET -> OkHttpUtils.get()
            else -> OkHttpUtils.post(method == Method.POST_JSON)
        }
        for (key in params.keys) {
            builder.addParams(key, params[key].toString())
        }
        // Each header is appended as key=value&, and the trailing & is cut afterwards. For
        // example, {a=1} gives "\nheader:a=1". With no headers, the cut removes the colon instead.
        var headerLog = "\nheader:"
        for (key in header.keys) {
            builder.addHeader(key, header[key])
            headerLog += key + "=" + header[key] + "&"
        }
        // drop the trailing separator
        headerLog = headerLog.substring(0, headerLog.length - 1)
        builder.addHeader("User-Agent", HMApp.deviceInfo.toString())

        // fullURL is used only for logging here, because cache is false and Cacher.set never runs.
        val fullURL = HMRequest.getFullURL(url, params)
        Logger.t("HMRequest").w("${Date()}\n$method\nurl:$fullURL$headerLog")

        val call = builder.url(url).build()
        call.connTimeOut(HMRequest.connTimeOut)
        call.readTimeOut(HMRequest.readTimeOut)
        call.writeTimeOut(HMRequest.writeTimeOut)

        // Only a live BaseActivity tracks the call. Any exception while pruning or adding is
        // ignored.
        if (activity is BaseActivity && !activity.isFinishing && !activity.isDestroyed) {
            try {
                // forget the calls that already got a response before tracking this one
                val callList = activity.hmRequstCallList
                // The loop walks backwards, so removeAt does not shift the indices that are still
                // to be visited.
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

            // The body is read once as a string and parsed as IntegralModel. Any failure,
            // including malformed JSON, yields null.
            override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
                return try {
                    val json = response.body()?.string()
                    Logger.t("HMRequest").w(json.toString())
                    Logger.t("HMRequest").json(json.toString())
                    Gson().fromJson(json, IntegralModel::class.java)
                } catch (e: Exception) {
                    Logger.e(e.message.toString())
                    null
                }
            }

            // The error path first tries to read the exception message as an IntegralModel. If
            // that succeeds, the request is treated as a normal response. A null message makes
            // Gson return null, so it falls through to the real error handling.
            override fun onError(c: Call, e: Exception, id: Int) {
                // Marking the call as answered lets the next loadData remove it from
                // hmRequstCallList.
                call.setHasResponse(true)
                try {
                    val model: HMModel? = Gson().fromJson(e.message, IntegralModel::class.java)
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
                    // The parsed error text is shown only when needToastMSG is set, and only while
                    // the activity is still alive.
                    val msg = HMRequest.parse.parseError(url, e)
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        if (needToastMSG) {
                            HMRequest.showMessage.invoke(activity, msg)
                        }
                        if (activity is BaseActivity) {
                            activity.cancelLoading()
                        }
                    }
                } catch (e1: Exception) {
                    Logger.e(e1.message.toString())
                }
                if (needCallBack) {
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        // loadCompleted(null) ends the list's loading state after a failure, so
                        // paging does not stay stuck.
                        showTipsWarning("请求失败")
                        loadCompleted(null)
                    }
                }
            }

            override fun onResponse(response: HMModel, id: Int) {
                try {
                    call.setHasResponse(true)
                    // When checkResult rejects the response, the list still gets whatever data
                    // came back, which may be null, so loading finishes either way.
                    if (!HMRequest.checkResult(needToastMSG, response, activity)) {
                        Logger.t("HMRequest").e("error\nurl:$fullURL$headerLog\n" + GsonUtil.instance.toJson(response))
                        if (needCallBack) {
                            if (activity.isFinishing || activity.isDestroyed) {
                                return
                            }
                            loadCompleted((response as IntegralModel).data?.integralConfig)
                        }
                        return
                    }
                    if (cache) {
                        Cacher.set(fullURL, response)
                    }
                    if (activity.isFinishing || activity.isDestroyed) {
                        return
                    }
                    loadCompleted((response as IntegralModel).data?.integralConfig)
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

    override fun getItemView(holder: BaseViewHolder, position: Int, item: IntegralConfig) {
        // The price is shown with the points suffix, so a price of 500 displays as "500积分".
        holder.setText(R.id.tv_content, item.content)
            .setText(R.id.tv_price, item.price.toString() + "积分")
        val iv_photo = holder.getView<ImageView>(R.id.iv_photo)
        // The URL arrives through a callback. The try keeps any exception thrown by Glide out of
        // that callback, and the default image covers both loading and failure.
        OSSConfig.mall_url(item.pictureUrl) { url ->
            try {
                Glide.with(this)
                    .load(url)
                    .placeholder(R.mipmap.img_default)
                    .error(R.mipmap.img_default)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(iv_photo)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }

    /**
     * Tapping a cell and tapping its submit button both lead to the same exchange check.
     */
    override fun onItemClick(
        adapter: BaseQuickAdapter<*, *>,
        view: View,
        position: Int
    ) {
        goExchange(position)
    }

    override fun onItemChildClick(
        adapter: BaseQuickAdapter<*, *>,
        view: View,
        position: Int
    ) {
        goExchange(position)
    }

    private fun goExchange(position: Int) {
        // A missing adapter or an out-of-range position throws here, and the method then returns
        // without doing anything.
        var item = try {
            this.adapter?.data?.get(position)!!
        } catch (e: Exception) {
            return
        }
        // With 300 points and a price of 500, the user sees a warning and stays on this screen.
        // Points equal to the price are enough to continue.
        if (App.instance.myIntegral < item.price) {
            showTipsWarning("积分不足")
            return
        }

        // The goods are set before the screen starts, so IntegralExchangeActivity can read them
        // when it opens.
        IntegralExchangeActivity.goods = item
        startActivity<IntegralExchangeActivity>()
    }
}
