/*
 * Runs a modal dialog where the user enters an 11-digit mobile number, requests an SMS code and
 * then binds the number with that code. Construction runs init, which inflates the layout, wires
 * the click and text listeners and creates the Builder that callers use to set a completion
 * callback and show the dialog. doCode and doBind each build an OkHttpUtils request from HMRequest
 * settings and handle the reply in an inline Callback. A successful code request starts a
 * one-second Timer whose ticks are posted to the main looper and count current_count_down down on
 * the code button. Focus changes pause and resume that timer through isShow, and a successful bind
 * writes the new status and phone into App.instance.userInfo before calling the Builder callback
 * with 0.
 */
package com.ralnevan.chujian.ui.view.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import com.google.gson.Gson
import com.hm.library.app.Cacher
import com.hm.library.app.HMApp
import com.hm.library.base.BaseActivity
import com.hm.library.expansion.hideSoftInput
import com.hm.library.expansion.showSoftInput
import com.hm.library.http.HMModel
import com.hm.library.http.HMRequest
import com.hm.library.http.Method
import com.hm.library.http.okhttp.OkHttpUtils
import com.hm.library.http.okhttp.callback.Callback
import com.hm.library.ui.resource.round.RoundCornerBorderButton
import com.hm.library.ui.resource.tiptoast.TipsToast
import com.hm.library.util.GsonUtil
import com.orhanobut.logger.Logger
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.http.BaseModel
import com.ralnevan.chujian.http.HttpUrl
import com.ralnevan.chujian.http.InfoStatusModel
import com.ralnevan.chujian.ui.helper.UIHelper
import okhttp3.Call
import okhttp3.Response
import java.util.Date
import java.util.Timer
import java.util.TimerTask

/**
 * Acts as its own View.OnClickListener so the code button, bind button and cancel icon all go
 * through one onClick.
 */
class BindPhoneDialog(context: Context, themeResId: Int = R.style.ActionSheetDialogStyle) :
    Dialog(context, themeResId),
    View.OnClickListener {

    lateinit var layout: View
    /**
     * Assigned as the last step of init, so nothing in initUI may touch it; doBind's success path
     * reads its callback.
     */
    lateinit var builder: Builder

    /**
     * Bound to the main looper because TimerTask.run executes on the Timer's background thread,
     * and view updates must be posted back to the UI thread.
     */
    protected var handler: Handler? = null
    protected var timer: Timer? = null
    /**
     * Set true by Builder.show and afterwards mirrors window focus; a timer tick that finds it
     * false cancels the timer instead of posting.
     */
    var isShow: Boolean = false

    /**
     * Length of each countdown in seconds. current_count_down is -1 while idle and positive while
     * counting, and checkSubmit only enables the code button when it is zero or below.
     */
    var code_count_down: Int = 60
    var current_count_down: Int = -1
    /**
     * Time of the last back press that showed the exit prompt, used for the two-press exit window
     * of 2000 ms.
     */
    private var exitTime: Long = 0

    private fun init() {
        handler = Handler(context.mainLooper)

        layout = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.v_dialog_bind, null)
        addContentView(layout, WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT))
        setContentView(layout)

        // Must follow setContentView, since findViewById searches the dialog's content view and
        // would find nothing before it is set.
        initUI()

        builder = Builder(context, this)
    }

    private fun initUI() {

        val ed_mobile = findViewById<EditText>(R.id.ed_mobile)
        // Re-evaluates the code button on every edit, so typing the eleventh digit enables it and
        // deleting one disables it again.
        ed_mobile.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                checkSubmit()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        findViewById<RoundCornerBorderButton>(R.id.btn_code).setOnClickListener(this)
        findViewById<Button>(R.id.btn_bind).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_cancel).setOnClickListener(this)

        // Initial evaluation so the code button starts disabled while the mobile field is empty.
        checkSubmit()
    }

    /**
     * Only the length is checked here, not the digits; UIHelper.checkPhone validates on click. For
     * example, 10 characters gives disabled, and 11 characters with current_count_down at 45 is
     * still disabled until the countdown ends.
     */
    private fun checkSubmit() {
        findViewById<RoundCornerBorderButton>(R.id.btn_code).isEnabled =
            (current_count_down <= 0 && findViewById<EditText>(R.id.ed_mobile).text.length == 11)
    }

    /**
     * A null view or any other id is ignored.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_code -> doCode()
            R.id.btn_bind -> doBind()
            R.id.iv_cancel -> doCancel()
        }
    }

    /**
     * Clears the pending login data held in App.instance.userLoginData. It uses cancel() rather
     * than dismiss(), so any cancel listener set on the dialog is notified.
     */
    private fun doCancel() {
        App.instance.updateUser()
        App.instance.userLoginData = null
        cancel()
    }

    /**
     * Stops at the UIHelper.checkPhone check when the number is rejected. Otherwise it sends the
     * phone with the common parameters from App.instance.createParams and, on a valid reply,
     * starts the resend countdown.
     */
    private fun doCode() {
        if (!UIHelper.checkPhone(context, findViewById(R.id.ed_mobile))) {
            return
        }
        findViewById<EditText>(R.id.ed_mobile).hideSoftInput()

        val params = App.instance.createParams().also {
            // Stores the Editable itself; it becomes a string only when each value is passed
            // through toString into the request builder.
            it["phone"] = findViewById<EditText>(R.id.ed_mobile).text
        }

        val url: String = HttpUrl.system_getSmsCode
        val method: Method = HMRequest.method
        val header: Map<String, String> = HMRequest.header
        // Fixed at null, so HMRequest.checkResult receives no activity and the callback branches
        // that test activity == null are the ones that run.
        val activity: Activity? = null
        val needToastMsg = HMRequest.baseNeedToastMSG
        // GET uses query parameters; any other method posts, and post(true) is chosen only for
        // Method.POST_JSON.
        val builder = when (method) {
            Method.GET -> OkHttpUtils.get()
            else -> OkHttpUtils.post(method === Method.POST_JSON)
        }
        // Builds "\nheader:k=v&..." for logging and then drops the last character. With headers
        // {a=1} the result is "\nheader:a=1"; with no headers it trims the colon and leaves
        // "\nheader".
        var headerLog = "\nheader:"
        for (key in params.keys) {
            builder.addParams(key, params[key].toString())
        }
        for (key in header.keys) {
            builder.addHeader(key, header[key])
            headerLog += "$key=${header[key]}&"
        }
        headerLog = headerLog.substring(0, headerLog.length - 1)
        /**自定义UA*/
        builder.addHeader("User-Agent", HMApp.deviceInfo.toString())

        // fullURL is only used for logging and as the cache key; the request itself uses url with
        // the parameters added separately above.
        val fullURL = HMRequest.getFullURL(url, params)
        Logger.t("HMRequest").w(Date().toString() + "\n" + method + "\nurl:" + fullURL + headerLog)

        val call = builder.url(url).build()
        call.connTimeOut(HMRequest.connTimeOut)
        call.readTimeOut(HMRequest.readTimeOut)
        call.writeTimeOut(HMRequest.writeTimeOut)

        /**是否需要回调*/
        val needCallBack = true
        /**是否需要缓存*/
        val cache = false
        // needCallBack is fixed true and cache fixed false, so the fallback warning toast always
        // runs its check and Cacher.set never runs for this request.
        call.execute(object : Callback<HMModel>() {
            // Reads the body once, logs it raw and as JSON, and parses it as BaseModel; any
            // failure is logged and yields null.
            override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
                try {
                    val resultResponse = response.body?.string()
                    Logger.t("HMRequest").w(resultResponse.toString())
                    Logger.t("HMRequest").json(resultResponse.toString())
                    return Gson().fromJson<BaseModel>(resultResponse, BaseModel::class.java)
                } catch (e: Exception) {
                    Logger.e(e.message.toString())
                }
                return null
            }

            // If the exception message itself parses to a non-null BaseModel, it is handed to
            // onResponse as an ordinary reply and the network-error path is skipped.
            override fun onError(c: Call, e: Exception, id: Int) {
                call.setHasResponse(true)
                try {
                    val bean: BaseModel? = Gson().fromJson<BaseModel>(e.message, BaseModel::class.java)

                    if (bean != null) {
                        onResponse(bean, id)
                        Logger.t("HMRequest").e("onError : " + e.message)
                        return
                    }
                } catch (exception: Exception) {
                    Logger.e(exception.message.toString())
                }

                /**以下是为了在toast上显示本地错误信息*/
                Logger.t("HMRequest").e(Date().toString() + "\n" + method + "\n" + fullURL + headerLog + "\n" + e + "\n" + e.message)
                // The parsed error is shown only when an activity is present and still alive,
                // which never holds here because activity is null.
                try {
                    val error: String = HMRequest.parse.parseError(url, e)
                    if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                        if (needToastMsg) HMRequest.showMessage.invoke(activity, error)
                        if (activity is BaseActivity) activity.cancelLoading()
                    }
                } catch (ex: Exception) {
                    Logger.e(ex.message.toString())
                }

                // With activity null this condition holds, so every unrecovered error ends in the
                // fixed warning toast.
                if (needCallBack) {
                    if (activity == null || !activity.isFinishing && !activity.isDestroyed) {
                        TipsToast.showTipsWarning("网络不佳")
                    }
                }
            }

            // Both outcomes of checkResult lead to the same handling. The reply is cast to
            // BaseModel; when hm_valid is false only its hint is shown, and when it is true the
            // code field is cleared and focused and the countdown restarts.
            override fun onResponse(response: HMModel, id: Int) {
                try {
                    /**标记为已经回调过*/
                    call.setHasResponse(true)
                    val checkResult = HMRequest.checkResult(needToastMsg, response, activity)
                    if (checkResult) {
                        if (cache) Cacher.set(fullURL, response)
                        if (activity == null) {
                            val baseModel = response as BaseModel
                            if (!baseModel.hm_valid) {
                                TipsToast.showTipsWarning(baseModel.hint)
                                return
                            }
                            findViewById<EditText>(R.id.ed_code).setText("")
                            findViewById<EditText>(R.id.ed_code).showSoftInput()
                            TipsToast.showTipsSuccess(baseModel.hint)

                            // Stopping first keeps a single Timer alive. current_count_down
                            // becomes 60 and the button is disabled; with delay 0 the first tick
                            // runs at once and shows "60s".
                            stopTimer()
                            current_count_down = code_count_down
                            findViewById<RoundCornerBorderButton>(R.id.btn_code).isEnabled = false
                            startTimer(BindPhoneDialogDoCodeGoLambda(this@BindPhoneDialog), 0, 1000)
                        } else {
                            if (activity.isFinishing || activity.isDestroyed) return
                            val baseModel = response as BaseModel
                            if (!baseModel.hm_valid) {
                                TipsToast.showTipsWarning(baseModel.hint)
                                return
                            }
                            findViewById<EditText>(R.id.ed_code).setText("")
                            findViewById<EditText>(R.id.ed_code).showSoftInput()
                            TipsToast.showTipsSuccess(baseModel.hint)

                            stopTimer()
                            current_count_down = code_count_down
                            findViewById<RoundCornerBorderButton>(R.id.btn_code).isEnabled = false
                            startTimer(BindPhoneDialogDoCodeLambda1(this@BindPhoneDialog), 0, 1000)
                        }
                    } else {
                        Logger.t("HMRequest").e("error\nurl:" + fullURL + headerLog + "\n" + GsonUtil.instance.toJson(response))
                        if (needCallBack) {
                            if (activity == null) {
                                val baseModel = response as BaseModel
                                if (!baseModel.hm_valid) {
                                    TipsToast.showTipsWarning(baseModel.hint)
                                    return
                                }
                                findViewById<EditText>(R.id.ed_code).setText("")
                                findViewById<EditText>(R.id.ed_code).showSoftInput()
                                TipsToast.showTipsSuccess(baseModel.hint)

                                stopTimer()
                                current_count_down = code_count_down
                                findViewById<RoundCornerBorderButton>(R.id.btn_code).isEnabled = false
                                startTimer(BindPhoneDialogDoCodeLambda1(this@BindPhoneDialog), 0, 1000)

                            } else {
                                if (activity.isFinishing || activity.isDestroyed) return
                                val baseModel = response as BaseModel
                                if (!baseModel.hm_valid) {
                                    TipsToast.showTipsWarning(baseModel.hint)
                                    return
                                }
                                findViewById<EditText>(R.id.ed_code).setText("")
                                findViewById<EditText>(R.id.ed_code).showSoftInput()
                                TipsToast.showTipsSuccess(baseModel.hint)

                                stopTimer()
                                current_count_down = code_count_down
                                findViewById<RoundCornerBorderButton>(R.id.btn_code).isEnabled = false
                                startTimer(BindPhoneDialogDoCodeLambda2(this@BindPhoneDialog), 0, 1000)
                            }
                        }
                    }
                } catch (e: Exception) {
                    if (HMApp.debugMode) e.printStackTrace()
                    if (!TextUtils.isEmpty(e.message)) Logger.e("" + e.message)
                }
            }
        }, 0)
    }

    /**
     * Requires both the phone and code checks to pass. It then sends phone and smsCode with the
     * token and uid parameters, and on a valid reply updates the cached user and calls back.
     */
    private fun doBind() {
        if (!UIHelper.checkPhone(context, findViewById(R.id.ed_mobile))) {
            return
        }
        if (!UIHelper.checkCode(context, findViewById(R.id.ed_code))) {
            return
        }
        findViewById<EditText>(R.id.ed_mobile).hideSoftInput()
        findViewById<EditText>(R.id.ed_code).hideSoftInput()

        val params = App.instance.createParamsByTokenAndUid().also {
            it["phone"] = findViewById<EditText>(R.id.ed_mobile).text
            it["smsCode"] = findViewById<EditText>(R.id.ed_code).text
        }

        val url: String = HttpUrl.login_bindPhone
        // The header is built after phone and smsCode are put, so anything createHeader derives
        // from params includes them.
        val header: Map<String, String> = App.instance.createHeader(params)
        val method: Method = HMRequest.method
        val activity: Activity? = null
        val needToastMsg = HMRequest.baseNeedToastMSG
        val builder = when (method) {
            Method.GET -> OkHttpUtils.get()
            else -> OkHttpUtils.post(method === Method.POST_JSON)
        }
        var headerLog = "\nheader:"
        for (key in params.keys) {
            builder.addParams(key, params[key].toString())
        }
        for (key in header.keys) {
            builder.addHeader(key, header[key])
            headerLog += "$key=${header[key]}&"
        }
        headerLog = headerLog.substring(0, headerLog.length - 1)
        /**自定义UA*/
        builder.addHeader("User-Agent", HMApp.deviceInfo.toString())

        val fullURL = HMRequest.getFullURL(url, params)
        Logger.t("HMRequest").w(Date().toString() + "\n" + method + "\nurl:" + fullURL + headerLog)

        val call = builder.url(url).build()
        call.connTimeOut(HMRequest.connTimeOut)
        call.readTimeOut(HMRequest.readTimeOut)
        call.writeTimeOut(HMRequest.writeTimeOut)

        /**是否需要回调*/
        val needCallBack = true
        /**是否需要缓存*/
        val cache = false
        call.execute(object : Callback<HMModel>() {
            // Same as the code request, except the body is parsed as InfoStatusModel so the reply
            // can carry data.infoStatus.
            override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
                try {
                    val resultResponse = response.body?.string()
                    Logger.t("HMRequest").w(resultResponse.toString())
                    Logger.t("HMRequest").json(resultResponse.toString())
                    return Gson().fromJson<InfoStatusModel>(resultResponse, InfoStatusModel::class.java)
                } catch (e: Exception) {
                    Logger.e(e.message.toString())
                }
                return null
            }

            override fun onError(c: Call, e: Exception, id: Int) {
                call.setHasResponse(true)
                try {
                    val bean: InfoStatusModel? = Gson().fromJson<InfoStatusModel>(e.message, InfoStatusModel::class.java)

                    if (bean != null) {
                        onResponse(bean, id)
                        Logger.t("HMRequest").e("onError : " + e.message)
                        return
                    }
                } catch (exception: Exception) {
                    Logger.e(exception.message.toString())
                }

                /**以下是为了在toast上显示本地错误信息*/
                Logger.t("HMRequest").e(Date().toString() + "\n" + method + "\n" + fullURL + headerLog + "\n" + e + "\n" + e.message)
                try {
                    val error: String = HMRequest.parse.parseError(url, e)
                    if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                        if (needToastMsg) HMRequest.showMessage.invoke(activity, error)
                        if (activity is BaseActivity) activity.cancelLoading()
                    }
                } catch (ex: Exception) {
                    Logger.e(ex.message.toString())
                }

                if (needCallBack) {
                    if (activity == null || !activity.isFinishing && !activity.isDestroyed) {
                        TipsToast.showTipsWarning("网络不佳")
                    }
                }
            }

            // Success needs hm_valid and a non-null data; otherwise only the hint is shown and the
            // dialog stays open. App.instance.userInfo must be non-null, because the !! would
            // throw after dismiss() and the catch below would swallow it before the callback runs.
            override fun onResponse(response: HMModel, id: Int) {
                try {
                    /**标记为已经回调过*/
                    call.setHasResponse(true)
                    val checkResult = HMRequest.checkResult(needToastMsg, response, activity)
                    if (checkResult) {
                        if (cache) Cacher.set(fullURL, response)
                        if (activity == null) {
                            val infoModel = response as InfoStatusModel
                            if (!infoModel.hm_valid || infoModel.data == null) {
                                TipsToast.showTipsWarning(infoModel.hint)
                                return
                            }
                            dismiss()
                            App.instance.userInfo!!.infoStatus = infoModel.data!!.infoStatus
                            App.instance.userInfo!!.phone = findViewById<EditText>(R.id.ed_mobile).text.toString()
                            // Qualified with this@BindPhoneDialog because the local request
                            // builder in doBind shadows the dialog's Builder field.
                            this@BindPhoneDialog.builder.callback(0)
                            return
                        } else {
                            if (activity.isFinishing || activity.isDestroyed) return
                            val infoModel = response as InfoStatusModel
                            if (!infoModel.hm_valid || infoModel.data == null) {
                                TipsToast.showTipsWarning(infoModel.hint)
                                return
                            }
                            dismiss()
                            App.instance.userInfo!!.infoStatus = infoModel.data!!.infoStatus
                            App.instance.userInfo!!.phone = findViewById<EditText>(R.id.ed_mobile).text.toString()
                            this@BindPhoneDialog.builder.callback(0)
                            return
                        }
                    } else {
                        Logger.t("HMRequest").e("error\nurl:" + fullURL + headerLog + "\n" + GsonUtil.instance.toJson(response))
                        if (needCallBack) {
                            if (activity == null) {
                                val infoModel = response as InfoStatusModel
                                if (!infoModel.hm_valid || infoModel.data == null) {
                                    TipsToast.showTipsWarning(infoModel.hint)
                                    return
                                }
                                dismiss()
                                App.instance.userInfo!!.infoStatus = infoModel.data!!.infoStatus
                                App.instance.userInfo!!.phone = findViewById<EditText>(R.id.ed_mobile).text.toString()
                                this@BindPhoneDialog.builder.callback(0)
                                return
                            } else {
                                if (activity.isFinishing || activity.isDestroyed) return
                                val infoModel = response as InfoStatusModel
                                if (!infoModel.hm_valid || infoModel.data == null) {
                                    TipsToast.showTipsWarning(infoModel.hint)
                                    return
                                }
                                dismiss()
                                App.instance.userInfo!!.infoStatus = infoModel.data!!.infoStatus
                                App.instance.userInfo!!.phone = findViewById<EditText>(R.id.ed_mobile).text.toString()
                                this@BindPhoneDialog.builder.callback(0)
                                return
                            }
                        }
                    }
                } catch (e: Exception) {
                    if (HMApp.debugMode) e.printStackTrace()
                    if (!TextUtils.isEmpty(e.message)) Logger.e("" + e.message)
                }
            }
        }, 0)
    }

    /**
     * Nulling the field matters: onWindowFocusChanged restarts the countdown only when timer is
     * null. Exceptions from cancel are ignored.
     */
    fun stopTimer() {
        try {
            timer?.cancel()
            timer = null
        } catch (e: Exception) {
        }
    }

    /**
     * Cancels any running timer first, so at most one Timer ticks. Each run happens on the Timer
     * thread and posts the runnable to the main handler only while isShow is true.
     */
    fun startTimer(runnable: () -> Unit, delay: Long = 0, period: Long = 1000) {
        stopTimer()
        timer = Timer()
        timer?.schedule(object : TimerTask() {
            override fun run() {
                // When the dialog has lost focus, the task cancels its own timer from the Timer
                // thread instead of updating views.
                if (isShow) handler?.post(runnable)
                else stopTimer()
            }
        }, delay, period)
    }

    /**
     * super.onBackPressed cancels only when the dialog is cancelable, which Builder.show turns
     * off. A press more than 2000 ms after the last prompt shows the prompt again. For example,
     * presses at 0 ms and 1500 ms exit, while a press at 2500 ms only re-prompts.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        if (System.currentTimeMillis() - exitTime > 2000) {
            TipsToast.showTipsMessage("再按一次，退出应用")
            exitTime = System.currentTimeMillis()
            return
        } else {
            cancel()
            // Exceptions from App.instance.exit are ignored once the dialog has been cancelled.
            try {
                App.instance.exit()
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Losing focus, for example under another window, stops the ticks. Regaining it with seconds
     * left and no timer resumes from the current value rather than from 60; with 37 left, the next
     * tick shows "37s".
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        Logger.e("hasFocus:$hasFocus")
        isShow = hasFocus
        if (!hasFocus) stopTimer()
        else if (current_count_down > 0 && timer == null) startTimer(BindPhoneDialogDoCodeGoLambda(this), 0, 1000)
    }

    /**
     * Holds the dialog and the completion callback. The callback defaults to a no-op, and the
     * shown code only ever passes 0, after a successful bind.
     */
    class Builder {

        var context: Context
        var dialog: BindPhoneDialog
        var callback: ((Int) -> Unit) = {}

        constructor(context: Context, dialog: BindPhoneDialog) {
            this.context = context
            this.dialog = dialog
        }

        /**
         * Returns this so the callback can be set and show() called in one chain.
         */
        fun setCallbackChain(callback: ((Int) -> Unit)): Builder {
            this.callback = callback
            return this
        }

        /**
         * Disables back-key and outside-touch cancelling, so the dialog closes only via the cancel
         * icon, a successful bind or the double back press. isShow is set only if show() did not
         * throw.
         */
        fun show() {
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            try {
                dialog.show()
                dialog.isShow = true
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Kotlin runs property initializers and init blocks in textual order. Placing this last means
     * handler, timer and the counters are initialised before init() assigns handler; otherwise the
     * later `= null` initializer would overwrite it.
     */
    init {
        init()
    }
}
