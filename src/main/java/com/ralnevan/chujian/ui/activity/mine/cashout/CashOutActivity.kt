/*
 * Shows a withdrawal form for the one account held in the companion data and sends the entered
 * amount as a withdrawal request. checkParams must run before initUI, because it copies the
 * account type that initUI and doSubmint branch on, and it finishes the screen when no account was
 * set. A tap on the submit view goes through checkSubmit, which checks the amount before doSubmint
 * builds, logs, tracks and runs the HTTP call. SubmitCallback handles the reply; it holds this
 * activity and closes it after a valid result.
 */
package com.ralnevan.chujian.ui.activity.mine.cashout

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.hm.library.app.HMApp
import com.hm.library.base.BaseActivity
import com.hm.library.expansion.showSoftInput
import com.hm.library.expansion.then
import com.hm.library.http.HMRequest
import com.hm.library.http.Method
import com.hm.library.http.okhttp.OkHttpUtils
import com.orhanobut.logger.Logger
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.http.AccountData
import com.ralnevan.chujian.http.HttpUrl
import java.util.Date
import org.jetbrains.anko.startActivity

class CashOutActivity : BaseActivity() {

    /**
     * Account type copied from data in checkParams. A value of 0 picks the Alipay title,
     * background, icon and method code 2, and any other value picks the bank card ones and code 1.
     */
    var type = 0

    companion object {
        /**
         * This is shared across instances. checkParams finishes the screen when it is null, and
         * onDestroy clears it when the screen is finishing so a later launch cannot reuse an old account.
         */
        var data : AccountData ? = null
        //0支付宝  1其它
    }

    override fun setUIParams() {
        setHideActionBar(false)
        setStatusBarBgColor(Color.WHITE)
        setLayoutResID(R.layout.activity_my_cash_out)
    }

    override fun checkParams(): Boolean {
        if(data == null){
            showTipsWarning("参数错误")
            finish()
            return false
        }
        type = data!!.type
        return true
    }

    override fun initUI() {

        // In this method, each (type==0).then(x) ?: y pair gives x for type 0 and falls back to y
        // for any other type.
        setTitle(((type==0).then("支付宝提现")) ?: "银行卡提现")
        setTitleRightLabel("  提现记录  ", Color.parseColor("#333333"),resources.getDimension(R.dimen.sp_12).toInt()){
            startActivity<CashOutListActivity>()
        }

        findViewById<TextView>(R.id.tv_out_title).text = ((type==0).then("支付宝")) ?: "银行卡"
        findViewById<RelativeLayout>(R.id.layout_out).setBackgroundResource(((type==0).then(R.drawable.corners_darkblue_5)) ?: R.drawable.corners_darkgreen_5)
        findViewById<TextView>(R.id.tv_out_name).text = data?.userName
        findViewById<TextView>(R.id.tv_out_account).text = data?.account
        findViewById<ImageView>(R.id.iv_out_type).setImageResource(((type==0).then(R.mipmap.img_alipay)) ?: R.mipmap.img_bank)
        findViewById<TextView>(R.id.tv_balance).text = App.instance.myWallet?.balance.toString()
        bindClicker(R.id.tv_submit)
        findViewById<EditText>(R.id.ed_money).postDelayed({
            findViewById<EditText>(R.id.ed_money).showSoftInput()
        },300)
        super.initUI()
    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.tv_submit->{
                checkSubmit()
            }
        }
    }

    private fun checkSubmit() {
        var money = 0
        try{
            // Empty, decimal or out-of-Int-range input throws here, and the submit is dropped with
            // the limits message.
            money = findViewById<EditText>(R.id.ed_money).text.toString().toInt()
        }catch (e: Exception){
            showTipsWarning("提现金额必须大于100元，小于2000元")
            return
        }

        // Both limits are inclusive: 100 and 2000 are submitted, while 99 or 2001 only show the
        // warning.
        if(money< 100 || money > 2000){
            showTipsWarning("提现金额必须大于100元，小于2000元")
        }else{
            doSubmint(money)
        }
    }

    private fun doSubmint(money: Int) {
        showLoading()
        val params = App.instance.createParamsByTokenAndUid()
        params["id"]=data!!.id
        params["money"]=money
        // The server gets method code 2 for type 0 and code 1 for any other type.
        params["method"]=(type==0).then(2) ?: 1
        val url = HttpUrl.mine_withdraw
        val header = App.instance.createHeader(params)
        val activity: Activity = this
        val method = HMRequest.method
        val needCallBack = HMRequest.baseNeedCallBack
        val needToastMSG = HMRequest.baseNeedToastMSG

        // Only Method.GET builds a query request. Every other method posts, and the flag asks for
        // a JSON body only when the method is Method.POST_JSON.
        val builder = when (method) {
            Method.GET -> OkHttpUtils.get()
            else -> OkHttpUtils.post(method == Method.POST_JSON)
        }
        for (key in params.keys) {
            // Each value is sent as its toString(), so the Int money 150 is sent as "150".
            builder.addParams(key, params[key].toString())
        }
        var headerLog = "\nheader:"
        for (key in header.keys) {
            builder.addHeader(key, header[key])
            // Builds the logged text as "\nheader:k1=v1&k2=v2&" before its last character is cut
            // off below.
            headerLog = headerLog + key + "=" + header[key] + "&"
        }
        // drop the trailing separator
        headerLog = headerLog.substring(0, headerLog.length - 1)
        builder.addHeader("User-Agent", HMApp.deviceInfo.toString())

        // fullURL is used only for logging here and in SubmitCallback, and as SubmitCallback's
        // cache key.
        val fullURL = HMRequest.getFullURL(url, params)
        Logger.t("HMRequest").w("" + Date() + "\n" + method + "\nurl:" + fullURL + headerLog)

        val call = builder.url(url).build()
        call.connTimeOut(HMRequest.connTimeOut)
        call.readTimeOut(HMRequest.readTimeOut)
        call.writeTimeOut(HMRequest.writeTimeOut)

        // The call is tracked only while the activity is neither finishing nor destroyed. The loop
        // runs backward so that removeAt never skips the entry that shifts into a removed slot.
        // Any failure here is swallowed, so the request is still sent.
        if (activity is BaseActivity) {
            if (!activity.isFinishing && !activity.isDestroyed) {
                try {
                    // forget calls that already got a response, then track this one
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

        // cache is passed as false, so SubmitCallback never stores this reply, and 0 is the id
        // handed back to its callbacks.
        call.execute(SubmitCallback(call, method, fullURL, headerLog, url, activity, needToastMSG, needCallBack, false, this), 0)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (isFinishing) {
            data = null
        }
    }
}
