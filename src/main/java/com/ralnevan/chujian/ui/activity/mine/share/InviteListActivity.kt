/*
 * Shows a paged list of invited users, with the total number of people and diamonds above the
 * list. loadData builds and sends the invite-detail request itself. It copies the token and uid
 * params, adds the page, attaches headers and a User-Agent, registers the call on the activity,
 * then executes it. A parsed InviteDetailModel goes to showInviteDetail, which fills the totals
 * and hands the items to loadCompleted, while transport errors end with loadCompleted(null).
 * getItemView binds each InviteItem row and loads the avatar asynchronously.
 */
package com.ralnevan.chujian.ui.activity.mine.share

import android.app.Activity
import android.graphics.Color
import android.text.TextUtils
import android.widget.ImageView
import android.widget.TextView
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
import com.hm.library.util.GsonUtil
import com.orhanobut.logger.Logger
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.config.OSSConfig
import com.ralnevan.chujian.http.HttpUrl
import com.ralnevan.chujian.http.InviteDetailModel
import com.ralnevan.chujian.http.InviteItem
import com.ralnevan.chujian.ui.helper.UIHelper
import okhttp3.Call
import okhttp3.Response
import java.util.Date

class InviteListActivity : BaseListActivity<InviteItem>() {

    override fun setUIParams() {
        hideActionBar = false
        statusBarBgColor = Color.WHITE
        statusBarDarkTheme = true
        layoutResID = R.layout.activity_invite_list
        itemResID = R.layout.item_invite
        autoLoadMoreIfNotFullPage = true
        // Paging starts at 1, and loadData sends current_page as the "page" param.
        default_pageIndex = 1
        list_emptyViewResId = R.layout.layout_empty_invite
    }

    override fun initUI() {
        title = "邀请明细"
        super.initUI()
    }

    override fun loadData() {
        val params = App.instance.createParamsByTokenAndUid()
        params["page"] = current_page
        val url = HttpUrl.mine_getInviteDetail
        val header = App.instance.createHeader(params)
        val activity: Activity = this
        // These flags are fixed: cache is false, so Cacher.set never runs, and needCallBack is
        // true, so both error and rejected-result paths still update the screen.
        val method = HMRequest.method
        val needToastMSG = HMRequest.baseNeedToastMSG
        val needCallBack = true
        val cache = false

        // Fills the totals and hands the invite list to the list view
        val showInviteDetail = { model: InviteDetailModel ->
            findViewById<TextView>(R.id.tv_total_num).text = model.data?.total_num.toString() + "人"
            findViewById<TextView>(R.id.tv_total_diamond).text = model.data?.total_diamond.toString()
            loadCompleted(model.data?.Invite)
        }

        // GET uses the get builder; any other method posts, with a JSON body only for POST_JSON.
        val builder = when (method) {
            Method.GET -> OkHttpUtils.get()
            else -> OkHttpUtils.post(method == Method.POST_JSON)
        }
        for (key in params.keys) {
            builder.addParams(key, params[key].toString())
        }
        // Each header is appended as key=value&, e.g. "\nheader:a=1&b=2&". With no headers, the
        // trim below removes the colon instead, leaving "\nheader".
        var headerLog = "\nheader:"
        for (key in header.keys) {
            builder.addHeader(key, header[key])
            headerLog += key + "=" + header[key] + "&"
        }
        // Drop the trailing separator
        headerLog = headerLog.substring(0, headerLog.length - 1)
        builder.addHeader("User-Agent", HMApp.deviceInfo.toString())
        // fullURL is only used for logging and as the cache key; the request itself uses the bare
        // url plus the params added above.
        val fullURL = HMRequest.getFullURL(url, params)
        Logger.t("HMRequest").w("${Date()}\n$method\nurl:$fullURL$headerLog")
        val call = builder.url(url).build()
        call.connTimeOut(HMRequest.connTimeOut)
        call.readTimeOut(HMRequest.readTimeOut)
        call.writeTimeOut(HMRequest.writeTimeOut)
        // Tracking only happens for a live BaseActivity, and any exception here is swallowed so
        // the request is still sent.
        if (activity is BaseActivity) {
            if (!activity.isFinishing && !activity.isDestroyed) {
                try {
                    // Forget calls that already got their response, then track this one
                    val callList = activity.hmRequstCallList
                    // Walks backwards so removeAt does not shift the indices still to be visited.
                    for (index in callList.indices.reversed()) {
                        if (callList[index].hasResponsed()) {
                            callList.removeAt(index)
                        }
                    }
                    activity.hmRequstCallList.add(call)
                } catch (e: Exception) {
                }
            }
        }
        call.execute(object : Callback<HMModel>() {
            // Returns null if reading or parsing fails; a missing body gives a null string, which
            // is passed to Gson as is.
            override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
                try {
                    val body = response.body()
                    val result = body?.string()
                    Logger.t("HMRequest").w(result.toString())
                    Logger.t("HMRequest").json(result.toString())
                    return Gson().fromJson(result, InviteDetailModel::class.java)
                } catch (e: Exception) {
                    Logger.e(e.message.toString())
                    return null
                }
            }

            override fun onError(c: Call, e: Exception, id: Int) {
                // Marking the call as answered lets the next loadData prune it from
                // hmRequstCallList.
                call.setHasResponse(true)
                try {
                    // The error message may itself carry a model
                    val model: HMModel? = Gson().fromJson(e.message, InviteDetailModel::class.java)
                    if (model != null) {
                        // The model goes through onResponse and the same checkResult, and the
                        // early return skips the toast and the loadCompleted(null) below.
                        onResponse(model, id)
                        Logger.t("HMRequest").e("onError : " + e.message)
                        return
                    }
                } catch (e1: Exception) {
                    Logger.e(e1.message.toString())
                }
                Logger.t("HMRequest").e("${Date()}\n$method\n$fullURL$headerLog\n$e\n${e.message}")
                try {
                    // The parsed message is shown only when needToastMSG is set, and loading is
                    // cancelled only for a BaseActivity.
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
                if (needCallBack) {
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        this@InviteListActivity.showTipsWarning("请求失败")
                        // Tells the list base class there are no items for this request after the
                        // warning tip.
                        this@InviteListActivity.loadCompleted(null)
                    }
                }
            }

            override fun onResponse(response: HMModel, id: Int) {
                try {
                    call.setHasResponse(true)
                    // Even when checkResult rejects the model, it is still rendered, so totals and
                    // items appear after any message checkResult showed.
                    val checkResult = HMRequest.checkResult(needToastMSG, response, activity)
                    if (!checkResult) {
                        Logger.t("HMRequest").e("error\nurl:$fullURL$headerLog\n" + GsonUtil.instance.toJson(response))
                        if (needCallBack) {
                            if (activity.isFinishing || activity.isDestroyed) {
                                return
                            }
                            showInviteDetail(response as InviteDetailModel)
                        }
                        return
                    }
                    if (cache) {
                        Cacher.set(fullURL, response)
                    }
                    if (activity.isFinishing || activity.isDestroyed) {
                        return
                    }
                    // If the response is not an InviteDetailModel, the cast throws and the catch
                    // below only logs it.
                    showInviteDetail(response as InviteDetailModel)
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

    override fun getItemView(holder: BaseViewHolder, position: Int, item: InviteItem) {
        val iv_head = holder.getView<ImageView>(R.id.head)
        // Tagging the view with its item lets the async callback tell whether the holder was
        // rebound before the image arrived.
        iv_head.setTag(R.id.tag_view_bind_child, item)
        OSSConfig.headUrl(item.uid, item.headUrl, UIHelper.value_head_list) {
            // Identity comparison drops a stale image for a recycled row; the default head is
            // passed for when no image is given.
            if (iv_head.getTag(R.id.tag_view_bind_child) === item) iv_head.show(it, R.mipmap.img_default_head)
        }
        // Cost is prefixed with a plus, e.g. cost 5 shows "+5".
        holder.setText(R.id.create_time, item.times)
                .setText(R.id.uid, item.uid.toString())
                .setText(R.id.diamond, "+" + item.cost)
    }
}
