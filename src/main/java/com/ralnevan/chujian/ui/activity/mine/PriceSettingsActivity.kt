/*
 * Lets the user step their video and voice call prices up or down and saves both to the server.
 * checkParams copies the current prices from App.instance.myInfo into two working fields, and
 * initUI shows them and binds the four step buttons plus a title-bar save label. onClick sends
 * each tap to changeVideoPrice or changeVoicePrice, which apply the price rules and refresh the
 * matching TextView. doSave builds an OkHttp request by hand from HMRequest's global settings,
 * registers it in this activity's hmRequstCallList, and handles the reply with a callback that
 * shows the server's hint and calls finish(500L) when the result is valid.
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
import com.ralnevan.chujian.http.BaseModel
import com.ralnevan.chujian.http.HttpUrl
import com.ralnevan.chujian.http.UserInfo
import okhttp3.Call
import okhttp3.Response
import java.util.Date

class PriceSettingsActivity : BaseActivity() {

    /**
     * Read only in checkParams; the prices are copied out of it and never written back to it here.
     */
    var userInfo: UserInfo? = null
    /**
     * Working prices shown on screen and sent by doSave; only the step buttons change them after
     * checkParams seeds them.
     */
    var video_price = 0
    var voice_price = 0
    val step_price = 10

    override fun setUIParams() {
        setHideActionBar(false)
        setStatusBarBgColor(Color.WHITE)
        setLayoutResID(R.layout.activity_setting_price)
    }

    /**
     * When no user info is available, this shows a warning, finishes the screen and returns false
     * instead of continuing with super.checkParams.
     */
    override fun checkParams(): Boolean {
        userInfo = App.instance.myInfo
        if (userInfo == null) {

            showTipsWarning("参数错误")
            finish()
            return false
        }

        video_price = userInfo!!.videoPrice
        voice_price = userInfo!!.audioPrice

        return super.checkParams()
    }

    override fun initUI() {
        setTitle("蘑菇设置")
        findViewById<TextView>(R.id.tv_video_price).text = video_price.toString()
        findViewById<TextView>(R.id.tv_voice_price).text = voice_price.toString()

        bindClicker(R.id.layout_minus_video, R.id.layout_plus_video)

        bindClicker(R.id.layout_minus_voice, R.id.layout_plus_voice)

        setTitleRightLabel("  保存  ", Color.parseColor("#74befd")) {
            doSave()
        }


        super.initUI()
    }

    /**
     * Steps by step_price, clamps to the 200 minimum with a tip, then rounds an odd result up to
     * even; clamping comes first, so the floor value is already even. Example: a stored 205 plus
     * one tap gives 215, which becomes 216; 206 minus one tap gives 196, which is raised to 200.
     */
    fun changeVideoPrice(isPlus: Boolean) {
        if (isPlus)
            video_price += step_price
        else
            video_price -= step_price

        if (video_price < 200){
            video_price = 200
            showTips("视频通话价格最低\n200蘑菇/分钟")
        }

        if (video_price % 2 != 0)
            video_price += 1

        findViewById<TextView>(R.id.tv_video_price).text = video_price.toString()

    }

    /**
     * Follows the same step, floor and even rules as changeVideoPrice, applied to the voice price.
     */
    fun changeVoicePrice(isPlus: Boolean) {
        if (isPlus)
            voice_price += step_price
        else
            voice_price -= step_price

        if (voice_price < 200){
            voice_price = 200
            showTips("语音通话价格最低\n200蘑菇/分钟")
        }

        if (voice_price % 2 != 0)
            voice_price += 1

        findViewById<TextView>(R.id.tv_voice_price).text = voice_price.toString()
    }

    private fun doSave() {

        // Token and uid come from App; the two prices are added to them, and every value is sent
        // through toString.
        val params = App.instance.createParamsByTokenAndUid()

        params["videoPrice"] = video_price
        params["audioPrice"] = voice_price

        val url = HttpUrl.user_setUserInfo
        val header = App.instance.createHeader(params)
        val activity: Activity? = this
        // The HTTP method is HMRequest's global setting: GET uses OkHttpUtils.get, and any other
        // method uses post, passing whether it is POST_JSON.
        val method = HMRequest.method
        val needToastMSG = HMRequest.baseNeedToastMSG
        // Fixed locals that stand in for the options a generic request helper would take.
        val needCallBack = true
        val cache = false

        val builder = when (method) {
            Method.GET -> OkHttpUtils.get()
            else -> OkHttpUtils.post(method == Method.POST_JSON)
        }

        for (key in params.keys) {
            builder.addParams(key, params[key].toString())
        }

        // For headers a=1 and b=2 this builds "\nheader:a=1&b=2&" before the last character is
        // cut.
        var headerLog = "\nheader:"
        for (key in header.keys) {
            builder.addHeader(key, header[key])
            headerLog = headerLog + key + "=" + header[key] + "&"
        }
        // drop the trailing separator
        headerLog = headerLog.substring(0, headerLog.length - 1)

        builder.addHeader("User-Agent", HMApp.deviceInfo.toString())

        // This full URL is used only in the log lines and as the cache key.
        val fullURL = HMRequest.getFullURL(url, params)
        Logger.t("HMRequest").w("${Date()}\n$method\nurl:$fullURL$headerLog")

        val call = builder.url(url).build()
        call.connTimeOut(HMRequest.connTimeOut)
        call.readTimeOut(HMRequest.readTimeOut)
        call.writeTimeOut(HMRequest.writeTimeOut)

        // keep track of the running call, dropping the ones that already got a response
        if (activity is BaseActivity && !activity.isFinishing && !activity.isDestroyed) {
            try {
                val callList = activity.hmRequstCallList
                // The loop walks backwards so that removeAt does not shift the indexes still to be
                // visited.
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

            @Throws(Exception::class)
            override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
                try {
                    // The body can be read only once, so the same string feeds both log calls and
                    // the Gson parse.
                    val res = response.body()?.string()
                    Logger.t("HMRequest").w(res.toString())
                    Logger.t("HMRequest").json(res.toString())
                    return Gson().fromJson(res, BaseModel::class.java)
                } catch (e: java.lang.Exception) {

                    Logger.e(e.message.toString())
                }
                // Null is returned when reading or parsing the body throws.
                return null
            }

            override fun onError(c: Call, e: Exception, id: Int) {
                // Marking the call as answered lets the next request drop it from
                // hmRequstCallList.
                call.setHasResponse(true)
                try {
                    // the error message may carry a regular response body
                    val model: HMModel? = Gson().fromJson(e.message, BaseModel::class.java)
                    // A message that parses as a BaseModel is handed to onResponse as if it were a
                    // normal reply, and the generic error path is skipped.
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
                    // Otherwise the error text from HMRequest.parse is shown as a toast when
                    // needToastMSG is set, and loading is cancelled, but only while the activity
                    // is still alive.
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
                if (needCallBack) {
                    if (activity == null || !activity.isFinishing && !activity.isDestroyed) {
                        showTipsWarning(null)
                    }
                }
            }

            // Whether or not HMRequest.checkResult accepts the reply, both paths end the same way:
            // return if the activity is finishing, show the hint as success and call finish(500L)
            // when hm_valid, or show it as a warning.
            override fun onResponse(response: HMModel, id: Int) {
                try {
                    call.setHasResponse(true)
                    if (!HMRequest.checkResult(needToastMSG, response, activity)) {
                        Logger.t("HMRequest").e("error\nurl:$fullURL$headerLog\n" + GsonUtil.instance.toJson(response))
                        if (needCallBack) {
                            if (activity != null && (activity.isFinishing || activity.isDestroyed)) {
                                return
                            }
                            // The cast relies on parseNetworkResponse producing a BaseModel; any
                            // exception thrown here goes to the catch below.
                            val model = response as BaseModel
                            if (model.hm_valid) {
                                showTipsSuccess(model.hint)
                                finish(500L)
                                return
                            }
                            showTipsWarning(model.hint)
                        }
                        return
                    }
                    if (cache) {
                        Cacher.set(fullURL, response)
                    }
                    if (activity != null && (activity.isFinishing || activity.isDestroyed)) {
                        return
                    }
                    val model = response as BaseModel
                    if (model.hm_valid) {
                        showTipsSuccess(model.hint)
                        finish(500L)
                        return
                    }
                    showTipsWarning(model.hint)
                } catch (e: Exception) {
                    // Exceptions are only logged, with the stack trace printed only in debug mode,
                    // so the user sees no message in that case.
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
     * The clicked id picks which price changes, and whether it is the plus id sets the direction.
     */
    override fun onClick(v: View?) {
        when (v?.id) {

            R.id.layout_plus_video, R.id.layout_minus_video -> {
                changeVideoPrice(v!!.id == R.id.layout_plus_video)
            }

            R.id.layout_plus_voice, R.id.layout_minus_voice -> {
                changeVoicePrice(v!!.id == R.id.layout_plus_voice)
            }
        }

    }
}
