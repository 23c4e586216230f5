/*
 * Shows a recharge screen as a three-column grid of charge amounts with a tips footer and a
 * service-chat button in the title bar. loadData builds an OkHttp request from the token/uid
 * params and headers, registers the call on the activity, and parses the reply into a
 * ChargePaymentModel. A valid reply is stored in data, and refreshUI then fills the grid and the
 * footer. A tapped amount is handed to PayActivity through its shared static data field, either
 * directly or after its detail image is shown in a bottom dialog; a failed load shows a warning
 * and closes the screen.
 */
package com.ralnevan.chujian.ui.activity.mine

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
import com.hm.library.util.ArgumentUtil
import com.hm.library.util.GsonUtil
import com.orhanobut.logger.Logger
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.config.MessageConfig
import com.ralnevan.chujian.config.OSSConfig
import com.ralnevan.chujian.http.ChargeAmountData
import com.ralnevan.chujian.http.ChargePaymentData
import com.ralnevan.chujian.http.ChargePaymentModel
import com.ralnevan.chujian.http.HttpUrl
import com.ralnevan.chujian.ui.activity.message.ChatActivity
import com.ralnevan.chujian.ui.view.dialog.BottomViewDialog

import java.util.Date

import kotlinx.android.synthetic.main.v_credit_tips.view.*

import okhttp3.Call
import okhttp3.Response

import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.startActivity

class CreditActivity : BaseListActivity<ChargeAmountData>() {

    /**
     * Refresh and load-more are both off, so the grid is filled only when loadData's response
     * reaches refreshUI.
     */
    override fun setUIParams() {
        setHideActionBar(false)
        setStatusBarBgColor(Color.WHITE)
        setCanRefesh(false)
        setCanLoadmore(false)
        setColumn(3)
        setItemResID(R.layout.item_charge)
        setList_backgroundColor(Color.parseColor("#fff5f5f5"))
        setList_emptyViewResId(R.layout.layout_empty)
    }

    /**
     * The service view is added to the title bar before super.initUI runs; tapping it opens a chat
     * with the fixed service chat id.
     */
    override fun initUI() {
        setTitle("充值", true)
        val view = layoutInflater.inflate(R.layout.v_service, null)
        view.onClick {
            startActivity<ChatActivity>(ArgumentUtil.ID to MessageConfig.SERVICE_CHAT_ID)
        }
        addTitleRightView(view)
        super.initUI()
    }

    lateinit var tipsView: View
    /**
     * tipsView is assigned here as the adapter footer, and refreshUI reads it, so refreshUI must
     * not run before initAdapter.
     */
    override fun initAdapter() {
        super.initAdapter()
        tipsView = layoutInflater.inflate(R.layout.v_credit_tips, null)
        adapter?.setFooterView(tipsView)

        // The side padding is set in a posted runnable, so it is applied on a later pass of the UI
        // thread rather than during adapter setup.
        recyclerView?.post {
            recyclerView?.setPadding(resources.getDimension(R.dimen.dp_15).toInt(), 0, resources.getDimension(R.dimen.dp_15).toInt(), 0)
        }
        adapter?.setOnItemChildClickListener(this)
    }

    /**
     * The wallet is refreshed every time the screen returns to the foreground.
     */
    override fun onResume() {
        super.onResume()
        App.getInstance().refreshMyWallet()
    }

    override fun loadData() {
        showLoadProgerss(false)
        val params = App.getInstance().createParamsByTokenAndUid()
        val url = HttpUrl.mine_chargePaymentList
        val header = App.getInstance().createHeader(params)
        val activity: Activity? = this
        val method = HMRequest.method
        val needToastMSG = HMRequest.baseNeedToastMSG
        val needCallBack = true
        val cache = false
        // GET uses the get builder; any other method uses a post builder, with a JSON body only
        // when the method is POST_JSON.
        val builder = when (method) {
            Method.GET -> OkHttpUtils.get()
            else -> OkHttpUtils.post(method == Method.POST_JSON)
        }
        for (key in params.keys) {
            builder.addParams(key, params[key].toString())
        }
        // Example: header {a=1} builds "\nheader:a=1&", and the substring below drops the trailing
        // "&". With no headers it drops the ":" instead, leaving "\nheader".
        var headerLog = "\nheader:"
        for (key in header.keys) {
            builder.addHeader(key, header[key])
            headerLog = headerLog + key + "=" + header[key] + "&"
        }
        headerLog = headerLog.substring(0, headerLog.length - 1)
        builder.addHeader("User-Agent", HMApp.deviceInfo.toString())
        val fullURL = HMRequest.getFullURL(url, params)
        Logger.t("HMRequest").w("${Date()}\n$method\nurl:$fullURL$headerLog")
        val call = builder.url(url).build()
        call.connTimeOut(HMRequest.connTimeOut)
        call.readTimeOut(HMRequest.readTimeOut)
        call.writeTimeOut(HMRequest.writeTimeOut)
        // The call is recorded only on a live BaseActivity. Answered calls are removed first,
        // walking backwards so that removals don't shift the indices still to visit. Any exception
        // is swallowed, so a failed registration doesn't stop the request.
        if (activity is BaseActivity) {
            if (!activity.isFinishing && !activity.isDestroyed) {
                try {
                    //移除已经响应的请求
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

            // Any read or parse failure is logged and yields null instead of a model.
            override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
                try {
                    val body = response.body()?.string()
                    Logger.t("HMRequest").w(body.toString())
                    Logger.t("HMRequest").json(body.toString())
                    return Gson().fromJson(body, ChargePaymentModel::class.java)
                } catch (e: Exception) {
                    Logger.e(e.message.toString())
                    return null
                }
            }

            override fun onResponse(response: HMModel, id: Int) {
                try {
                    // Marking the call answered lets the cleanup in the next loadData remove it
                    // from the activity's list.
                    call.setHasResponse(true)
                    // Because needCallBack is true, a failed check is only logged and handling
                    // continues. Because cache is false, Cacher is never written from here.
                    if (!HMRequest.checkResult(needToastMSG, response, activity)) {
                        Logger.t("HMRequest").e("error\nurl:$fullURL$headerLog\n" + GsonUtil.instance.toJson(response))
                        if (!needCallBack) {
                            return
                        }
                    } else if (cache) {
                        Cacher.set(fullURL, response)
                    }
                    if (activity != null && (activity.isFinishing || activity.isDestroyed)) {
                        return
                    }
                    // The cast holds because parseNetworkResponse and onError both build
                    // ChargePaymentModel.
                    val model = response as ChargePaymentModel
                    // An invalid model shows its hint and closes the screen without filling the
                    // list.
                    if (!model.hm_valid) {
                        showTipsWarning(model.hint)
                        finish()
                        return
                    }

                    data = model.data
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

            // When the error message is itself model JSON, it is routed through onResponse and
            // nothing else runs. Otherwise the parsed error is toasted, the loading indicator is
            // cancelled, and the page is closed.
            override fun onError(c: Call, e: Exception, id: Int) {
                call.setHasResponse(true)
                try {
                    val model: HMModel? = Gson().fromJson(e.message, ChargePaymentModel::class.java)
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
                //出错需要退出页面
                if (needCallBack) {
                    // activity is this, so it is never null here; the page closes only while it is
                    // still alive.
                    if (activity == null || !activity.isFinishing && !activity.isDestroyed) {
                        showTipsWarning(null)
                        finish()
                    }
                }
            }

        }, 0)
    }

    /**
     * The chargeAmount list goes to the grid. The footer tip is hidden when content is null or
     * empty.
     */
    override fun refreshUI() {
        loadCompleted(data?.chargeAmount)
        if (TextUtils.isEmpty(data?.content))
            tipsView.tv_credit_tips.visibility = View.GONE
        else {
            tipsView.tv_credit_tips.visibility = View.VISIBLE
            tipsView.tv_credit_tips.text = data?.content
        }
        cancelLoadProgerss()
        super.refreshUI()
    }

    override fun getItemView(holder: BaseViewHolder, position: Int, item: ChargeAmountData) {
        val iv_photo = holder.getView<ImageView>(R.id.iv_photo)
        // The image address comes from OSSConfig.recharge_url, and the image is loaded only inside
        // its callback. Glide errors are caught so that one bad image doesn't break binding.
        OSSConfig.recharge_url(item.fileUrl) {
            try {
                Glide.with(this) //配置上下文
                        .load(it) //设置图片路径
                        .placeholder(R.mipmap.img_default) //设置占位图
                        .error(R.mipmap.img_default) //设置错误图片
                        .diskCacheStrategy(DiskCacheStrategy.ALL) //缓存全尺寸
                        .into(iv_photo)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Holds the last valid response; it is set in onResponse and read by refreshUI.
     */
    var data : ChargePaymentData?= null
    /**
     * The local data shadows the field. An item without detail goes straight to PayActivity.
     * Otherwise its detail image is shown in a bottom dialog whose callback opens PayActivity, and
     * an empty resolved address does nothing. PayActivity.data is set just before each start, so
     * it always refers to the tapped item.
     */
    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        val data: ChargeAmountData
        try {
            // The cast and index are inside try, so a stale position or wrong item type just
            // ignores the tap.
            data = adapter.data[position] as ChargeAmountData
        } catch (e: Exception) {
            //采用try..catch避免取数据时崩溃
            return
        }
        if (TextUtils.isEmpty(data.detail)) {
            PayActivity.data = data
            startActivity<PayActivity>()
        } else {
            OSSConfig.recharge_url(data.detail) {
                if (!TextUtils.isEmpty(it)) {
                    BottomViewDialog(this)
                            .builder
                            .setImageUrl(it!!)
                            .setCallback(
                                    {
                                        PayActivity.data = data
                                        startActivity<PayActivity>()
                                    }
                            )
                            .show()
                }
            }
        }
    }
}
