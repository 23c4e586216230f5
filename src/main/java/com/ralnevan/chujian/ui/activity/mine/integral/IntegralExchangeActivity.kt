/*
 * Exchanges points for one goods item: the caller puts the item in the shared `goods` field, then
 * the screen collects a receiver name, phone and address and posts them to the exchange endpoint.
 * The flow runs from checkParams, which rejects a missing item, to initUI, which fills the labels
 * and binds the submit button. A click then goes through checkSubmit, which validates the fields,
 * and on to doSubmit. doSubmit builds the OkHttp request by hand, registers the call with the
 * activity and sends the parsed BaseModel to a local callback. That callback closes the loading
 * dialog and leaves the screen on a valid result, and finish clears `goods` again.
 */
package com.ralnevan.chujian.ui.activity.mine.integral

import android.app.Activity
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.gson.Gson
import com.hm.library.app.Cacher
import com.hm.library.app.HMApp
import com.hm.library.base.BaseActivity
import com.hm.library.expansion.length
import com.hm.library.expansion.showSoftInput
import com.hm.library.http.HMModel
import com.hm.library.http.HMRequest
import com.hm.library.http.Method
import com.hm.library.http.okhttp.OkHttpUtils
import com.hm.library.http.okhttp.callback.Callback
import com.hm.library.http.okhttp.request.RequestCall
import com.hm.library.util.GsonUtil
import com.orhanobut.logger.Logger
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.http.BaseModel
import com.ralnevan.chujian.http.HttpUrl
import com.ralnevan.chujian.http.IntegralConfig
import okhttp3.Call
import okhttp3.Response
import okhttp3.ResponseBody
import java.util.Date

class IntegralExchangeActivity : BaseActivity(){

    companion object {
        /**
         * Static and shared by every instance, so it must be set before this activity starts;
         * finish resets it to null.
         */
        var goods: IntegralConfig? = null
    }

    override fun setUIParams() {
        setHideActionBar(false)
        setStatusBarBgColor(Color.WHITE)
        setLayoutResID(R.layout.activity_integral_exchange)
    }

    /**
     * Returns false and closes the screen when no item was supplied; the parent's checks run only
     * when `goods` is present.
     */
    override fun checkParams(): Boolean {
        if(goods==null){
            showTipsWarning("参数错误")
            finish()
            return false
        }else{
            return super.checkParams()
        }
    }

    override fun initUI() {
        setTitle("商品兑换",true)

        findViewById<TextView>(R.id.tv_goods).text = goods?.content

        // For a price of 500 this shows "500积分".
        findViewById<TextView>(R.id.tv_integral).text = ("${goods?.price}积分")

        // Only this view is bound, so onClick treats any click it receives as a submit.
        bindClicker(R.id.layout_go)

        super.initUI()
    }


    override fun onClick(v: View?) {
        checkSubmit()
    }


    /**
     * Checks the trimmed fields in order and stops at the first one outside its bounds for length:
     * name 1 to 10, phone 6 to 20, address 6 to 100. It shows a warning and opens the keyboard on
     * that field.
     */
    private fun checkSubmit(){
        val name = findViewById<EditText>(R.id.ed_name).text.toString().trim()
        if(!name.length(1,10)){
            showTipsWarning("收货人不正确")
            findViewById<EditText>(R.id.ed_name).showSoftInput(true)
            return
        }

        val phone = findViewById<EditText>(R.id.ed_phone).text.toString().trim()
        if(!phone.length(6,20)){
            showTipsWarning("联系电话不正确")
            findViewById<EditText>(R.id.ed_phone).showSoftInput(true)
            return
        }

        val address = findViewById<EditText>(R.id.ed_address).text.toString().trim()
        if(!address.length(6,100)){
            showTipsWarning("收货地址不正确")
            findViewById<EditText>(R.id.ed_address).showSoftInput(true)
            return
        }


        doSubmit(name,phone,address)
    }


    private fun doSubmit(name:String,phone:String,address:String){
        // `goods` is shared and any instance's finish sets it to null, so it is checked again
        // before the `!!` below.
        if(goods==null){
            showTipsWarning("参数错误")
            finish()
            return
        }
        // The dialog stays open until the callback or onError cancels it.
        showLoading("请稍候",false,false)
        // Starts from the token and uid parameters, then adds the item id and the three form
        // fields.
        val params = App.instance.createParamsByTokenAndUid().apply {
            this["integral_id"] = goods!!.integral_id
            this["name"] = name
            this["phone"] = phone
            this["address"] = address
        }

        val url = HttpUrl.user_goodsExchange
        val header = App.instance.createHeader(params)
        val activity: Activity? = this
        val method = HMRequest.method
        val needToastMSG = HMRequest.baseNeedToastMSG
        // Fixed options: the callback is always wanted, and because caching is off the Cacher
        // branch in onResponse never runs.
        val needCallBack = true
        val cache = false

        // handles the server answer: close loading, and on a valid result show the hint and leave
        val callBack: (BaseModel) -> Unit = { model ->
            cancelLoading()
            if (model.hm_valid) {
                showTipsSuccess(model.hint)
                finish()
            }
        }

        // Any method other than GET posts, with a JSON body only for POST_JSON.
        val builder = when (method) {
            Method.GET -> OkHttpUtils.get()
            else -> OkHttpUtils.post(method == Method.POST_JSON)
        }
        for (key in params.keys) {
            // Each value is turned into a string, so a null value is sent as "null".
            builder.addParams(key, params[key].toString())
        }
        var headerLog = "\nheader:"
        for (key in header.keys) {
            builder.addHeader(key, header[key])
            // For headers a=1 and b=2 this builds "\nheader:a=1&b=2&", and the trim below leaves
            // "…b=2".
            headerLog = headerLog + key + "=" + header[key] + "&"
        }
        // drop the trailing separator
        headerLog = headerLog.substring(0, headerLog.length - 1)
        // This header is added after the log text was built, so it does not appear in the log.
        builder.addHeader("User-Agent", HMApp.deviceInfo.toString())
        // Used only for logging and as the cache key; the request itself uses `url` plus the
        // builder's params.
        val fullURL = HMRequest.getFullURL(url, params)
        Logger.t("HMRequest").w("${Date()}\n$method\nurl:$fullURL$headerLog")

        val call: RequestCall = builder.url(url).build()
        call.connTimeOut(HMRequest.connTimeOut)
        call.readTimeOut(HMRequest.readTimeOut)
        call.writeTimeOut(HMRequest.writeTimeOut)

        // keep track of the pending call, dropping the ones already answered
        if (activity is BaseActivity && !activity.isFinishing && !activity.isDestroyed) {
            // Walks backwards so that removeAt does not shift entries not yet visited. Any
            // exception is swallowed, so a failure here does not stop the request.
            try {
                val callList = activity.hmRequstCallList
                for (index in callList.size - 1 downTo 0) {
                    if (callList[index].hasResponsed()) {
                        callList.removeAt(index)
                    }
                }
                activity.hmRequstCallList.add(call)
            } catch (e: Exception) {
            }
        }

        call.execute(object : Callback<HMModel>() {
            // Reads the body once and parses it into a BaseModel; it returns null if reading or
            // parsing fails.
            override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
                try {
                    val body: ResponseBody? = response.body()
                    val json = body?.string()
                    Logger.t("HMRequest").w(json.toString())
                    Logger.t("HMRequest").json(json.toString())
                    return Gson().fromJson(json, BaseModel::class.java)
                } catch (e: Exception) {
                    Logger.e(e.message.toString())
                    return null
                }
            }

            // The error message is first tried as a JSON model, and if it parses, it is handled by
            // onResponse like a normal reply. Otherwise the error is logged and parsed, shown only
            // while the activity is alive, and the loading dialog is closed.
            override fun onError(c: Call, e: Exception, id: Int) {
                call.setHasResponse(true)
                try {
                    val model: HMModel? = Gson().fromJson(e.message, BaseModel::class.java)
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
                    val error = HMRequest.parse.parseError(url, e)
                    if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                        if (needToastMSG) {
                            HMRequest.showMessage.invoke(activity, error)
                        }
                        if (activity is BaseActivity) {
                            activity.cancelLoading()
                        }
                    }
                } catch (e1: Exception) {
                    Logger.e(e1.message.toString())
                }
                if (needCallBack) {
                    // `&&` binds tighter than `||`, so this reads: no activity, or one that is
                    // neither finishing nor destroyed.
                    if (activity == null || !activity.isFinishing && !activity.isDestroyed) {
                        cancelLoading()
                    }
                }
            }

            override fun onResponse(response: HMModel, id: Int) {
                try {
                    call.setHasResponse(true)
                    // When the check fails, the model is still passed to the callback; that closes
                    // the loading dialog, and the screen leaves only if hm_valid is set.
                    if (!HMRequest.checkResult(needToastMSG, response, activity)) {
                        Logger.t("HMRequest").e("error\nurl:$fullURL$headerLog\n" + GsonUtil.instance.toJson(response))
                        if (needCallBack) {
                            if (activity == null || !activity.isFinishing && !activity.isDestroyed) {
                                // The cast relies on both parse paths producing a BaseModel; a
                                // failed cast falls into the catch below and is only logged.
                                callBack(response as BaseModel)
                            }
                        }
                        return
                    }
                    if (cache) {
                        Cacher.set(fullURL, response)
                    }
                    if (activity == null || !activity.isFinishing && !activity.isDestroyed) {
                        callBack(response as BaseModel)
                    }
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


    override fun finish() {
        super.finish()
        // Clearing after finishing means a later launch that forgets to set `goods` fails
        // checkParams.
        goods = null
    }
}
