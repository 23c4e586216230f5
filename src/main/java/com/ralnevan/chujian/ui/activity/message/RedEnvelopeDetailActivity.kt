/*
 * Shows a red-envelope chat message that has already been opened. The caller must put the message
 * in the static message field before launch, and checkParams rejects a missing message or payload.
 * initUI fills in the sender, amount and text from the payload, and loadData asks the server for
 * the envelope's current status. A valid reply is stored in status and passed to refreshUI, which
 * writes it back into the local message row, refreshes the chat item and, for status 2, shows the
 * receiver block. finish clears the static message.
 */
package com.ralnevan.chujian.ui.activity.message

import android.app.Activity
import android.graphics.Color
import android.text.TextUtils
import android.view.View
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
import com.ralnevan.chujian.config.OSSConfig
import com.ralnevan.chujian.db.dao.MessageDao
import com.ralnevan.chujian.db.model.ContentLocalData
import com.ralnevan.chujian.db.model.MessageLocalData
import com.ralnevan.chujian.expansion.showHead
import com.ralnevan.chujian.http.HttpUrl
import com.ralnevan.chujian.http.RedEnvelopeData
import com.ralnevan.chujian.http.RedEnvelopeModel
import com.ralnevan.chujian.ui.activity.message.adapter.ChatBizClickListener
import com.ralnevan.chujian.ui.helper.UIHelper
import kotlinx.android.synthetic.main.activity_red_envelope_opened.*
import okhttp3.Call
import okhttp3.Response
import org.jetbrains.anko.sdk27.coroutines.onClick
import java.util.Date

// “红包”消息已经被打开_UI
class RedEnvelopeDetailActivity : BaseActivity() {

    /**
     * The message comes in through a static field, not the intent, so it must be assigned before
     * the activity starts; finish resets it to null.
     */
    companion object {
        var message: MessageLocalData? = null
    }

    override fun setUIParams() {
        setLayoutResID(R.layout.activity_red_envelope_opened)
        setStatusBarBgColor(Color.parseColor("#fa4747"))
        setStatusBarDarkTheme(false)
    }

    /**
     * Status returned by the server's check request; it stays null until a valid response arrives,
     * and refreshUI does nothing while it is null.
     */
    private var status: RedEnvelopeData? = null

    override fun checkParams(): Boolean {
        // A message whose payload cannot be read is handled like a missing one: a warning is shown
        // and the screen closes.
        if (message == null || message?._data() == null){
            showTipsWarning("缺少参数")
            finish()
            return false
        }
        return true
    }

    override fun initUI() {
        // Repeats the check from checkParams, so a failed payload read closes the screen instead
        // of throwing from the !! operators.
        val data = try {
            message!!._data()!!
        }catch (e:Exception){
            showTipsWarning("缺少参数")
            finish()
            return
        }

        iv_back.onClick { finish() }
        tv_nickname.text = "${data.nick}的红包"
        tv_cost.text = "${data.cost}"
        tv_text.text = data.text
        // This first total line has no status suffix; refreshUI rewrites it once the status is
        // known.
        tv_cost_total.text = "一个红包共${data.cost}蘑菇"

        // The head URL is resolved from the sender uid and the payload's head value, and the
        // callback loads the result into iv_head with rounded corners.
        OSSConfig.headUrl(message!!._fromUid(), data.head, UIHelper.value_head_list) { path ->
            iv_head.showHead(path, UIHelper.roundCorners_7)
        }

        super.initUI()
    }

    override fun loadData() {
        // 获取status
        val params = App.getInstance().createParamsByTokenAndUid().apply {
            // The request is keyed by the message id, added to the token and uid parameters built
            // by App.
            put("msgId", message!!.id)
        }
        val url = HttpUrl.messages_checkRedEnvelope
        val header = App.getInstance().createHeader(params)
        val activity: Activity? = this
        val method = HMRequest.method
        val needToastMSG = HMRequest.baseNeedToastMSG
        val needCallBack = true
        val cache = false

        // The builder follows the global HMRequest.method: GET uses get, and every other method
        // uses post, with a JSON body only for POST_JSON.
        val builder = when (method) {
            Method.GET -> OkHttpUtils.get()
            else -> OkHttpUtils.post(method == Method.POST_JSON)
        }
        for (key in params.keys) {
            builder.addParams(key, params[key].toString())
        }
        var headerLog = "\nheader:"
        for (key in header.keys) {
            builder.addHeader(key, header[key])
            headerLog += "$key=${header[key]}&"
        }
        // Drops the trailing '&' added after the last header; with no headers it drops the ':' of
        // "header:" instead.
        headerLog = headerLog.substring(0, headerLog.length - 1)
        builder.addHeader("User-Agent", HMApp.deviceInfo.toString())
        val fullURL = HMRequest.getFullURL(url, params)
        Logger.t("HMRequest").w("${Date()}\n$method\nurl:$fullURL$headerLog")

        val call = builder.url(url).build()
        call.connTimeOut(HMRequest.connTimeOut)
        call.readTimeOut(HMRequest.readTimeOut)
        call.writeTimeOut(HMRequest.writeTimeOut)
        // Calls that have already responded are pruned from the activity's call list before this
        // one is added. The step is skipped for a finishing or destroyed activity, and any
        // exception during it is ignored.
        if (activity is BaseActivity) {
            if (!activity.isFinishing && !activity.isDestroyed) {
                try {
                    // 清理已响应的请求并记录本次请求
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

        // Common end point for both outcomes. A valid model stores the status and refreshes the
        // screen; anything else, including null after a network error, shows the model's hint and
        // closes the screen.
        fun onResult(model: RedEnvelopeModel?) {
            if (model != null && model.hm_valid) {
                cancelLoadProgerss()
                status = model.data
                refreshUI()
            } else {
                showTipsWarning(model?.hint)
                finish()
            }
        }

        call.execute(object : Callback<HMModel>() {
            // The body is read once, logged both raw and as JSON, and parsed as RedEnvelopeModel;
            // a failure while reading or parsing returns null.
            override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
                return try {
                    val s = response.body()?.string()
                    Logger.t("HMRequest").w(s.toString())
                    Logger.t("HMRequest").json(s.toString())
                    Gson().fromJson(s, RedEnvelopeModel::class.java)
                } catch (e: Exception) {
                    Logger.e(e.message.toString())
                    null
                }
            }

            // The error message is first parsed as a RedEnvelopeModel; if that succeeds, it goes
            // through onResponse like a normal reply. Otherwise the error is logged and turned
            // into a message, which is shown when needToastMSG is set. Loading is then cancelled
            // and onResult(null) closes the screen.
            override fun onError(c: Call, e: Exception, id: Int) {
                call.setHasResponse(true)
                try {
                    val model: HMModel? = Gson().fromJson(e.message, RedEnvelopeModel::class.java)
                    if (model != null) {
                        onResponse(model, id)
                        Logger.t("HMRequest").e("onError : ${e.message}")
                        return
                    }
                } catch (e1: Exception) {
                    Logger.e(e1.message.toString())
                }
                Logger.t("HMRequest").e("${Date()}\n$method\n$fullURL$headerLog\n$e\n${e.message}")
                try {
                    val msg = HMRequest.parse.parseError(url, e)
                    if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                        if (needToastMSG) {
                            HMRequest.showMessage.invoke(activity, msg)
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
                        onResult(null)
                    }
                }
            }

            // A response rejected by checkResult is still passed to onResult, which closes the
            // screen unless hm_valid is set. Cache is false, so Cacher is never written. Any
            // exception here is only logged.
            override fun onResponse(response: HMModel, id: Int) {
                try {
                    call.setHasResponse(true)
                    if (!HMRequest.checkResult(needToastMSG, response, activity)) {
                        Logger.t("HMRequest").e("error\nurl:$fullURL$headerLog\n${GsonUtil.instance.toJson(response)}")
                        if (needCallBack) {
                            if (activity == null || !activity.isFinishing && !activity.isDestroyed) {
                                onResult(response as RedEnvelopeModel)
                            }
                        }
                        return
                    }
                    if (cache) {
                        Cacher.set(fullURL, response)
                    }
                    if (activity == null || !activity.isFinishing && !activity.isDestroyed) {
                        onResult(response as RedEnvelopeModel)
                    }
                } catch (e: Exception) {
                    if (HMApp.debugMode) {
                        e.printStackTrace()
                    }
                    if (!TextUtils.isEmpty(e.message)) {
                        Logger.e("${e.message}")
                    }
                }
            }
        }, 0)
    }

    override fun refreshUI() {
        if (status == null)
            return

        // If the payload can no longer be read, the local write-back and the UI changes are
        // skipped.
        val data = try {
            message!!._data()!!
        }catch (e:Exception){
            return
        }

        // The server's status and update time are copied into the payload, which is serialized and
        // saved under the message id. The chat list is then redrawn so it matches this screen.
        data.status = status!!.status
        data.updateTime = status!!.updateTime
        var dataStr = GsonUtil.toJson<ContentLocalData>(data)
        // 更新本地status
        MessageDao.getInstance().updateData(message!!.id, dataStr)
        // 刷新UI
        ChatBizClickListener.refreshItem()

        // statusStr turns the numeric status into the text shown after the amount.
        tv_cost_total.text = "一个红包共${data.cost}蘑菇，${RedEnvelopeData.statusStr(status!!.status)}"

        // The receiver block appears only for status 2. It uses the message's recipient uid with
        // the head URL, nickname and time from the server status, and the envelope's own amount.
        if(status!!.status==2) {
            layout_receiver.visibility = View.VISIBLE
            OSSConfig.headUrl(message!!._toUid(), status?.headUrl, UIHelper.value_head_list) { path ->
                iv_receiver_head.showHead(path, UIHelper.roundCorners_7)
            }
            tv_receiver_nickname.text = status?.nickname
            tv_receiver_time.text = status?.updateTime
            tv_receiver_cost.text ="${data.cost}蘑菇"
        }
    }

    /**
     * Clearing message after super.finish means any later launch that does not set it again fails
     * checkParams.
     */
    override fun finish() {
        super.finish()
        message = null
    }

}
