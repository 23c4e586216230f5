/*
 * Shows the amount to recharge, lets the user choose Alipay or WeChat Pay, and posts a recharge
 * request whose reply goes to AliPayCallback or WxPayCallback. The charge data lives in the
 * companion object and must be set before the activity starts; checkParams closes the page if it
 * is missing, and onDestroy clears it. The Alipay reply comes back into doAliPay, which runs the
 * SDK off the main thread and finishes the page through onPayDone when the status is 9000.
 */
package com.ralnevan.chujian.ui.activity.mine

import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.alipay.sdk.app.PayTask
import com.hm.library.app.HMApp
import com.hm.library.base.BaseActivity
import com.hm.library.expansion.then
import com.hm.library.http.HMRequest
import com.hm.library.http.Method
import com.hm.library.http.okhttp.OkHttpUtils
import com.orhanobut.logger.Logger
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.http.ChargeAmountData
import com.ralnevan.chujian.http.HttpUrl
import com.ralnevan.chujian.http.PayModeData
import java.util.Date
import kotlin.concurrent.thread

class PayActivity : BaseActivity() {

    /**
     * These fields are static so callers can hand over data before launching the page; onDestroy
     * resets all three.
     */
    companion object {
        var data: ChargeAmountData? = null
        var payMode: List<PayModeData>? = null
        var instance: PayActivity? = null
        /**
         * JvmName avoids a JVM signature clash with the setter that Kotlin generates for the data
         * property.
         */
        @JvmName("setDataFn") fun setData(d: ChargeAmountData?) { data = d }
    }

    override fun setUIParams() {
        setHideActionBar(false)
        setStatusBarBgColor(Color.WHITE)
        layoutResID = R.layout.activity_pay
        // instance points at the live page until onDestroy clears it.
        instance = this
    }

    override fun checkParams(): Boolean {
        if (data == null) {
            showTipsWarning("参数错误")
            finish();
            return false;
        }
        return true
    }

    override fun initUI() {
        setTitle("选择支付方式", true)

        findViewById<TextView>(R.id.tv_pay).text = "￥" + data?.money

        bindClicker(R.id.layout_alipay, R.id.layout_wxpay)

        super.initUI()
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.layout_alipay -> {
                // The values 1 and 2 are sent to the server as pay_id and also pick which callback
                // handles the reply.
                doRequestPay(1)
            }
            R.id.layout_wxpay -> {
                doRequestPay(2)
            }
        }
    }

    private fun doRequestPay(payID: Int) {
        // The chosen option gets the checked image; when then yields nothing for the other option,
        // ?: falls back to the unchecked one.
        findViewById<ImageView>(R.id.iv_alipay).setImageResource(then((payID == 1), R.mipmap.img_blue_check) ?: R.mipmap.img_blue_uncheck)
        findViewById<ImageView>(R.id.iv_wxpay).setImageResource(then((payID == 2), R.mipmap.img_blue_check) ?: R.mipmap.img_blue_uncheck)

        // Loading stays on screen until a callback cancels it or the page ends.
        showLoading("请稍候", false, false)

        val params = App.instance.createParamsByTokenAndUid()
        params["pay_id"] = payID
        // checkParams has already required data, so the id is normally present; a null id would be
        // sent as the text null.
        params["id"] = data?.id.toString()

        val url = HttpUrl.mine_recharge
        val header = App.instance.createHeader(params)
        val method = HMRequest.method
        val needToastMSG = HMRequest.baseNeedToastMSG

        // GET builds a query request; every other method posts, and the body is JSON only for
        // POST_JSON.
        val builder = when (method) {
            Method.GET -> OkHttpUtils.get()
            else -> OkHttpUtils.post(method == Method.POST_JSON)
        }
        for (key in params.keys) {
            builder.addParams(key, params[key].toString())
        }

        // header text appended to the request logs
        var headerLog = "\nheader:"
        for (key in header.keys) {
            builder.addHeader(key, header[key])
            headerLog = headerLog + key + "=" + header[key] + "&"
        }
        // This drops the trailing ampersand: with the header {token=a} the log reads
        // header:token=a, and with no headers it cuts the colon instead.
        headerLog = headerLog.substring(0, headerLog.length - 1)
        builder.addHeader("User-Agent", HMApp.deviceInfo.toString())

        val fullURL = HMRequest.getFullURL(url, params)
        Logger.t("HMRequest").w(Date().toString() + "\n" + method + "\nurl:" + fullURL + headerLog)

        val call = builder.url(url).build()
        call.connTimeOut(HMRequest.connTimeOut)
        call.readTimeOut(HMRequest.readTimeOut)
        call.writeTimeOut(HMRequest.writeTimeOut)

        // drop finished calls and keep this one bound to the activity
        if (!isFinishing && !isDestroyed) {
            try {
                val callList = hmRequstCallList
                // Walking backwards keeps removeAt from shifting entries that have not been
                // checked yet.
                for (i in callList.size - 1 downTo 0) {
                    if (callList[i].hasResponsed()) {
                        callList.removeAt(i)
                    }
                }
                hmRequstCallList.add(call)
            } catch (e: Exception) {
            }
        }

        if (payID == 1) {
            // Both callbacks get this page as both activity and payActivity, with needCallBack
            // true and cache false.
            call.execute(AliPayCallback(call, method, fullURL, headerLog, url, this, needToastMSG, true, false, this), 0)
        } else {
            call.execute(WxPayCallback(call, method, fullURL, headerLog, url, this, needToastMSG, true, false, this), 0)
        }

    }

    fun doAliPay(orderInfo: String?) {
        // A null or empty order string does nothing.
        if (TextUtils.isEmpty(orderInfo)) return
        // payV2 blocks while the Alipay UI is shown, so it runs on a worker thread; its true
        // argument asks the SDK to show its own loading dialog.
        thread {
            val alipay = PayTask(this@PayActivity)
            val result = alipay.payV2(orderInfo, true)
            // Only status 9000 leads to onPayDone; any other status falls through to the memo tip
            // and the log.
            if (result.containsKey("resultStatus") && result.get("resultStatus") == "9000") {
                onPayDone()
            }
            if (result.containsKey("memo") && !TextUtils.isEmpty(result.get("memo"))) {
                showTips(result.get("memo"))
            }
            Logger.e(result.toString())
        }
    }

    fun onPayDone() {
        // onPayDone is called from the worker thread, so the tip and finish are posted to the main
        // thread.
        runOnUiThread {
            showTipsSuccess("充值成功")
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the statics means a later launch starts without old charge data and no longer
        // holds a reference to this page.
        data = null
        payMode = null
        instance = null
    }

}
