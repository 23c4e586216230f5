/*
 * Loads a paged list of points-detail entries and shows each one as a row with its text, a
 * "+"-prefixed amount and its creation time. The list screen is configured in setUIParams.
 * loadData builds the OkHttp request by hand from token and uid params plus the current page, logs
 * it, and records the call on the activity. It then runs the call with an IntegralLoadCallback,
 * which passes the parsed entries back through loadCompleted.
 */
package com.ralnevan.chujian.ui.activity.mine.integral

import android.app.Activity
import android.graphics.Color

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.hm.library.app.HMApp
import com.hm.library.base.BaseActivity
import com.hm.library.base.BaseListActivity
import com.hm.library.http.HMRequest
import com.hm.library.http.Method
import com.hm.library.http.okhttp.OkHttpUtils
import com.hm.library.http.okhttp.builder.OkHttpRequestBuilder
import com.orhanobut.logger.Logger
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.http.HttpUrl
import com.ralnevan.chujian.http.IntegralDetail
import com.ralnevan.chujian.ui.helper.UIHelper

import java.util.Date

class IntegralListActivity : BaseListActivity<IntegralDetail>() {
    override fun setUIParams() {
        hideActionBar = false
        statusBarBgColor = Color.WHITE
        // The page parameter sent in loadData counts from 1.
        default_pageIndex = 1
        autoLoadMoreIfNotFullPage = true
        itemResID = R.layout.item_integral_detail
        list_backgroundColor = Color.parseColor("#fff5f5f5")
        list_emptyViewResId = R.layout.layout_empty
    }

    override fun initUI() {
        setTitle("积分明细",true)
        super.initUI()
    }

    override fun initAdapter() {
        super.initAdapter()
        // post delays the 5dp top padding until the view's message queue runs, after the adapter
        // setup in super has finished.
        recyclerView?.post {
            recyclerView?.setPadding(0, UIHelper.value_dp_5, 0, 0)
        }
    }

    override fun loadData() {
        val parms = App.instance.createParamsByTokenAndUid()
        // The page has to be in parms before createHeader runs below, because the header is built
        // from these same params.
        parms["page"] = current_page
        val url = HttpUrl.user_integralDetail
        val header = App.instance.createHeader(parms)
        val activity: Activity = this
        val method = HMRequest.method
        val needToastMSG = HMRequest.baseNeedToastMSG

        // GET uses the get builder; every other method posts, and the body is JSON only for
        // POST_JSON.
        val builder: OkHttpRequestBuilder<*> = when (method) {
            Method.GET -> OkHttpUtils.get()
            else -> OkHttpUtils.post(method == Method.POST_JSON)
        }
        // Each value goes through toString(), so a null value is sent as the text "null".
        for (key in parms.keys) {
            builder.addParams(key, parms[key].toString())
        }

        // Builds a log line of all headers, trailing "&" removed below
        var headerLog = "\nheader:"
        for (key in header.keys) {
            builder.addHeader(key, header[key])
            headerLog = headerLog + key + "=" + header[key] + "&"
        }
        // For headers {a=1, b=2} the log reads "\nheader:a=1&b=2". With no headers, this strips
        // the ':' instead.
        headerLog = headerLog.substring(0, headerLog.length - 1)
        builder.addHeader("User-Agent", HMApp.deviceInfo.toString())

        // fullURL is used only for the log line and as the callback's log text and cache key; the
        // request itself uses url plus the added params.
        val fullURL = HMRequest.getFullURL(url, parms)
        Logger.t("HMRequest").w(Date().toString() + "\n" + method + "\nurl:" + fullURL + headerLog)

        val call = builder.url(url).build()
        call.connTimeOut(HMRequest.connTimeOut)
        call.readTimeOut(HMRequest.readTimeOut)
        call.writeTimeOut(HMRequest.writeTimeOut)

        // Track the call on the activity, dropping calls that already got a response
        if (activity is BaseActivity) {
            if (!activity.isFinishing && !activity.isDestroyed) {
                try {
                    val callList = activity.hmRequstCallList
                    // Walking from the end lets removeAt run without shifting indices that have
                    // not been visited yet. Any exception here is swallowed, so the request still
                    // executes.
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

        // needCallBack is true, so failures still reach loadCompleted; cache is false, so
        // responses are not stored. The id passed is 0.
        call.execute(
            IntegralLoadCallback(call, method, fullURL, headerLog, url, activity, needToastMSG, true, false, this),
            0
        )
    }

    override fun getItemView(holder: BaseViewHolder, position: Int, item: IntegralDetail) {
        holder.setText(R.id.tv_content, item.text)
            .setText(R.id.tv_right, "+" + item.integral)
            .setText(R.id.tv_time, item.createTime)
    }
}
