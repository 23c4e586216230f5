/*
 * Shows one page of bill entries whose category is the integer type passed in through
 * newInstance's arguments. loadData builds a paged request from token and uid parameters, the host
 * activity's selected date, the type and current_page, sends it through OkHttpUtils and registers
 * the call on the hosting BaseActivity. Parsed BillListModel results go to loadCompleted, and a
 * NO_MORE code becomes an empty list. On failure the error message is first tried as a model, and
 * otherwise a warning is shown and loadCompleted(null) is called. getItemView binds each BillData
 * row using the same type.
 */
package com.ralnevan.chujian.ui.activity.mine.bill

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.Gson
import com.hm.library.app.Cacher
import com.hm.library.app.HMApp
import com.hm.library.base.BaseActivity
import com.hm.library.base.BaseListFragment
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
import com.ralnevan.chujian.http.BillData
import com.ralnevan.chujian.http.BillListModel
import com.ralnevan.chujian.http.HttpUrl
import android.text.TextUtils
import okhttp3.Call
import okhttp3.Response
import java.util.Date

class BillListFragment : BaseListFragment<BillData>() {

    companion object{
        /**
         * Type 0 is the default when no argument is given, and BillDetailActivity passes 1, 2 and
         * 3.
         */
        fun newInstance(type:Int = 0):BillListFragment{
            var fragment = BillListFragment()
            var args = Bundle()
            args.putInt(ArgumentUtil.TYPE,type)
            fragment.arguments = args
            return fragment
        }
    }

    var type = 0

    override fun checkParams(): Boolean {
        // A missing bundle or key leaves type at 0, and the check still passes.
        type = arguments?.getInt(ArgumentUtil.TYPE)?:0
        return true
    }

    override fun setUIParams() {
        setItemResID(R.layout.item_bill_log)
        setList_backgroundColor(Color.parseColor("#fff5f5f5"))
        setList_emptyViewResId(R.layout.layout_empty_bill)
        setAutoLoadMoreIfNotFullPage(true)
        // Paging starts at 1, so the first request sends page=1.
        setDefault_pageIndex(1)
    }

    override fun loadData() {
        val dataMap = App.instance.createParamsByTokenAndUid()
        // Ties the list to the date picker in BillDetailActivity, so a new date followed by
        // loadRefresh fetches that day.
        dataMap["dates"] = "${BillDetailActivity.instance?.date}"
        dataMap["type"] = type
        dataMap["page"] = current_page
        val url = HttpUrl.mine_billDetailed
        val headerMap = App.instance.createHeader(dataMap)
        val hostActivity: Activity? = activity
        val method = HMRequest.method
        val needToastMSG = HMRequest.baseNeedToastMSG
        val needCallBack = true
        val cache = false

        // GET builds a query request, and every other method posts, with a JSON body only for
        // POST_JSON.
        val builder = when (method) {
            Method.GET -> OkHttpUtils.get()
            else -> OkHttpUtils.post(method == Method.POST_JSON)
        }
        for (key in dataMap.keys) {
            // Every value is sent as its toString, so the Int fields type and page travel as
            // decimal text.
            builder.addParams(key, dataMap[key].toString())
        }
        var headerLog = "\nheader:"
        for (key in headerMap.keys) {
            builder.addHeader(key, headerMap[key])
            headerLog = headerLog + key + "=" + headerMap[key] + "&"
        }
        // drop the trailing separator
        headerLog = headerLog.substring(0, headerLog.length - 1)
        builder.addHeader("User-Agent", HMApp.deviceInfo.toString())
        val fullURL = HMRequest.getFullURL(url, dataMap)
        Logger.t("HMRequest").w("${Date()}\n$method\nurl:$fullURL$headerLog")
        val call = builder.url(url).build()
        call.connTimeOut(HMRequest.connTimeOut)
        call.readTimeOut(HMRequest.readTimeOut)
        call.writeTimeOut(HMRequest.writeTimeOut)
        // keep track of the call on the hosting activity, dropping calls that already responded
        if (hostActivity != null && hostActivity is BaseActivity) {
            if (!hostActivity.isFinishing && !hostActivity.isDestroyed) {
                try {
                    val callList = hostActivity.hmRequstCallList
                    for (index in callList.size - 1 downTo 0) {
                        if (callList[index].hasResponsed()) {
                            callList.removeAt(index)
                        }
                    }
                    hostActivity.hmRequstCallList.add(call)
                } catch (e: Exception) {
                }
            }
        }

        // Shared by both response paths. NO_MORE swaps data for an empty list, so loadCompleted
        // receives an empty page instead of whatever the server sent.
        fun handleResult(response: HMModel) {
            val result = response as BillListModel
            if (result.code == AppCode.NO_MORE){//没有更多
                result.data = arrayListOf()
            }
            loadCompleted(result.data)
        }

        call.execute(object : Callback<HMModel>() {
            override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
                return try {
                    // The body is read once as a string, logged, then mapped to BillListModel. Any
                    // read or parse exception is logged and yields null.
                    val body = response.body()?.string()
                    Logger.t("HMRequest").w(body.toString())
                    Logger.t("HMRequest").json(body.toString())
                    Gson().fromJson(body, BillListModel::class.java)
                } catch (e: Exception) {
                    Logger.e(e.message.toString())
                    null
                }
            }

            override fun onError(c: Call, e: Exception, id: Int) {
                // Marks the call as answered so that the next loadData prunes it from the host's
                // list.
                call.setHasResponse(true)
                try {
                    // The exception message may itself be a JSON body. If it parses into a model,
                    // it takes the normal onResponse path and the error handling below is skipped.
                    val model: HMModel? = Gson().fromJson(e.message, BillListModel::class.java)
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
                    if (hostActivity != null && !hostActivity.isFinishing && !hostActivity.isDestroyed) {
                        if (needToastMSG) {
                            HMRequest.showMessage.invoke(hostActivity, message)
                        }
                        if (hostActivity is BaseActivity) {
                            hostActivity.cancelLoading()
                        }
                    }
                } catch (e1: Exception) {
                    Logger.e(e1.message.toString())
                }
                if (needCallBack) {
                    // Runs with no host or a live host, so the warning and loadCompleted(null) are
                    // skipped only while the activity is finishing or destroyed.
                    if (hostActivity == null || !hostActivity.isFinishing && !hostActivity.isDestroyed) {
                        showTipsWarning("请求失败")
                        loadCompleted(null)
                    }
                }
            }

            override fun onResponse(response: HMModel, id: Int) {
                try {
                    call.setHasResponse(true)
                    // A response rejected by checkResult is logged but still passed to
                    // handleResult unless the host is going away, so a non-success code still ends
                    // the load.
                    if (!HMRequest.checkResult(needToastMSG, response, hostActivity)) {
                        Logger.t("HMRequest").e("error\nurl:$fullURL$headerLog\n" + GsonUtil.instance.toJson(response))
                        if (needCallBack) {
                            if (hostActivity != null && (hostActivity.isFinishing || hostActivity.isDestroyed)) {
                                return
                            }
                            handleResult(response)
                        }
                        return
                    }
                    if (cache) {
                        Cacher.set(fullURL, response)
                    }
                    if (hostActivity != null && (hostActivity.isFinishing || hostActivity.isDestroyed)) {
                        return
                    }
                    handleResult(response)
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


    override fun getItemView(holder: BaseViewHolder, position: Int, item: BillData) {
        // The label, its background, the amount and the amount colour all depend on the fragment's
        // type, so the same BillData renders differently on each tab. The colour string from
        // _diamondColor must be a form Color.parseColor accepts.
        holder.setText(R.id.tv_type,item._type(type))
                .setBackgroundResource(R.id.tv_type,item._typeBg(type))
                .setText(R.id.tv_info,item.explains)
                .setText(R.id.tv_time,item.createTime)
                .setText(R.id.tv_value,item._diamond(type))
                .setTextColor(R.id.tv_value,Color.parseColor(item._diamondColor(type)))
    }
}
