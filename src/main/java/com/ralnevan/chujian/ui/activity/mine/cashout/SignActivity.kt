/*
 * Validates a name, ID number and phone entered on an electronic-signing screen, then posts them
 * with the user's token and uid to the net-sign endpoint. checkSubmit gates doSubmit, which builds
 * params and headers, logs the request, records the call on the activity and executes it. The
 * callback parses every body as NetSignModel and sends parsed results to onSignResult. That method
 * opens the returned url in a viewer when isSign is 1, then finishes the screen.
 */
package com.ralnevan.chujian.ui.activity.mine.cashout

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.text.TextUtils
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
import com.hm.library.http.okhttp.builder.OkHttpRequestBuilder
import com.hm.library.http.okhttp.callback.Callback
import com.hm.library.http.okhttp.request.RequestCall
import com.hm.library.ui.resource.round.RoundCornerBorderButton
import com.hm.library.util.GsonUtil
import com.orhanobut.logger.Logger
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.http.HttpUrl
import com.ralnevan.chujian.http.NetSignModel
import kotlinx.android.synthetic.main.activity_my_sign.*
import org.jetbrains.anko.sdk27.coroutines.onClick
import okhttp3.Call
import okhttp3.Response
import java.util.Date

class SignActivity : BaseActivity() {

    override fun setUIParams() {
        setHideActionBar(false)
        setStatusBarBgColor(Color.WHITE)
        layoutResID = R.layout.activity_my_sign
    }

    override fun initUI() {
        setTitle("电子签约")
        // Tapping submit only runs validation; nothing is sent until all three fields pass.
        findViewById<RoundCornerBorderButton>(R.id.btn_submit).onClick { checkSubmit() }
        super.initUI()
    }

    private fun checkSubmit() {
        val name = ed_name.text.toString()
        // The name must pass the library's length(2, 10) check. On failure the field is focused
        // with the keyboard shown and no request is made.
        if (!name.length(2, 10)) {
            showTipsWarning("请输入正确的姓名")
            ed_name.showSoftInput(true)
            return
        }
        val id = ed_idcard.text.toString()
        // Only the character count is checked: any 15- or 18-character string passes, and its
        // content is not inspected.
        if (id.length != 15 && id.length != 18) {
            showTipsWarning("请输入正确的身份证号")
            ed_idcard.showSoftInput(true)
            return
        }
        val phone = ed_phone.text.toString()
        // The phone needs exactly 11 characters and a leading "1". For example, "13800000000"
        // passes and "23800000000" fails. Digits are not checked.
        if (phone.length != 11 || !phone.startsWith("1")) {
            showTipsWarning("请输入正确的手机号")
            ed_phone.showSoftInput(true)
            return
        }
        doSubmit(name, id, phone)
    }


    private fun doSubmit(name: String, id: String, phone: String) {
        // The base map holds the token and uid, and the three form values are added under the key
        // names the endpoint reads.
        val params = App.instance.createParamsByTokenAndUid()
        params["name"] = name
        params["idCard"] = id
        params["phone"] = phone

        val url = HttpUrl.mine_netSign
        // The header is built only after all three fields are in params, so it receives the full
        // map.
        val header = App.instance.createHeader(params)
        val activity: Activity? = this
        val method = HMRequest.method
        val needCallBack = HMRequest.baseNeedCallBack
        val needToastMSG = HMRequest.baseNeedToastMSG
        // Because this is false, the Cacher.set branch in onResponse never runs.
        val cache = false

        // GET uses a query request. Any other method posts, with a JSON body only when the method
        // is POST_JSON.
        val builder: OkHttpRequestBuilder<*> = when (method) {
            Method.GET -> OkHttpUtils.get()
            else -> OkHttpUtils.post(method == Method.POST_JSON)
        }
        for (key in params.keys) {
            // Each value is sent through toString(), so a null value goes out as the text "null".
            builder.addParams(key, params[key].toString())
        }
        var headerLog = "\nheader:"
        for (key in header.keys) {
            builder.addHeader(key, header[key])
            headerLog = headerLog + key + "=" + header[key] + "&"
        }
        // drop the trailing separator
        headerLog = headerLog.substring(0, headerLog.length - 1)
        builder.addHeader("User-Agent", HMApp.deviceInfo.toString())

        // fullURL is used only in log lines and as the cache key.
        val fullURL = HMRequest.getFullURL(url, params)
        Logger.t("HMRequest").w("${Date()}\n$method\nurl:$fullURL$headerLog")

        //发起请求
        val call: RequestCall = builder.url(url).build()
        call.connTimeOut(HMRequest.connTimeOut)
        call.readTimeOut(HMRequest.readTimeOut)
        call.writeTimeOut(HMRequest.writeTimeOut)

        // track the call on the activity, pruning calls that already got a response
        if (activity is BaseActivity && !activity.isFinishing && !activity.isDestroyed) {
            try {
                val callList = activity.hmRequstCallList
                // The list is walked backwards so that removeAt does not shift entries that have
                // not been visited yet.
                for (i in callList.size - 1 downTo 0) {
                    if (callList[i].hasResponsed()) {
                        callList.removeAt(i)
                    }
                }
                activity.hmRequstCallList.add(call)
            } catch (e: Exception) {
            }
        }

        call.execute(object : Callback<HMModel>() {
            override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
                return try {
                    // The body can be read only once, so the same string is logged and parsed. A
                    // parse exception yields a null model.
                    val backString = response.body()?.string()
                    Logger.t("HMRequest").w(backString.toString())
                    Logger.t("HMRequest").json(backString.toString())
                    Gson().fromJson(backString, NetSignModel::class.java)
                } catch (e: Exception) {
                    Logger.e(e.message.toString())
                    null
                }
            }

            override fun onError(c: Call, e: Exception, id: Int) {
                // Flagging the call as answered lets the next pruning pass drop it from the
                // activity's list.
                call.setHasResponse(true)
                try {
                    // The error text is tried as JSON. If it parses to a model, it goes through
                    // onResponse and the generic error handling below is skipped.
                    val model: HMModel? = Gson().fromJson(e.message, NetSignModel::class.java)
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
                    // The error text is shown only when toasts are enabled and the activity is
                    // still alive. The loading indicator is dismissed in the same case.
                    val errorMSG = HMRequest.parse.parseError(url, e)
                    if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                        if (needToastMSG) {
                            HMRequest.showMessage.invoke(activity, errorMSG)
                        }
                        if (activity is BaseActivity) {
                            activity.cancelLoading()
                        }
                    }
                } catch (e1: Exception) {
                    Logger.e(e1.message.toString())
                }
                if (needCallBack) {
                    // no failure handler for this request
                    if (activity == null || activity.isFinishing || !activity.isDestroyed) {
                    }
                }
            }

            override fun onResponse(response: HMModel, id: Int) {
                try {
                    call.setHasResponse(true)
                    // When checkResult rejects the response, the result is still passed to
                    // onSignResult if needCallBack is set, and onSignResult then returns early on
                    // an invalid model.
                    if (!HMRequest.checkResult(needToastMSG, response, activity)) {
                        Logger.t("HMRequest").e("error\nurl:$fullURL$headerLog\n" + GsonUtil.instance.toJson(response))
                        if (needCallBack) {
                            if (activity == null || (!activity.isFinishing && !activity.isDestroyed)) {
                                // The cast holds because parseNetworkResponse and onError only
                                // build NetSignModel instances.
                                onSignResult(response as NetSignModel)
                            }
                        }
                        return
                    }
                    if (cache) {
                        Cacher.set(fullURL, response)
                    }
                    if (activity == null || (!activity.isFinishing && !activity.isDestroyed)) {
                        onSignResult(response as NetSignModel)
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

    private fun onSignResult(model: NetSignModel) {
        // An invalid or empty result returns early, leaving the screen open so the user can retry.
        if (!model.hm_valid || model.data == null) {
            return
        }
        // For example, isSign = 1 with a non-empty url opens that url through ACTION_VIEW, while
        // isSign = 0 goes straight to finish.
        if (model.data!!.isSign == 1 && !TextUtils.isEmpty(model.data!!.url)) {
            showTips("正在跳转...")
            startActivity(
                Intent().apply {
                    action = Intent.ACTION_VIEW
                    data = Uri.parse(model.data!!.url)
                })
        }
        // finish(500) runs whether or not a page was opened.
        finish(500)
    }
}
