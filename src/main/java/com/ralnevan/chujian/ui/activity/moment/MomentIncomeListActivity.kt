package com.ralnevan.chujian.ui.activity.moment

import android.app.Activity
import android.graphics.Color
import android.text.TextUtils
import android.widget.ImageView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.Gson
import com.hm.library.app.Cacher
import com.hm.library.app.HMApp
import com.hm.library.base.BaseActivity
import com.hm.library.base.BaseListActivity
import com.hm.library.expansion.show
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
import com.ralnevan.chujian.http.HttpUrl
import com.ralnevan.chujian.http.IncomeData
import com.ralnevan.chujian.http.IncomeListModel
import com.ralnevan.chujian.ui.helper.UIHelper
import com.ralnevan.chujian.util.DateUtil
import okhttp3.Call
import okhttp3.Response
import java.util.Date

/**
 * Shows a paged, refreshable list of reward entries for one moment, each row giving a nickname, a
 * formatted time and an avatar.
 */
class MomentIncomeListActivity : BaseListActivity<IncomeData>() {

    /**
     * Refresh and load-more are both on, and autoLoadMoreIfNotFullPage asks the base list to keep
     * paging when a page does not fill the screen.
     */
    override fun setUIParams() {
        canRefesh = true
        canLoadmore = true
        autoLoadMoreIfNotFullPage = true
        setHideActionBar(false)
        setNavigationColor(Color.parseColor("#fff3f3f3"))
        setStatusBarBgColor(Color.parseColor("#fff3f3f3"))
        itemResID = R.layout.item_moment_income
        list_backgroundColor = Color.parseColor("#fff3f3f3")
        list_emptyViewResId = R.layout.layout_empty
    }

    /**
     * Stays at -1 until checkParams reads the intent, and loadData sends it as momentId.
     */
    var moment_id : Int = -1

    override fun checkParams(): Boolean {
        moment_id = intent.getIntExtra(ArgumentUtil.ID, -1)
        // A missing extra defaults to -1, so both an absent ID and zero fail this check; the
        // screen warns, finishes and returns false without calling super.
        if (moment_id < 1) {
            showTipsWarning("缺少参数")
            finish(500)
            return false
        }

        title = "打赏我的"
        return super.checkParams()
    }

    /**
     * Builds the request from the token/uid params plus the current page and moment ID, derives
     * the header from those params, then sends it on OkHttpUtils and hands each result to
     * loadCompleted.
     */
    override fun loadData() {
        val params = App.getInstance().createParamsByTokenAndUid()
        params["page"] = current_page
        params["momentId"] = moment_id

        val url = HttpUrl.moment_rewardDetail
        val header = App.getInstance().createHeader(params)
        val method = HMRequest.method
        // Because activity is null, every activity guard below takes its null branch: no
        // HMRequest.showMessage toast and no cancelLoading, while callback paths always reach this
        // screen's loadCompleted.
        val activity: Activity? = null
        val needToastMSG = HMRequest.baseNeedToastMSG
        val needCallBack = true
        val cache = false

        // Any method other than GET goes out as a post, with JSON encoding only when the method is
        // POST_JSON.
        val builder = when (method) {
            Method.GET -> OkHttpUtils.get()
            else -> OkHttpUtils.post(method == Method.POST_JSON)
        }
        for (key in params.keys) {
            // Each value is sent via toString, so a null value is sent as the text "null".
            builder.addParams(key, params[key].toString())
        }

        // header part of the request log, trailing "&" is cut off below
        var headerLog = "\nheader:"
        for (key in header.keys) {
            builder.addHeader(key, header[key])
            headerLog = headerLog + key + "=" + header[key] + "&"
        }
        // For a header of {a=1} the log goes from "\nheader:a=1&" to "\nheader:a=1"; with no
        // header entries the colon is cut instead.
        headerLog = headerLog.substring(0, headerLog.length - 1)
        builder.addHeader("User-Agent", HMApp.deviceInfo.toString())

        // Used only for logging and as the cache key; the request itself is sent to url with
        // params added separately.
        val fullURL = HMRequest.getFullURL(url, params)
        Logger.t("HMRequest").w("${Date()}\n$method\nurl:$fullURL$headerLog")

        val requestCall = builder.url(url).build()
        requestCall.connTimeOut(HMRequest.connTimeOut)
        requestCall.readTimeOut(HMRequest.readTimeOut)
        requestCall.writeTimeOut(HMRequest.writeTimeOut)
        requestCall.execute(object : Callback<HMModel>() {

            override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
                return try {
                    // The body can be read only once, so the same string is logged and then
                    // parsed; any exception yields a null model.
                    val json = response.body()?.string()
                    Logger.t("HMRequest").w(json.toString())
                    Logger.t("HMRequest").json(json.toString())
                    Gson().fromJson(json, IncomeListModel::class.java)
                } catch (e: Exception) {
                    Logger.e(e.message.toString())
                    null
                }
            }

            // Marks the call as answered before anything else, then tries to read the error
            // message as an IncomeListModel.
            override fun onError(call: Call, e: Exception, id: Int) {
                requestCall.setHasResponse(true)
                // an error body may still hold a parsable result
                try {
                    val model = Gson().fromJson(e.message, IncomeListModel::class.java)
                    if (model != null) {
                        // When the message parses, it goes through the normal onResponse path and
                        // the error steps below are skipped; non-JSON messages throw and fall
                        // through.
                        onResponse(model, id)
                        Logger.t("HMRequest").e("onError : " + e.message)
                        return
                    }
                } catch (e1: Exception) {
                    Logger.e(e1.message.toString())
                }
                Logger.t("HMRequest").e("${Date()}\n$method\n$fullURL$headerLog\n$e\n${e.message}")
                try {
                    // The parsed message is only used inside the activity block, which never runs
                    // here.
                    val msg = HMRequest.parse.parseError(url, e)
                    if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                        if (needToastMSG) {
                            HMRequest.showMessage(activity, msg)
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
                        // The list always gets loadCompleted(null) after the "请求失败" warning, so
                        // the base list is told that this load has ended.
                        this@MomentIncomeListActivity.showTipsWarning("请求失败")
                        this@MomentIncomeListActivity.loadCompleted(null)
                    }
                }
            }

            override fun onResponse(response: HMModel, id: Int) {
                try {
                    requestCall.setHasResponse(true)
                    // A result that fails checkResult is logged but still delivered to the list,
                    // the same way as a passing one.
                    if (!HMRequest.checkResult(needToastMSG, response, activity)) {
                        Logger.t("HMRequest").e("error\nurl:$fullURL$headerLog\n" + GsonUtil.instance.toJson(response))
                        if (needCallBack) {
                            if (activity != null && (activity.isFinishing || activity.isDestroyed)) {
                                return
                            }
                            val model = response as IncomeListModel
                            // A NO_MORE code has its data replaced by an empty list, so the list
                            // is given an empty page for that result.
                            if (model.code == AppCode.NO_MORE) {
                                model.data = ArrayList()
                            }
                            this@MomentIncomeListActivity.loadCompleted(model.data)
                        }
                        return
                    }
                    // Cache is false, so Cacher.set is never reached.
                    if (cache) {
                        Cacher.set(fullURL, response)
                    }
                    if (activity != null && (activity.isFinishing || activity.isDestroyed)) {
                        return
                    }
                    // A response that is not an IncomeListModel throws here and lands in the catch
                    // below, and loadCompleted is then not called.
                    val model = response as IncomeListModel
                    if (model.code == AppCode.NO_MORE) {
                        model.data = ArrayList()
                    }
                    this@MomentIncomeListActivity.loadCompleted(model.data)
                } catch (e: Exception) {
                    // Exceptions are always logged when they have a message, and the stack trace
                    // is printed only in debug mode.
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

    override fun getItemView(holder: BaseViewHolder, position: Int, item: IncomeData) {
        holder.setText(R.id.niname_text, item.nickname)
        holder.setText(R.id.time_text, DateUtil.timeLogic(item.createTime))

        val headview = holder.getView<ImageView>(R.id.head_img)

        // Rows are recycled, so the item is tagged on the view and the async head-URL callback
        // draws only if the view still holds that same item; otherwise an avatar could land on
        // another row.
        headview.setTag(R.id.tag_view_bind_child, item)
        OSSConfig.headUrl(item.uid, item.headUrl, UIHelper.value_head_list) {
            if (headview.getTag(R.id.tag_view_bind_child) === item) headview.show(it, R.mipmap.img_default_head)
        }

    }

}
