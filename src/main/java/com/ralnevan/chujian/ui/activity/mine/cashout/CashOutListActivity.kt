/*
 * Shows the user's withdrawal records as a paged list, fetching each page from the withdraw-detail
 * endpoint and binding each record to one row. The base list activity drives paging: setUIParams
 * turns on refresh and load-more and sets the first page, loadData requests current_page, and the
 * callback hands the parsed records to loadCompleted. A failed request shows a warning and calls
 * loadCompleted with null. A NO_MORE result code is turned into an empty list before it is
 * delivered. While a request runs, its call is kept in the activity's call list.
 */
package com.ralnevan.chujian.ui.activity.mine.cashout

import android.app.Activity
import android.graphics.Color
import android.text.TextUtils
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
import com.ralnevan.chujian.app.AppCode
import com.ralnevan.chujian.http.HttpUrl
import com.ralnevan.chujian.http.WithdrawData
import com.ralnevan.chujian.http.WithdrawListModel
import java.util.Date
import okhttp3.Call
import okhttp3.Response

class CashOutListActivity : BaseListActivity<WithdrawData>() {

    override fun setUIParams() {
        canRefesh = true
        canLoadmore = true
        isAutoLoadMoreIfNotFullPage = true
        hideActionBar = false
        statusBarBgColor = Color.WHITE
        itemResID = R.layout.item_my_cashout
        list_backgroundColor = Color.parseColor("#fff3f3f3")
        list_emptyViewResId = R.layout.layout_empty_cash_out
        // Page numbers start at one, so the first load sends page=1 and later loads send whatever
        // current_page the base list has moved on to.
        default_pageIndex = 1
    }

    override fun initUI() {
        title = "提现记录"
        super.initUI()
    }

    override fun loadData() {
        val params = App.getInstance().createParamsByTokenAndUid()
        // The params already hold the token and uid; only the page number is added here.
        params["page"] = current_page
        //请求数据
        val url = HttpUrl.mine_getWithdrawDetail
        val header = App.getInstance().createHeader(params)
        val activity: Activity? = this
        val method = HMRequest.method
        val needToastMSG = HMRequest.baseNeedToastMSG
        val needCallBack = true
        val cache = false
        // GET sends the params as a query, and every other method posts them, as a JSON body only
        // when the method is POST_JSON.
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
            headerLog = headerLog + key + "=" + header[key] + "&"
        }
        // drop the trailing separator of the header log
        headerLog = headerLog.substring(0, headerLog.length - 1)
        builder.addHeader("User-Agent", HMApp.deviceInfo.toString())
        // fullURL is used only in log lines and as the cache key; the request itself goes to the
        // bare url with the params added by the builder.
        val fullURL = HMRequest.getFullURL(url, params)
        Logger.t("HMRequest").w("${Date()}\n$method\nurl:$fullURL$headerLog")
        val call = builder.url(url).build()
        call.connTimeOut(HMRequest.connTimeOut)
        call.readTimeOut(HMRequest.readTimeOut)
        call.writeTimeOut(HMRequest.writeTimeOut)
        // The call is tracked only while this screen is a live BaseActivity.
        if (activity is BaseActivity && !activity.isFinishing && !activity.isDestroyed) {
            try {
                // forget calls that already got their response before tracking the new one
                val callList = activity.hmRequstCallList
                // The loop walks backwards so that removeAt does not shift entries that have not
                // been checked yet.
                for (index in callList.size - 1 downTo 0) {
                    if (callList[index].hasResponsed()) {
                        callList.removeAt(index)
                    }
                }
                activity.hmRequstCallList.add(call)
            } catch (ex: Exception) {
            }
        }
        call.execute(object : Callback<HMModel>() {

            // Any body is parsed as WithdrawListModel whatever its code; a read or parse failure
            // is logged and gives null.
            override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
                try {
                    val body = response.body()
                    val text = body?.string()
                    Logger.t("HMRequest").w(text.toString())
                    Logger.t("HMRequest").json(text.toString())
                    return Gson().fromJson(text, WithdrawListModel::class.java)
                } catch (ex: Exception) {
                    Logger.e(ex.message.toString())
                    return null
                }
            }

            override fun onError(c: Call, e: Exception, id: Int) {
                // Marking the call as answered lets the next loadData drop it from the tracked
                // list.
                call.setHasResponse(true)
                try {
                    // The error message may itself be a JSON result; if it parses, it goes through
                    // onResponse and the error path below is skipped.
                    val model: HMModel? = Gson().fromJson(e.message, WithdrawListModel::class.java)
                    if (model != null) {
                        onResponse(model, id)
                        Logger.t("HMRequest").e("onError : " + e.message)
                        return
                    }
                } catch (ex: Exception) {
                    Logger.e(ex.message.toString())
                }
                Logger.t("HMRequest").e("${Date()}\n$method\n$fullURL$headerLog\n$e\n${e.message}")
                try {
                    val message = HMRequest.parse.parseError(url, e)
                    // The toast and cancelLoading run only while the activity is neither finishing
                    // nor destroyed.
                    if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                        if (needToastMSG) {
                            HMRequest.showMessage.invoke(activity, message)
                        }
                        if (activity is BaseActivity) {
                            activity.cancelLoading()
                        }
                    }
                } catch (ex: Exception) {
                    Logger.e(ex.message.toString())
                }
                if (needCallBack) {
                    // Because activity is this screen, the list is ended with no data only while
                    // the screen is still alive.
                    if (activity == null || !activity.isFinishing && !activity.isDestroyed) {
                        showTipsWarning("请求失败")
                        loadCompleted(null)
                    }
                }
            }

            override fun onResponse(response: HMModel, id: Int) {
                try {
                    call.setHasResponse(true)
                    // Even when checkResult rejects the result, the records are still handed to
                    // the list, so both branches treat NO_MORE the same way.
                    if (!HMRequest.checkResult(needToastMSG, response, activity)) {
                        Logger.t("HMRequest").e("error\nurl:$fullURL$headerLog\n" + GsonUtil.instance.toJson(response))
                        if (needCallBack) {
                            if (activity != null && (activity.isFinishing || activity.isDestroyed)) {
                                return
                            }
                            // The cast holds because parseNetworkResponse and onError only ever
                            // build WithdrawListModel.
                            val baseModel = response as WithdrawListModel
                            if (baseModel.code == AppCode.NO_MORE) {
                                baseModel.data = ArrayList()
                            }
                            loadCompleted(baseModel.data)
                        }
                        return
                    }
                    // cache is fixed to false, so results are never stored.
                    if (cache) {
                        Cacher.set(fullURL, response)
                    }
                    if (activity != null && (activity.isFinishing || activity.isDestroyed)) {
                        return
                    }
                    val baseModel = response as WithdrawListModel
                    // Replacing the data with an empty list on NO_MORE gives loadCompleted zero
                    // items to add for that page.
                    if (baseModel.code == AppCode.NO_MORE) {
                        baseModel.data = ArrayList()
                    }
                    loadCompleted(baseModel.data)
                } catch (ex: Exception) {
                    if (HMApp.debugMode) {
                        ex.printStackTrace()
                    }
                    if (!TextUtils.isEmpty(ex.message)) {
                        Logger.e("" + ex.message)
                    }
                }
            }
        }, 0)
    }

    override fun initAdapter() {
        super.initAdapter()
        if (recyclerView != null) {
            // post defers the padding until the view has been attached, giving the list a top
            // inset of dp_15.
            recyclerView?.post {
                recyclerView?.setPadding(0, this@CashOutListActivity.resources.getDimension(R.dimen.dp_15).toInt(), 0, 0)
            }
        }

    }

    override fun getItemView(holder: BaseViewHolder, position: Int, item: WithdrawData) {
        try {

            // For example, a record with money 100 reads as _drawMethod followed by 提现100元人民币. If
            // _statusColor is not a valid color string, parseColor throws after the three texts
            // are already set, so the row keeps its default status color.
            holder.setText(R.id.tv_content, item._drawMethod + "提现" + item.money + "元人民币")
                .setText(R.id.tv_date, item._createTime)
                .setText(R.id.tv_status, item._status)
                .setTextColor(R.id.tv_status, Color.parseColor(item._statusColor))
        } catch (ex: Exception) {
        }
    }
}
