/*
 * Shows the signed-in user's received and sent gifts as two four-column grids. loadData builds an
 * OkHttp request by hand from the token and uid params and the shared HMRequest settings, records
 * the call in hmRequstCallList, and parses the reply into GiftWallMode. onResponse stores both
 * lists in the fields and calls refreshUI, which fills or hides each section. A request error, an
 * invalid result, or two empty sections each end with a warning tip and finish().
 */
package com.ralnevan.chujian.ui.activity.mine

import android.app.Activity
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.Gson
import com.hm.library.app.HMApp
import com.hm.library.base.BaseActivity
import com.hm.library.http.HMModel
import com.hm.library.http.HMRequest
import com.hm.library.http.Method
import com.hm.library.http.okhttp.OkHttpUtils
import com.hm.library.http.okhttp.builder.OkHttpRequestBuilder
import com.hm.library.http.okhttp.callback.Callback
import com.hm.library.http.okhttp.request.RequestCall
import com.hm.library.ui.resource.recyclerView.HMGridLayoutManager
import com.hm.library.util.GsonUtil
import com.orhanobut.logger.Logger
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.expansion.showGift
import com.ralnevan.chujian.http.GiftData
import com.ralnevan.chujian.http.GiftWallMode
import com.ralnevan.chujian.http.HttpUrl

import java.util.ArrayList
import java.util.Date

import okhttp3.Call
import okhttp3.Response

//我的礼物墙
class GiftWallActivity : BaseActivity() {
    /**
     * Both lists stay null until onResponse sets them; refreshUI hides a section the same way for
     * null and for an empty list.
     */
    var sendGift: ArrayList<GiftData>? = null //送出的礼物
    var recvGift: ArrayList<GiftData>? = null //收到的礼物

    /**
     * Keeps the action bar and sets a white status bar with dark icons over the activity_my_gift
     * layout.
     */
    override fun setUIParams() {
        setHideActionBar(false)
        setStatusBarBgColor(Color.WHITE)
        setStatusBarDarkTheme(true)
        layoutResID = R.layout.activity_my_gift
    }

    override fun initUI() {
        setTitle("礼物墙")
        super.initUI()
    }

    override fun loadData() {
        showLoadProgerss(false, "加载中")
        // The same params map is sent as request parameters and also passed to createHeader, so
        // the headers are derived from these params.
        val params = App.getInstance().createParamsByTokenAndUid()
        val url = HttpUrl.mine_getGiftWall
        val header = App.getInstance().createHeader(params)
        // Captured so the callbacks can check isFinishing and isDestroyed before touching the UI.
        val activity: Activity = this
        val method = HMRequest.method
        val needToastMSG = HMRequest.baseNeedToastMSG
        // GET sends params in the query. Any other method posts, with a JSON body only for
        // POST_JSON.
        val builder: OkHttpRequestBuilder<*> = when (method) {
            Method.GET -> OkHttpUtils.get()
            else -> OkHttpUtils.post(method == Method.POST_JSON)
        }
        for (key in params.keys) {
            // Values are stringified with toString, so a null value is sent as the text "null".
            builder.addParams(key, params[key].toString())
        }
        var headerLog = "\nheader:"
        for (key in header.keys) {
            builder.addHeader(key, header[key])
            headerLog = headerLog + key + "=" + header[key] + "&"
        }
        // Drops the trailing "&", so "\nheader:a=1&" becomes "\nheader:a=1". With no headers, the
        // ":" is dropped instead.
        headerLog = headerLog.substring(0, headerLog.length - 1)
        builder.addHeader("User-Agent", HMApp.deviceInfo.toString())
        // fullURL is used only in the logs; the request itself is built from url plus the builder
        // params.
        val fullURL = HMRequest.getFullURL(url, params)
        Logger.t("HMRequest").w("${Date()}\n$method\nurl:$fullURL$headerLog")
        val call: RequestCall = builder.url(url).build()
        call.connTimeOut(HMRequest.connTimeOut)
        call.readTimeOut(HMRequest.readTimeOut)
        call.writeTimeOut(HMRequest.writeTimeOut)
        // The call is recorded only while the activity is alive. Iterating downward lets removeAt
        // run without shifting indices that have not been visited yet.
        if (!isFinishing && !isDestroyed) {
            try {
                // drop calls that already got a response before tracking the new one
                val callList = hmRequstCallList
                for (i in callList.size - 1 downTo 0) {
                    if (callList[i].hasResponsed()) {
                        callList.removeAt(i)
                    }
                }
                hmRequstCallList.add(call)
            } catch (e: Exception) {
                // tracking the call is optional
            }
        }
        call.execute(object : Callback<HMModel>() {
            // The body is read once into a string and reused for logging and parsing. Any parse
            // failure is logged and yields null.
            override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
                try {
                    val body = response.body()?.string()
                    Logger.t("HMRequest").w(body.toString())
                    Logger.t("HMRequest").json(body.toString())
                    return Gson().fromJson(body, GiftWallMode::class.java)
                } catch (e: Exception) {
                    Logger.e(e.message.toString())
                    return null
                }
            }

            override fun onError(c: Call, e: Exception, id: Int) {
                // Marks the call as answered so the next pruning pass in loadData removes it.
                call.setHasResponse(true)
                try {
                    // the error message may itself carry a result body
                    val model: HMModel? = Gson().fromJson(e.message, GiftWallMode::class.java)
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
                    // parseError turns the exception into a user message, which is shown only when
                    // needToastMSG is set. Either way the loading indicator is cancelled.
                    val msg = HMRequest.parse.parseError(url, e)
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        if (needToastMSG) {
                            HMRequest.showMessage.invoke(activity, msg)
                        }
                        cancelLoading()
                    }
                } catch (e1: Exception) {
                    Logger.e(e1.message.toString())
                }
                // Whether or not a message was shown, the screen shows a warning tip and closes.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    showTipsWarning(null)
                    finish()
                }
            }

            override fun onResponse(response: HMModel, id: Int) {
                try {
                    call.setHasResponse(true)
                    // A failed checkResult is only logged; processing continues to the hm_valid
                    // check below.
                    if (!HMRequest.checkResult(needToastMSG, response, activity)) {
                        Logger.t("HMRequest").e("error\nurl:$fullURL$headerLog\n" + GsonUtil.instance.toJson(response))
                    }
                    if (activity.isFinishing || activity.isDestroyed) {
                        return
                    }
                    // Both callers pass a GiftWallMode: the parsed network body and the onError
                    // fallback.
                    val mode = response as GiftWallMode
                    // An invalid result shows the server hint as a tip and closes the screen
                    // without rendering.
                    if (!mode.hm_valid) {
                        showTipsWarning(mode.hint)
                        finish()
                        return
                    }
                    recvGift = mode.data?.recvGift
                    sendGift = mode.data?.sendGift
                    // Loading is hidden before refreshUI, because refreshUI may itself finish the
                    // activity.
                    cancelLoadProgerss()
                    refreshUI()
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
     * Each section is hidden when its list is null or empty. Otherwise it gets a total in its
     * header and a grid of its gifts.
     */
    override fun refreshUI() {
        if (recvGift != null) {
            //收到礼物墙
            if (recvGift!!.size > 0) {
                // The header counts gift quantities, not entries. For example, entries with num 3
                // and num 2 give "收到礼物(5个)".
                var count = 0
                for (data in recvGift!!) {
                    count += data.num
                }
                findViewById<TextView>(R.id.tv_recv_gift).text = "收到礼物(${count}个)"

                val adapter = GiftAdapter(recvGift!!)
                // Four columns. Nested scrolling is turned off so the grid does not scroll on its
                // own inside its parent.
                findViewById<RecyclerView>(R.id.list_recv).layoutManager = HMGridLayoutManager(this, 4)
                findViewById<RecyclerView>(R.id.list_recv).adapter = adapter
                findViewById<RecyclerView>(R.id.list_recv).isNestedScrollingEnabled = false
                findViewById<RecyclerView>(R.id.list_recv).isFocusableInTouchMode = false
            } else {
                findViewById<RelativeLayout>(R.id.layout_recv).visibility = View.GONE
            }
        } else {
            findViewById<RelativeLayout>(R.id.layout_recv).visibility = View.GONE
        }

        if (sendGift != null) {
            //送出礼物墙
            if (sendGift!!.size > 0) {
                var count = 0
                for (data in sendGift!!) {
                    count += data.num
                }
                findViewById<TextView>(R.id.tv_send_gift).text = "送出礼物(${count}个)"

                val adapter = GiftAdapter(sendGift!!)
                findViewById<RecyclerView>(R.id.list_send).layoutManager = HMGridLayoutManager(this, 4)
                findViewById<RecyclerView>(R.id.list_send).adapter = adapter
                findViewById<RecyclerView>(R.id.list_send).isNestedScrollingEnabled = false
                findViewById<RecyclerView>(R.id.list_send).isFocusableInTouchMode = false
            } else {
                findViewById<RelativeLayout>(R.id.layout_send).visibility = View.GONE
            }
        } else {
            findViewById<RelativeLayout>(R.id.layout_send).visibility = View.GONE
        }

        // Checked only after both sections have been handled. When both are hidden, the user gets
        // a tip, the screen closes, and super.refreshUI is skipped.
        if (findViewById<RelativeLayout>(R.id.layout_recv).visibility == View.GONE &&
                findViewById<RelativeLayout>(R.id.layout_send).visibility == View.GONE) {
            showTipsWarning("您还没有收到或送出礼物呢")
            finish()
            return
        }
        super.refreshUI()
    }

    /**
     * toMutableList copies the given list, so later reassignment or changes to the activity's
     * fields do not reach the adapter.
     */
    class GiftAdapter(list: List<GiftData>) : BaseQuickAdapter<GiftData, BaseViewHolder>(R.layout.item_gift, list.toMutableList()) {

        override fun convert(holder: BaseViewHolder, item: GiftData) {
            holder.setText(R.id.tv_gift_name, item.name)
            // Shows the quantity with an "x" prefix, so num 3 becomes "x3". The icon is looked up
            // by giftId.
            holder.setText(R.id.tv_gift_num, "x${item.num}")
            holder.getView<ImageView>(R.id.iv_gift_icon).showGift(item.giftId)
        }
    }
}
