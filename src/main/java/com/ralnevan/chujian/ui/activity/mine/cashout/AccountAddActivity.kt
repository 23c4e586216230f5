/*
 * Shows a form for adding a cash-out account, either an Alipay account or a bank card, and sends
 * it to the server. checkParams reads the account kind from the intent into type, and initUI,
 * checkSubmit and doSubmit all branch on that field. A click on the submit button runs
 * checkSubmit, which validates the fields for the chosen kind and stops at the first bad one.
 * doSubmit then builds an OkHttp request, records it in the activity's call list and runs it. The
 * error and response callbacks both end in a local onSuccess, which cancels the loading state and,
 * for a valid model, shows the server's hint and closes the screen.
 */
package com.ralnevan.chujian.ui.activity.mine.cashout

import android.app.Activity
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.Gson
import com.hm.library.app.Cacher
import com.hm.library.app.HMApp
import com.hm.library.base.BaseActivity
import com.hm.library.expansion.length
import com.hm.library.expansion.showSoftInput
import com.hm.library.expansion.then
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
import com.ralnevan.chujian.http.BaseModel
import com.ralnevan.chujian.http.HttpUrl
import okhttp3.Call
import okhttp3.Response
import java.util.Date

class AccountAddActivity : BaseActivity() {

    /**
     * Account kind: 0 is the Alipay form and 1 is the bank-card form. A missing extra gives 0. Any
     * other value, such as 2, shows both sections but validates neither the bank nor the Alipay
     * fields.
     */
    var type = 0

    override fun setUIParams() {
        hideActionBar = false
        statusBarBgColor = Color.WHITE
        layoutResID = R.layout.activity_my_account_add
    }

    override fun checkParams(): Boolean {
        // Always returns true, so a bad or missing TYPE never blocks the screen; it only falls
        // back to 0.
        type = intent.getIntExtra(ArgumentUtil.TYPE, 0)
        return true
    }

    override fun initUI() {
        // Each title, tip, hint and visibility below picks one of two values from type. The Alipay
        // section is hidden only when type is 1, and the bank section only when type is 0.
        title = (type == 0).then("添加支付宝") ?: "添加银行卡"
        findViewById<TextView>(R.id.tv_tips_top).setText((type == 0).then("请绑定持卡人本人支付宝") ?: "请绑定持卡人本人银行卡")
        findViewById<EditText>(R.id.ed_name).setHint((type == 0).then("请输入持卡人姓名") ?: "请输入真实姓名")
        findViewById<LinearLayout>(R.id.layout_bank).setVisibility((type == 0).then(View.GONE) ?: View.VISIBLE)
        findViewById<TextView>(R.id.tv_bank_tips).setVisibility((type == 0).then(View.GONE) ?: View.VISIBLE)
        findViewById<LinearLayout>(R.id.layout_alipay).setVisibility((type == 1).then(View.GONE) ?: View.VISIBLE)
        // Only the submit button is bound, so onClick ignores which view was clicked.
        bindClicker(R.id.btn_submit)
        super.initUI()
    }

    override fun onClick(v: View?) {
        checkSubmit()
    }

    /**
     * Each check shows a warning, focuses the bad field with the soft keyboard and returns, so at
     * most one problem is reported per tap.
     */
    private fun checkSubmit() {
        var name = findViewById<EditText>(R.id.ed_name).text.toString()
        if (!name.length(2, 10)) {
            showTipsWarning("请输入正确的姓名")
            findViewById<EditText>(R.id.ed_name).showSoftInput(true)
            return
        }
        var card = findViewById<EditText>(R.id.ed_card).text.toString()
        // Bank fields are checked only for type 1 and the Alipay field only for type 0. Inputs
        // hidden for the current kind are still read as text and passed on.
        if (type == 1 && !card.length(15, 25)) {
            showTipsWarning("请输入正确的银行卡号")
            findViewById<EditText>(R.id.ed_card).showSoftInput(true)
            return
        }
        var bankname = findViewById<EditText>(R.id.ed_bank_name).text.toString()
        if (type == 1 && !bankname.length(4, 20)) {
            showTipsWarning("请输入正确的银行名称")
            findViewById<EditText>(R.id.ed_bank_name).showSoftInput(true)
            return
        }
        var bankpoint = findViewById<EditText>(R.id.ed_bank_point).text.toString()
        if (type == 1 && !bankpoint.length(2, 20)) {
            showTipsWarning("请输入正确的开户行名称")
            findViewById<EditText>(R.id.ed_bank_point).showSoftInput(true)
            return
        }
        var alipayName = findViewById<EditText>(R.id.ed_alipay_name).text.toString()
        if (type == 0 && !alipayName.length(4, 30)) {
            showTipsWarning("请输入正确的支付宝账号")
            findViewById<EditText>(R.id.ed_alipay_name).showSoftInput(true)
            return
        }
        // All five strings are passed on, including empty ones from hidden fields; doSubmit
        // decides which of them reach the request.
        doSubmit(name, card, bankname, bankpoint, alipayName)
    }

    private fun doSubmit(name: String, card: String, bankname: String, bankpoint: String, alipayName: String) {
        showLoading()
        // Starts from the token and uid params and adds the account fields on top.
        var params = App.instance.createParamsByTokenAndUid()
        params["type"] = type
        params["userName"] = name
        // account holds the Alipay value by default; for type 1 it is replaced by the card number,
        // and the bank and branch names are added.
        params["account"] = alipayName
        if (type == 1) {
            params["account"] = card
            params["bankName"] = bankname
            params["branchName"] = bankpoint
        }

        val url = HttpUrl.mine_addAccount
        val header = App.instance.createHeader(params)
        val activity: Activity = this
        val method = HMRequest.method
        val needCallBack = HMRequest.baseNeedCallBack
        val needToastMSG = HMRequest.baseNeedToastMSG
        val cache = false

        // Any method other than GET becomes a POST, sent as JSON only for POST_JSON.
        val builder = when (method) {
            Method.GET -> OkHttpUtils.get()
            else -> OkHttpUtils.post(method == Method.POST_JSON)
        }
        for (key in params.keys) {
            // Every value is sent as its toString() form.
            builder.addParams(key, params[key].toString())
        }
        // Collects the headers as key=value& pairs only for the log line.
        var headerLog = "\nheader:"
        for (key in header.keys) {
            builder.addHeader(key, header[key])
            headerLog = headerLog + key + "=" + header[key] + "&"
        }
        // drop the trailing '&'
        headerLog = headerLog.substring(0, headerLog.length - 1)
        builder.addHeader("User-Agent", HMApp.deviceInfo.toString())

        // The full URL built from the params is used only for logging; the request itself goes to
        // the bare url with params added by the builder.
        val fullURL = HMRequest.getFullURL(url, params)
        Logger.t("HMRequest").w("${Date()}\n$method\nurl:$fullURL$headerLog")

        val call = builder.url(url).build()
        call.connTimeOut(HMRequest.connTimeOut)
        call.readTimeOut(HMRequest.readTimeOut)
        call.writeTimeOut(HMRequest.writeTimeOut)
        // Tracking is skipped if the screen is already closing, and any exception while tracking
        // is swallowed so the request still runs.
        if (activity is BaseActivity && !activity.isFinishing && !activity.isDestroyed) {
            try {
                // forget requests that already got an answer, then track this one
                val callList = activity.hmRequstCallList
                // Walks backwards so removing an entry does not shift the entries still to be
                // checked.
                for (i in callList.size - 1 downTo 0) {
                    if (callList[i].hasResponsed()) {
                        callList.removeAt(i)
                    }
                }
                activity.hmRequstCallList.add(call)
            } catch (e: Exception) {
            }
        }

        // Shared end point of both callbacks. Loading is cancelled first, so even an invalid model
        // clears the spinner, and only a model with hm_valid shows the hint and calls
        // finish(300L).
        fun onSuccess(model: BaseModel) {
            cancelLoading()
            if (!model.hm_valid) return
            showTipsSuccess(model.hint)
            finish(300L)
        }

        call.execute(object : Callback<HMModel>() {
            // Reads the body as a string, logs it as text and as JSON, and parses it as BaseModel.
            // Any failure is logged and gives null.
            override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
                try {
                    val body = response.body()
                    val s = body?.string()
                    Logger.t("HMRequest").w(s.toString())
                    Logger.t("HMRequest").json(s.toString())
                    return Gson().fromJson(s, BaseModel::class.java)
                } catch (e: Exception) {
                    Logger.e(e.message.toString())
                    return null
                }
            }

            override fun onError(c: Call, e: Exception, id: Int) {
                // Marking the call as answered lets the pruning loop drop it on the next request.
                call.setHasResponse(true)
                try {
                    // the error message may itself be a model sent by the server
                    val model = Gson().fromJson(e.message, BaseModel::class.java)
                    // If the error text parses as a model, it takes the normal response path and
                    // the generic error handling below is skipped.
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
                    // The parsed error message is shown only when toasts are on and the screen is
                    // still alive. Loading is cancelled here and again below when needCallBack is
                    // set.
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
                        cancelLoading()
                    }
                }
            }

            override fun onResponse(response: HMModel, id: Int) {
                try {
                    // Set before any other step, so even a response that throws below counts as
                    // answered.
                    call.setHasResponse(true)
                    if (!HMRequest.checkResult(needToastMSG, response, activity)) {
                        Logger.t("HMRequest").e("error\nurl:$fullURL$headerLog\n" + GsonUtil.instance.toJson(response))
                        // When checkResult rejects the response, onSuccess still runs if
                        // needCallBack is set, which cancels loading; its hm_valid test decides
                        // whether the success path runs.
                        if (needCallBack) {
                            if (activity.isFinishing || activity.isDestroyed) {
                                return
                            }
                            onSuccess(response as BaseModel)
                        }
                        return
                    }
                    // cache is a local false, so nothing is ever written to Cacher here.
                    if (cache) {
                        Cacher.set(fullURL, response)
                    }
                    // A screen that closed while the request was running is left alone.
                    if (activity.isFinishing || activity.isDestroyed) {
                        return
                    }
                    onSuccess(response as BaseModel)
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

}
