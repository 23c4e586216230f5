/*
 * Shows the current user's wallet figures and opens the top-up, cash-out, shop, points-detail and
 * bill screens. Each onResume calls loadData, which builds the wallet request by hand and records
 * the call in the activity's hmRequstCallList. It parses the reply as a WalletModel and stores its
 * wallet in App.myWallet. refreshUI then reads App.myWallet to fill the text views. A reply that
 * is not valid, or an error that cannot be read as a WalletModel, shows a warning and closes the
 * screen.
 */
package com.ralnevan.chujian.ui.activity.mine

import android.app.Activity
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import com.google.gson.Gson
import com.hm.library.app.Cacher
import com.hm.library.app.HMApp
import com.hm.library.base.BaseActivity
import com.hm.library.http.HMModel
import com.hm.library.http.HMRequest
import com.hm.library.http.Method
import com.hm.library.http.okhttp.OkHttpUtils
import com.hm.library.http.okhttp.callback.Callback
import com.hm.library.util.GsonUtil
import com.orhanobut.logger.Logger
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.http.HttpUrl
import com.ralnevan.chujian.http.WalletModel
import com.ralnevan.chujian.ui.activity.mine.bill.BillDetailActivity
import com.ralnevan.chujian.ui.activity.mine.cashout.AccountListActivity
import com.ralnevan.chujian.ui.activity.mine.integral.IntegralListActivity
import com.ralnevan.chujian.ui.activity.mine.integral.ShopActivity
import okhttp3.Call
import okhttp3.Response
import org.jetbrains.anko.startActivity
import java.util.Date

class MyWalletActivity : BaseActivity() {

    override fun setUIParams() {
        setHideActionBar(false)
        setStatusBarBgColor(Color.WHITE)
        setLayoutResID(R.layout.activity_my_wallet)
        // Loading is started from onResume instead, so the figures are fetched again each time the
        // user comes back from a screen opened here.
        setAutoLoad(false)
    }

    override fun initUI() {

        setTitle("钱包")

        setTitleRightLabel("  账单明细  ", Color.parseColor("#999999"),
            resources.getDimension(R.dimen.sp_14).toInt()) {
            //账单
            startActivity<BillDetailActivity>()
        }

        // All four views send their clicks to onClick below.
        bindClicker(R.id.btn_in, R.id.btn_out)
        bindClicker(R.id.tv_integral_detail, R.id.btn_exchange)

        super.initUI()
    }

    override fun onResume() {
        super.onResume()

        loadData()
    }

    /**
     * The local flags are fixed for this request: needCallBack is always true and cache is always
     * false, so the Cacher branch in onResponse never runs.
     */
    override fun loadData() {

        val params = App.getInstance().createParamsByTokenAndUid()
        val url = HttpUrl.mine_wallet
        val header = App.getInstance().createHeader(params)
        val activity: Activity = this
        val method = HMRequest.method
        val needToastMSG = HMRequest.baseNeedToastMSG
        val needCallBack = true
        val cache = false

        // Any method other than GET becomes a POST, and the argument selects a JSON body only for
        // POST_JSON.
        val builder = when (method) {
            Method.GET -> OkHttpUtils.get()
            else -> OkHttpUtils.post(method == Method.POST_JSON)
        }

        for (key in params.keys) {
            // Values are turned into text with toString, so a null value is sent as "null".
            builder.addParams(key, params[key].toString())
        }

        //请求头日志
        var headerLog = "\nheader:"
        for (key in header.keys) {
            // A header value that is not a String makes this cast throw, and loadData then fails
            // before the request is sent.
            builder.addHeader(key, header[key] as String)
            headerLog = headerLog + key + "=" + header[key] + "&"
        }
        // Drops the last character: headers {a=1, b=2} give "\nheader:a=1&b=2&", which becomes
        // "\nheader:a=1&b=2". With no headers, the colon of "\nheader:" is dropped instead.
        headerLog = headerLog.substring(0, headerLog.length - 1)

        builder.addHeader("User-Agent", HMApp.deviceInfo.toString())

        val fullURL = HMRequest.getFullURL(url, params)
        Logger.t("HMRequest").w("${Date()}\n$method\nurl:$fullURL$headerLog")

        val call = builder.url(url).build()
        call.connTimeOut(HMRequest.connTimeOut)
        call.readTimeOut(HMRequest.readTimeOut)
        call.writeTimeOut(HMRequest.writeTimeOut)

        //记录请求，先清掉已返回的
        if (activity is BaseActivity) {
            if (!activity.isFinishing && !activity.isDestroyed) {
                try {
                    val callList = activity.hmRequstCallList
                    // The list is walked from the end so that removeAt does not shift entries that
                    // have not yet been checked.
                    for (i in callList.size - 1 downTo 0) {
                        if (callList[i].hasResponsed()) {
                            callList.removeAt(i)
                        }
                    }
                    activity.hmRequstCallList.add(call)
                } catch (e: Exception) {
                    //记录失败不影响请求
                }
            }
        }

        call.execute(object : Callback<HMModel>(){

            override fun parseNetworkResponse(response: Response, id: Int): HMModel? {

                try {
                    // The body can be read only once, so it is kept in bodyStr for both the logs
                    // and parsing; a parse failure returns null.
                    var bodyStr : String? = response.body()?.string()
                    Logger.t("HMRequest").w("$bodyStr")
                    Logger.t("HMRequest").json("$bodyStr")
                    return Gson().fromJson<WalletModel>(bodyStr, WalletModel::class.java)
                }catch (e : Exception){
                    Logger.e("${e.message}")
                }

                return null
            }

            override fun onError(c: Call, e: Exception, id: Int) {

                // The call is marked as answered first, so the next loadData removes it from
                // hmRequstCallList.
                call.setHasResponse(true)

                //错误数据有返回内容时，按成功处理
                try {
                    // If the error message holds JSON that Gson can read as a WalletModel, it is
                    // handed to onResponse as if the request had succeeded; a null message gives a
                    // null model and falls through.
                    var model = Gson().fromJson<WalletModel>(e.message,
                        WalletModel::class.java)
                    if(model != null) {
                        onResponse(model, id)

                        Logger.t("HMRequest").e("onError : " + e.message)
                        return
                    }
                }catch (e1 : Exception){
                    Logger.e("${e1.message}")
                }

                Logger.t("HMRequest")
                    .e("${Date()}\n$method\n$fullURL$headerLog\n$e\n${e.message}")

                try {
                    var message = HMRequest.parse.parseError(url, e)
                    if(!activity.isFinishing && !activity.isDestroyed) {
                        if (needToastMSG) {
                            HMRequest.showMessage(activity, message)
                        }
                        if (activity is BaseActivity) {
                            activity.cancelLoading()
                        }
                    }
                }catch (e1 : Exception){
                    Logger.e("${e1.message}")
                }

                if(needCallBack){
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        // Because needCallBack is true, an unreadable error always ends with a
                        // warning and the screen closing, unless the activity is already finishing
                        // or destroyed.
                        showTipsWarning(null)
                        finish()
                    }
                }
            }

            override fun onResponse(response: HMModel, id: Int) {
                try {
                    call.setHasResponse(true)

                    // A failed check only logs here; with needCallBack true, execution still
                    // continues to the hm_valid test below.
                    if(!HMRequest.checkResult(needToastMSG, response, activity)){
                        Logger.t("HMRequest")
                            .e("error\nurl:" + fullURL + headerLog + "\n"
                                + GsonUtil.instance.toJson(response))

                        if(!needCallBack) {
                            return
                        }
                    } else if(cache){ //缓存数据
                        Cacher.set(fullURL, response)
                    }

                    if (activity.isFinishing || activity.isDestroyed) {
                        return
                    }

                    // Both paths that reach this method pass a WalletModel, so the cast holds for
                    // them.
                    val model = response as WalletModel
                    if(!model.hm_valid){
                        showTipsWarning(model.hint)
                        finish()
                        return
                    }
                    // The wallet is kept on the App instance, and refreshUI reads it from there; a
                    // null wallet leaves the views unchanged.
                    App.getInstance().myWallet = model.data?.wallet

                    refreshUI()
                }catch (e : Exception){
                    // Any exception in handling the reply is swallowed: the stack trace is printed
                    // only in debug mode, and it is logged only if it has a message.
                    if(HMApp.debugMode){
                        e.printStackTrace()
                    }

                    if(!TextUtils.isEmpty(e.message)){
                        Logger.e("${e.message}")
                    }
                }
            }
        }, 0)
    }

    override fun refreshUI() {

        // Before the first successful load, myWallet may be null, and the views keep their layout
        // text.
        if(App.getInstance().myWallet == null){
            return
        }

        var wallet = App.getInstance().myWallet!!

        val tvMushroom = findViewById<TextView>(R.id.tv_mushroom)
        // agaric and integral go through string templates, so they are shown as text whatever
        // their type; the other fields are passed straight to setText.
        tvMushroom.setText("${wallet.agaric}")

        val tvBalance = findViewById<TextView>(R.id.tv_balance)
        tvBalance.setText(wallet.balance)

        val tvDiamond = findViewById<TextView>(R.id.tv_diamond)
        tvDiamond.setText(wallet.diamond)

        val tvToday = findViewById<TextView>(R.id.tv_today)
        tvToday.setText(wallet.today)

        val tvMonth = findViewById<TextView>(R.id.tv_month)
        tvMonth.setText(wallet.month)

        val tvIntegral = findViewById<TextView>(R.id.tv_integral)
        tvIntegral.setText("${wallet.integral}")

        super.refreshUI()
    }

    override fun onClick(v: View?) {
        // Clicks from any other view do nothing.
        when(v?.id){
            R.id.btn_in -> {
                startActivity<CreditActivity>()
            }
            R.id.btn_out -> {
                startActivity<AccountListActivity>()
            }
            R.id.btn_exchange -> {
                startActivity<ShopActivity>()
            }
            R.id.tv_integral_detail -> {
                startActivity<IntegralListActivity>()
            }
        }
    }
}
