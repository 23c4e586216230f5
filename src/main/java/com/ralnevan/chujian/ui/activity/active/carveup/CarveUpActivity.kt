/*
 * Shows a details screen loaded from HttpUrl.user_carveUpDetails and lets its main button post to
 * HttpUrl.user_clickCarveUp. onResume calls loadData, whose callback stores the parsed
 * CarveUpDetailData in data and calls refreshUI. refreshUI fills the views and, depending on
 * data.text, either wires the button to doAction or runs a countdown that calls loadData again
 * when it runs out. doAction sends the user to another screen or calls doCarveUp, and doCarveUp
 * reloads the details after its reply or error, so the button follows the latest server answer.
 * Both requests are built by hand with the same OkHttp builder steps and register themselves in
 * the activity's hmRequstCallList.
 */
package com.ralnevan.chujian.ui.activity.active.carveup

import android.app.Activity
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.Gson
import com.hm.library.app.Cacher
import com.hm.library.app.HMApp
import com.hm.library.base.BaseActivity
import com.hm.library.expansion.then
import com.hm.library.http.HMModel
import com.hm.library.http.HMRequest
import com.hm.library.http.Method
import com.hm.library.http.okhttp.OkHttpUtils
import com.hm.library.http.okhttp.builder.OkHttpRequestBuilder
import com.hm.library.http.okhttp.callback.Callback
import com.hm.library.http.okhttp.request.RequestCall
import com.hm.library.util.GsonUtil
import com.orhanobut.logger.Logger
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.http.BaseModel
import com.ralnevan.chujian.http.CarveUpDetailData
import com.ralnevan.chujian.http.CarveUpDetailModel
import com.ralnevan.chujian.http.HttpUrl
import com.ralnevan.chujian.ui.activity.MainActivity
import com.ralnevan.chujian.ui.activity.mine.CreditActivity
import com.ralnevan.chujian.util.DateUtil
import okhttp3.Call
import okhttp3.Response
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.startActivity
import java.util.Date

class CarveUpActivity : BaseActivity() {

    /**
     * Auto-loading is switched off here; onResume calls loadData instead, so each return to this
     * screen fetches the details again.
     */
    override fun setUIParams() {
        setFitSystemWindows(false)
        setStatusBarDarkTheme(true)
        setLayoutResID(R.layout.activity_active_carveup)
        setAutoLoad(false)
    }

    override fun onResume() {
        super.onResume()
        loadData()
    }

    override fun initUI() {
        findViewById<ImageView>(R.id.iv_back).onClick {
            finish()
        }

        super.initUI()
    }

    /**
     * Becomes true after the first successful load; until then loadData shows the load progress,
     * while later reloads from the countdown or doCarveUp update the screen without it.
     */
    var hasLoadData = false
    override fun loadData() {
        if (!hasLoadData) {
            showLoadProgerss(false)
        }

        val params = App.getInstance().createParamsByTokenAndUid()
        val url = HttpUrl.user_carveUpDetails
        val header = App.getInstance().createHeader(params)
        val activity: Activity? = this
        val method = HMRequest.method
        val needToastMSG = HMRequest.baseNeedToastMSG
        // Both flags are fixed locals, so the callbacks always take the needCallBack handling and
        // the Cacher branch in onResponse never runs.
        val needCallBack = true
        val cache = false

        // GET builds a query request; every other method posts, with a JSON body only for
        // Method.POST_JSON.
        val builder: OkHttpRequestBuilder<*> = when (method) {
            Method.GET -> OkHttpUtils.get()
            else -> OkHttpUtils.post(method == Method.POST_JSON)
        }
        for (key in params.keys) {
            // Each value goes through toString, so a null value would be sent as the text null.
            builder.addParams(key, params[key].toString())
        }
        var headerLog = "\nheader:"
        for (key in header.keys) {
            builder.addHeader(key, header[key])
            headerLog += key + "=" + header[key] + "&"
        }
        // Drops the final character: with headers a=1 and b=2 the log "\nheader:a=1&b=2&" becomes
        // "\nheader:a=1&b=2"; with no headers it trims the colon instead.
        headerLog = headerLog.substring(0, headerLog.length - 1)
        builder.addHeader("User-Agent", HMApp.deviceInfo.toString())

        // fullUrl serves only the log lines here, since cache is false.
        val fullUrl = HMRequest.getFullURL(url, params)
        Logger.t("HMRequest").w("${Date()}\n$method\nurl:$fullUrl$headerLog")

        val call: RequestCall = builder.url(url).build()
        call.connTimeOut(HMRequest.connTimeOut)
        call.readTimeOut(HMRequest.readTimeOut)
        call.writeTimeOut(HMRequest.writeTimeOut)

        // track the call on the activity, dropping the ones that already responded
        if (activity is BaseActivity) {
            if (!activity.isFinishing && !activity.isDestroyed) {
                try {
                    val callList = activity.hmRequstCallList
                    // Walks the list backwards so removeAt does not shift indices still to be
                    // checked; an exception here is swallowed and the new call is then not added.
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
            // Reads the whole body once as text and parses it as CarveUpDetailModel; a parse
            // failure logs and yields null instead of throwing.
            override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
                try {
                    val body = response.body()
                    val string = body?.string()
                    Logger.t("HMRequest").w(string.toString())
                    Logger.t("HMRequest").json(string.toString())
                    return Gson().fromJson(string, CarveUpDetailModel::class.java)
                } catch (e: Exception) {
                    Logger.e(e.message.toString())
                    return null
                }
            }

            override fun onError(c: Call, e: Exception, id: Int) {
                call.setHasResponse(true)
                try {
                    // A failure may carry a JSON reply in its message; if it parses to a model, it
                    // is handled exactly like a normal reply and the error path stops here.
                    val model: HMModel? = Gson().fromJson(e.message, CarveUpDetailModel::class.java)
                    if (model != null) {
                        onResponse(model, id)
                        Logger.t("HMRequest").e("onError : " + e.message)
                        return
                    }
                } catch (e1: Exception) {
                    Logger.e(e1.message.toString())
                }
                Logger.t("HMRequest").e("${Date()}\n$method\n$fullUrl$headerLog\n$e\n${e.message}")
                try {
                    // parseError turns the exception into a message, shown only while the activity
                    // is alive and toasts are enabled.
                    val message = HMRequest.parse.parseError(url, e)
                    if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                        if (needToastMSG) {
                            HMRequest.showMessage(activity, message)
                        }
                        if (activity is BaseActivity) {
                            activity.cancelLoading()
                        }
                    }
                } catch (e1: Exception) {
                    Logger.e(e1.message.toString())
                }
                if (needCallBack) {
                    // && binds tighter than ||, so this runs when there is no activity or it is
                    // neither finishing nor destroyed; a failed detail load closes the screen.
                    if (activity == null || !activity.isFinishing && !activity.isDestroyed) {
                        showTipsWarning(null)
                        finish()
                    }
                }
            }

            override fun onResponse(response: HMModel, id: Int) {
                try {
                    call.setHasResponse(true)
                    // A false checkResult only adds an error log here; both branches then apply
                    // the same hm_valid and data test.
                    if (!HMRequest.checkResult(needToastMSG, response, activity)) {
                        Logger.t("HMRequest").e("error\nurl:$fullUrl$headerLog\n" + GsonUtil.instance.toJson(response))
                        if (needCallBack) {
                            if (activity != null && (activity.isFinishing || activity.isDestroyed)) {
                                return
                            }
                            // A reply of another HMModel type would throw ClassCastException,
                            // which the outer catch only logs.
                            val model = response as CarveUpDetailModel
                            // Success needs both hm_valid and a non-null data; otherwise the hint
                            // is shown and the screen closes, so refreshUI is not reached from
                            // here with data unset.
                            if (model.hm_valid && model.data != null) {
                                data = model.data!!
                                hasLoadData = true
                                cancelLoadProgerss()
                                refreshUI()
                            } else {
                                showTipsWarning(model.hint)
                                finish()
                            }
                        }
                        return
                    }
                    if (cache) {
                        Cacher.set(fullUrl, response)
                    }
                    if (activity != null && (activity.isFinishing || activity.isDestroyed)) {
                        return
                    }
                    val model = response as CarveUpDetailModel
                    if (model.hm_valid && model.data != null) {
                        data = model.data!!
                        hasLoadData = true
                        cancelLoadProgerss()
                        refreshUI()
                    } else {
                        showTipsWarning(model.hint)
                        finish()
                    }
                } catch (e: Exception) {
                    // Exceptions inside the handler, including the cast, are printed only in debug
                    // mode and logged when they carry a message; the user is not told.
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
     * Set only by a successful loadData reply; refreshUI reads it, and doAction is reachable only
     * through the click wired in refreshUI.
     */
    lateinit var data: CarveUpDetailData
    override fun refreshUI() {
        findViewById<TextView>(R.id.tv_count).text = data.num.toString()

        // Each description line is hidden when its text is null or empty and shown with that text
        // otherwise.
        if (TextUtils.isEmpty(data.black)) {
            findViewById<TextView>(R.id.tv_desc_black).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.tv_desc_black).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_desc_black).text = data.black.toString()
        }

        if (TextUtils.isEmpty(data.white)) {
            findViewById<TextView>(R.id.tv_desc_white).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.tv_desc_white).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_desc_white).text = data.white.toString()
        }

        // The previous timer is stopped first so that a reload started by the countdown does not
        // leave two timers decrementing countDown.
        stopTimer()
        // A numeric text becomes a remaining count: text "3" gives countDown 3, the ticks show
        // secondToStr of 3, 2, 1 and 0, and the next tick finds -1, stops the timer and reloads.
        // Null or non-numeric text makes countDown null and is shown as the button label.
        countDown = data.text?.toIntOrNull()
        if (countDown == null) {
            findViewById<Button>(R.id.btn_go).text = data.text
            findViewById<Button>(R.id.btn_go).onClick {
                doAction()
            }
        } else {
            // Clicks are removed during the countdown, so doAction cannot run until a reload
            // brings non-numeric text.
            findViewById<Button>(R.id.btn_go).setOnClickListener(null)
            startTimer({
                if (countDown != null && countDown!! >= 0) {
                    findViewById<Button>(R.id.btn_go).text = DateUtil.secondToStr(countDown!!)
                    countDown = countDown!! - 1
                } else {
                    stopTimer()
                    loadData()
                }
            }, 0L, 1000L)
        }

        // The two fixed label texts get the grey background; then yields null when the condition
        // is false, so the elvis fallback picks the colorful one.
        findViewById<Button>(R.id.btn_go).setBackgroundResource(
                (data.text == "即将开始" || data.text == "瓜分结束").then(R.mipmap.bg_btn_carveup_grey)
                        ?: R.mipmap.bg_btn_carveup_colorful)
        super.refreshUI()
    }

    /**
     * Starts at -1 but every refreshUI overwrites it before the timer reads it; null means no
     * countdown.
     */
    var countDown: Int? = -1
    private fun doAction() {
        // These two fixed label texts make the button do nothing even though its click is wired.
        if (data.text == "即将开始" || data.text == "瓜分结束") {
            return
        }

        // is_satisfy 2 leaves this screen: sex 1 opens CreditActivity, any other value calls
        // setCurrent(1) on the MainActivity instance when one exists. is_satisfy 1 calls doCarveUp
        // only when type is 1; other values do nothing.
        if (data.is_satisfy == 2) {
            // 不满足
            if (data.sex == 1) {
                startActivity<CreditActivity>()
            } else {
                MainActivity.getInstance()?.setCurrent(1)
            }
            finish()
        } else if (data.is_satisfy == 1) {
            if (data.type == 1) {
                // 可以点击
                doCarveUp()
            }
        }
    }

    private fun doCarveUp() {
        // The reply, error and catch-free paths below take this indicator down with cancelLoading
        // before reloading.
        showLoading("", false, false)

        val params = App.getInstance().createParamsByTokenAndUid()
        // Without user info, sex is sent as the text null because toString is applied to the
        // nullable value.
        params["sex"] = App.getInstance().getUserInfo()?.sex.toString()
        params["category"] = data.category

        // The request is built the same way as in loadData; only the extra params, the endpoint
        // and the parsed model type differ.
        val url = HttpUrl.user_clickCarveUp
        val header = App.getInstance().createHeader(params)
        val activity: Activity? = this
        val method = HMRequest.method
        val needToastMSG = HMRequest.baseNeedToastMSG
        val needCallBack = true
        val cache = false

        val builder: OkHttpRequestBuilder<*> = when (method) {
            Method.GET -> OkHttpUtils.get()
            else -> OkHttpUtils.post(method == Method.POST_JSON)
        }
        for (key in params.keys) {
            builder.addParams(key, params[key].toString())
        }
        var headerLog = "\nheader:"
        for (key in header.keys) {
            builder.addHeader(key, header[key])
            // Keys and values are appended with a trailing & that the substring below removes.
            headerLog += key + "=" + header[key] + "&"
        }
        headerLog = headerLog.substring(0, headerLog.length - 1)
        builder.addHeader("User-Agent", HMApp.deviceInfo.toString())

        val fullUrl = HMRequest.getFullURL(url, params)
        Logger.t("HMRequest").w("${Date()}\n$method\nurl:$fullUrl$headerLog")

        val call: RequestCall = builder.url(url).build()
        call.connTimeOut(HMRequest.connTimeOut)
        call.readTimeOut(HMRequest.readTimeOut)
        call.writeTimeOut(HMRequest.writeTimeOut)

        // track the call on the activity, dropping the ones that already responded
        if (activity is BaseActivity) {
            if (!activity.isFinishing && !activity.isDestroyed) {
                try {
                    val callList = activity.hmRequstCallList
                    // Same backward pruning as in loadData, so removals do not skip entries.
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
            override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
                try {
                    val body = response.body()
                    val string = body?.string()
                    Logger.t("HMRequest").w(string.toString())
                    Logger.t("HMRequest").json(string.toString())
                    // The reply is parsed only as BaseModel; only hm_valid and hint are read from
                    // it below.
                    return Gson().fromJson(string, BaseModel::class.java)
                } catch (e: Exception) {
                    Logger.e(e.message.toString())
                    return null
                }
            }

            override fun onError(c: Call, e: Exception, id: Int) {
                call.setHasResponse(true)
                try {
                    // As in loadData, an exception message that parses as JSON is routed to
                    // onResponse and ends the error path.
                    val model: HMModel? = Gson().fromJson(e.message, BaseModel::class.java)
                    if (model != null) {
                        onResponse(model, id)
                        Logger.t("HMRequest").e("onError : " + e.message)
                        return
                    }
                } catch (e1: Exception) {
                    Logger.e(e1.message.toString())
                }
                Logger.t("HMRequest").e("${Date()}\n$method\n$fullUrl$headerLog\n$e\n${e.message}")
                try {
                    val message = HMRequest.parse.parseError(url, e)
                    if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                        if (needToastMSG) {
                            HMRequest.showMessage(activity, message)
                        }
                        if (activity is BaseActivity) {
                            activity.cancelLoading()
                        }
                    }
                } catch (e1: Exception) {
                    Logger.e(e1.message.toString())
                }
                if (needCallBack) {
                    // Unlike loadData, an error here keeps the screen open, clears the loading
                    // indicator and reloads the details instead.
                    if (activity == null || !activity.isFinishing && !activity.isDestroyed) {
                        cancelLoading()
                        showTipsWarning(null)
                        loadData()
                    }
                }
            }

            override fun onResponse(response: HMModel, id: Int) {
                try {
                    call.setHasResponse(true)
                    // A false checkResult again only adds the error log; the handling after it
                    // matches the success branch.
                    if (!HMRequest.checkResult(needToastMSG, response, activity)) {
                        Logger.t("HMRequest").e("error\nurl:$fullUrl$headerLog\n" + GsonUtil.instance.toJson(response))
                        if (needCallBack) {
                            if (activity != null && (activity.isFinishing || activity.isDestroyed)) {
                                return
                            }
                            val model = response as BaseModel
                            cancelLoading()

                            // Whatever hm_valid says, the hint is shown as a warning or a success,
                            // and the reload that follows reruns refreshUI with the new button
                            // state.
                            if (!model.hm_valid) {
                                showTipsWarning(model.hint)
                            } else {
                                showTipsSuccess(model.hint)
                            }

                            loadData()
                        }
                        return
                    }
                    if (cache) {
                        Cacher.set(fullUrl, response)
                    }
                    if (activity != null && (activity.isFinishing || activity.isDestroyed)) {
                        return
                    }
                    val model = response as BaseModel
                    cancelLoading()

                    if (!model.hm_valid) {
                        showTipsWarning(model.hint)
                    } else {
                        showTipsSuccess(model.hint)
                    }

                    // The reload runs without the load progress, since hasLoadData is already true
                    // by the time the button could be clicked.
                    loadData()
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
