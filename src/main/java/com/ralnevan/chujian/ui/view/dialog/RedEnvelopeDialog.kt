/*
 * Shows a red envelope message in a dialog with the sender's head image, nickname and greeting.
 * Tapping to open plays a frame animation, and the first time it repeats the dialog posts a take
 * request for the message id. A valid reply marks the stored message as opened, passes the
 * database result to the callback and opens the detail screen. Any other reply shows a warning and
 * restores the buttons. The single mFrameAnimation is replaced on each open and released when the
 * request ends and when the dialog closes.
 */
package com.ralnevan.chujian.ui.view.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.hm.library.app.HMApp
import com.hm.library.http.HMModel
import com.hm.library.http.HMRequest
import com.hm.library.http.Method
import com.hm.library.http.okhttp.OkHttpUtils
import com.hm.library.http.okhttp.callback.Callback
import com.hm.library.base.BaseActivity
import com.hm.library.ui.resource.round.RoundImageView
import com.hm.library.ui.resource.tiptoast.TipsToast
import com.hm.library.util.GsonUtil
import com.google.gson.Gson
import com.hm.library.app.Cacher
import com.orhanobut.logger.Logger
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.config.OSSConfig
import com.ralnevan.chujian.db.dao.MessageDao
import com.ralnevan.chujian.db.model.MessageLocalData
import com.ralnevan.chujian.expansion.showHead
import com.ralnevan.chujian.http.BaseModel
import com.ralnevan.chujian.http.HttpUrl
import com.ralnevan.chujian.ui.activity.message.RedEnvelopeDetailActivity
import com.ralnevan.chujian.ui.helper.UIHelper
import com.ralnevan.chujian.ui.view.FrameAnimation
import com.ralnevan.chujian.util.DateUtil
import okhttp3.Call
import okhttp3.Response
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.sdk27.coroutines.onClick
import java.util.Date

class RedEnvelopeDialog(context: Context, private val message: MessageLocalData, themeResId: Int = R.style.ActionSheetDialogStyle) : Dialog(context, themeResId) {

    /**
     * Set at the end of init(), after the views are wired, so callers reach setCallback and show
     * through it.
     */
    lateinit var builder: Builder
    lateinit var layout: View

    /**
     * Null until the first open; each openAnim call releases the old instance before making a new
     * one.
     */
    private var mFrameAnimation: FrameAnimation? = null
    /**
     * Holds 13 entries; frames 7 and 4 are listed twice, so one pass shows some images more than
     * once.
     */
    private val mImgResIds = intArrayOf(
        R.mipmap.icon_open_red_packet1, R.mipmap.icon_open_red_packet2, R.mipmap.icon_open_red_packet3,
        R.mipmap.icon_open_red_packet4, R.mipmap.icon_open_red_packet5, R.mipmap.icon_open_red_packet6,
        R.mipmap.icon_open_red_packet7, R.mipmap.icon_open_red_packet7, R.mipmap.icon_open_red_packet8,
        R.mipmap.icon_open_red_packet9, R.mipmap.icon_open_red_packet4, R.mipmap.icon_open_red_packet10,
        R.mipmap.icon_open_red_packet11)

    /**
     * Property initializers and init blocks run in declaration order, so this runs before callback
     * and animRepeatCount below are initialized; init() must not read either of them.
     */
    init {
        init()
    }

    /**
     * Defaults to a no-op so doOpened can call it even when setCallback was never used.
     */
    private var callback: (Boolean)->Unit = {}
    /**
     * Wraps an already built dialog; setCallback returns the builder so calls can be chained
     * before show.
     */
    class Builder(var context: Context, var dialog: RedEnvelopeDialog) {
        fun setCallback(function: (Boolean) -> Unit): Builder {
            dialog.callback = function
            return this
        }

        fun show() {
            // Touches outside the window do not close it, leaving the close icon or a cancel as
            // the way out.
            dialog.setCanceledOnTouchOutside(false)
            try {
                dialog.show()
            }catch (e : Exception){
                e.printStackTrace()
            }
        }
    }

    private fun init() {
        // 得到加载view的布局
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // 加载布局
        layout = inflater.inflate(R.layout.v_dialog_red_envelope_comming, null)

        addContentView(layout, WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        setContentView(layout)
        // Must follow setContentView, since every findViewById in initUI searches the inflated
        // layout.
        initUI()
        builder = Builder(context, this)
    }

    private fun initUI() {

        findViewById<Button>(R.id.btn_open).onClick {
            openAnim()
        }

        // Tapping the image only opens while the button is visible; openAnim hides the button, so
        // taps during the animation or request do not restart it.
        findViewById<ImageView>(R.id.iv_open).onClick {
            if (findViewById<Button>(R.id.btn_open).visibility == View.VISIBLE) {
                openAnim()
            }
        }

        findViewById<ImageView>(R.id.iv_close).onClick {
            cancel()
        }

        // The head URL arrives through the lambda, which then draws it into the round image with
        // rounded corners.
        OSSConfig.headUrl(message._fromUid(), message._data()?.head, UIHelper.value_head_list) {
            findViewById<RoundImageView>(R.id.iv_head).showHead(it, UIHelper.roundCorners_7)
        }
        findViewById<TextView>(R.id.tv_nickname).text = "${message._data()?.nick}发来的红包"
        // A null or empty text falls back to the default greeting.
        findViewById<TextView>(R.id.tv_text).text =if (TextUtils.isEmpty(message._data()?.text))"恭喜发财" else message._data().text
    }

    /**
     * Counts repeats of the current animation; onAnimationStart resets it for each new open.
     */
    private var animRepeatCount = 0
    private fun openAnim(){
        // Both controls stay hidden until the request fails, so the dialog cannot be closed or
        // reopened mid-request.
        findViewById<ImageView>(R.id.iv_close).visibility = View.INVISIBLE
        findViewById<Button>(R.id.btn_open).visibility = View.INVISIBLE
        mFrameAnimation?.release()
        mFrameAnimation = FrameAnimation(findViewById(R.id.iv_open), mImgResIds, 125, true)
        mFrameAnimation?.setAnimationListener(object : FrameAnimation.AnimationListener{
            override fun onAnimationStart() {
                animRepeatCount = 0
            }

            override fun onAnimationEnd() {

            }

            // The request fires only on the first repeat, after one full pass: repeat 1 calls
            // takeRedEnvelope, while repeats 2, 3 and so on change nothing until onResult releases
            // the animation.
            override fun onAnimationRepeat() {
                animRepeatCount ++
                if(animRepeatCount == 1){
                    takeRedEnvelope()
                }
            }

            override fun onAnimationPause() {
                // On pause the image is reset to the first frame.
                findViewById<ImageView>(R.id.iv_open).setImageResource(R.mipmap.icon_open_red_packet1)
            }
        })
    }

    private fun takeRedEnvelope(){
        // Sends the token and uid from the app plus this message's id.
        val param = App.getInstance().createParamsByTokenAndUid()
        param.put("msgId", message.id)
        val url = HttpUrl.messages_takeRedEnvelope
        val header = App.getInstance().createHeader(param)
        val method = HMRequest.method
        // With activity null the activity toast and loading steps in onError are skipped, and
        // every activity check below passes, so onResult always runs.
        val activity: Activity? = null
        val needToastMSG = HMRequest.baseNeedToastMSG
        val needCallBack = true
        val cache = false

        // 请求结束：有效则打开红包，否则提示并恢复按钮
        val onResult = { model: BaseModel? ->
            mFrameAnimation?.release()
            if (model != null && model.hm_valid) {
                doOpened()
            } else {
                // Failure path, with model null on errors, so the hint may be null; the buttons
                // come back so the user can retry or close.
                TipsToast.showTipsWarning(model?.hint)
                findViewById<Button>(R.id.btn_open).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.iv_close).visibility = View.VISIBLE
            }
        }

        // A method other than GET builds a post, with the flag true only for POST_JSON.
        val requestBuilder = when (method) {
            Method.GET -> OkHttpUtils.get()
            else -> OkHttpUtils.post(method == Method.POST_JSON)
        }
        for (key in param.keys) {
            // Every value is sent as its toString form.
            requestBuilder.addParams(key, param[key].toString())
        }
        var headerLog = "\nheader:"
        for (key in header.keys) {
            requestBuilder.addHeader(key, header[key])
            headerLog = headerLog + key + "=" + header[key] + "&"
        }
        // Drops the trailing "&"; with no headers it drops the colon of "\nheader:" instead.
        headerLog = headerLog.substring(0, headerLog.length - 1)
        requestBuilder.addHeader("User-Agent", HMApp.deviceInfo.toString())
        // Only used in logs and as the cache key; the request itself goes to url with the params
        // added above.
        val fullURL = HMRequest.getFullURL(url, param)
        Logger.t("HMRequest").w("${Date()}\n$method\nurl:$fullURL$headerLog")

        val call = requestBuilder.url(url).build()
        call.connTimeOut(HMRequest.connTimeOut)
        call.readTimeOut(HMRequest.readTimeOut)
        call.writeTimeOut(HMRequest.writeTimeOut)
        call.execute(object : Callback<HMModel>() {
            override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
                try {
                    val body = response.body()?.string()
                    Logger.t("HMRequest").w(body.toString())
                    Logger.t("HMRequest").json(body.toString())
                    // The body is parsed as BaseModel; a read or parse failure returns null.
                    return Gson().fromJson(body, BaseModel::class.java)
                } catch (e: Exception) {
                    Logger.e(e.message.toString())
                    return null
                }
            }

            override fun onError(c: Call, e: Exception, id: Int) {
                call.setHasResponse(true)
                try {
                    // The exception message is first tried as a BaseModel JSON body; if that
                    // parses, the error is handled as a normal response and the method returns.
                    val model = Gson().fromJson(e.message, BaseModel::class.java)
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
                    // The parsed message is only shown when an activity is present.
                    val msg = HMRequest.parse.parseError(url, e)
                    if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                        if (needToastMSG) {
                            HMRequest.showMessage(activity, msg)
                        }
                        if (activity is BaseActivity) {
                            activity.cancelLoading()
                        }
                    }
                } catch (e1: Exception) {
                    Logger.e(e1.message.toString())
                }
                // needCallBack is true, so onResult(null) runs and takes the failure branch.
                if (needCallBack) {
                    if (activity == null || (!activity.isFinishing && !activity.isDestroyed)) {
                        onResult(null)
                    }
                }
            }

            override fun onResponse(response: HMModel, id: Int) {
                try {
                    call.setHasResponse(true)
                    // A result failing checkResult still reaches onResult; hm_valid there decides
                    // between opening and warning.
                    if (!HMRequest.checkResult(needToastMSG, response, activity)) {
                        Logger.t("HMRequest").e("error\nurl:$fullURL$headerLog\n" + GsonUtil.instance.toJson(response))
                        if (needCallBack) {
                            if (activity == null || (!activity.isFinishing && !activity.isDestroyed)) {
                                onResult(response as BaseModel)
                            }
                        }
                        return
                    }
                    // cache is false, so nothing is ever written to Cacher here.
                    if (cache) {
                        Cacher.set(fullURL, response)
                    }
                    if (activity == null || (!activity.isFinishing && !activity.isDestroyed)) {
                        onResult(response as BaseModel)
                    }
                } catch (e: Exception) {
                    // Exceptions, including a failed cast to BaseModel, are only logged, and
                    // onResult is not called.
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

    internal fun doOpened(){
        // Sets status to 2 and stamps updateTime to the second, then saves the serialized data
        // under the message id.
        message._data().status = 2
        message._data().updateTime = DateUtil.DATE_FORMAT_TILL_SECOND.format(System.currentTimeMillis())
        val data = GsonUtil.toJson(message._data())
        val update = MessageDao.getInstance().updateData(message.id, data)
        // The callback receives the database result before any navigation.
        callback(update)
        if(update){
            // The detail screen reads the message from this static field, so it is set before
            // starting the activity.
            RedEnvelopeDetailActivity.message = message
            context.startActivity<RedEnvelopeDetailActivity>()
        }else{
            TipsToast.showTipsWarning("领取失败")
        }
        // The dialog closes after either outcome.
        cancel()
    }

    override fun dismiss() {
        super.dismiss()
        // Releases the animation after the dialog closes, whether by dismiss or cancel.
        mFrameAnimation?.release()
    }

    override fun cancel() {
        super.cancel()
        // Android's cancel also calls dismiss, so release runs twice on this path.
        mFrameAnimation?.release()
    }
}
