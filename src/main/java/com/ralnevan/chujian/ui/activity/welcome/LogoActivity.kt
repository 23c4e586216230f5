/*
 * Launch and login screen. On start it either auto-logs in with a stored or debug uid/challn pair,
 * or after a delay shows a login panel with one-key, SMS-code and WX login. Every successful path
 * goes through doLogin, which posts the uid and an auth code built from challn. doLoginResult then
 * retries with a fresh challn, falls back to the login panel, or passes the user data (after an
 * optional version check) to UserController.checkLogin before opening MainActivity. Shared fields
 * tie the steps together: isAgree gates every login, current_count_down gates the code button,
 * challnRetryCount caps retries, and the static instance lets delayed callbacks reach the activity
 * until it finishes.
 */
package com.ralnevan.chujian.ui.activity.welcome

import android.Manifest
import android.annotation.SuppressLint
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.view.isVisible
import com.chuanglan.shanyan_sdk.OneKeyLoginManager
import com.fm.openinstall.OpenInstall
import com.fm.openinstall.listener.AppInstallAdapter
import com.fm.openinstall.listener.AppWakeUpAdapter
import com.fm.openinstall.model.AppData
import com.google.gson.Gson
import com.hm.amap.location.LocationController
import com.hm.library.app.Cacher
import com.hm.library.app.Config
import com.hm.library.app.HMApp
import com.hm.library.base.BaseLogoActivity
import com.hm.library.expansion.then
import com.hm.library.http.HMRequest
import com.hm.library.http.Method
import com.hm.library.http.okhttp.OkHttpUtils
import com.hm.library.http.okhttp.callback.Callback
import com.hm.library.ui.resource.round.RoundCornerBorderButton
import com.hm.library.ui.resource.view.BaseDialog
import com.hm.library.util.ArgumentUtil
import com.hm.library.util.DeviceInfoUtil
import com.hm.onekey.login.OKLoginListener
import com.hm.onekey.login.OneKeyLoginController
import com.hm.third.login.wechat.WXLoginController
import com.orhanobut.logger.Logger
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.app.AppCode
import com.ralnevan.chujian.app.AppConfig
import com.ralnevan.chujian.config.OneKeyLoginConfig
import com.ralnevan.chujian.controller.UserController
import com.ralnevan.chujian.http.HttpUrl
import com.ralnevan.chujian.http.UidChalln
import com.ralnevan.chujian.http.UserLoginData
import com.ralnevan.chujian.http.UserLoginModel
import com.ralnevan.chujian.ui.activity.MainActivity
import com.ralnevan.chujian.ui.activity.WebActivity
import com.ralnevan.chujian.ui.helper.UIHelper
import java.util.Date
import okhttp3.Call
import okhttp3.Response
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.sdk27.coroutines.onLongClick
import org.jetbrains.anko.startActivity
import org.json.JSONObject

@SuppressLint("SetTextI18n")
class LogoActivity : BaseLogoActivity() {

    override fun setUIParams() {
        setFitSystemWindows(false)
        setSwipeBack(false)
        layoutResID = R.layout.activity_logo
        setDoubleClickToExit(true)

        // Stored statically so delayed runnables posted later, such as the ones in showLogin and
        // doLoginResult, can call back into this activity. finish clears it again.
        instance = this
        // Hands the list to the inherited permissions field. Only the base class reads it; this
        // class never checks any of these permissions itself.
        permissions = arrayListOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
        )
    }

    /**
     * Returns false to stop the base launch flow. It only reaches the base check when MainActivity
     * is not already running.
     */
    override fun checkParams(): Boolean {
        // A running MainActivity means the user is already inside the app, so this screen closes
        // without showing anything.
        if (MainActivity.instance != null) {
            //若MainActivity已启动，立即结束当前
            finish()
            return false
        }

        // A logout intent carries an optional message in the OBJ extra. When that extra is empty
        // or missing, a fixed re-login prompt is shown instead. The dialog cannot be cancelled,
        // but the rest of startup continues beneath it.
        if (intent.getStringExtra(ArgumentUtil.TYPE) == "logout") {
            var msg = intent.getStringExtra(ArgumentUtil.OBJ)
            if (TextUtils.isEmpty(msg)) msg = "登录状态已失效，请重新登录"
            BaseDialog(this, R.layout.v_my_base_dialog).getBuilder()
                .create()
                .setTitle("系统提示")
                .setMessage(msg)
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .setOnCenterClickListener("确认")
                .show()
        }

        return super.checkParams()
    }

    override fun initUI() {

        // Registered first so that install or wake-up data can be cached before any login request
        // is sent.
        doOpenInstall()

        // All listed views go to the onClick dispatcher below. The raw numeric id is dispatched in
        // the same branch as layout_agree, so tapping it also toggles agreement.
        bindClicker(
            R.id.tv_login_onekey,
            R.id.btn_get_code,
            R.id.btn_login,
            R.id.iv_login_wechat,
            R.id.layout_agree,
            2131165502,
            R.id.tv_user_agreement,
            R.id.tv_privacy_olicy
        )

        // The long-press environment dialog exists only in debug builds. The tap counter below is
        // attached in every build.
        if (App.instance.debugMode) {
            findViewById<ImageView>(R.id.iv_logo).onLongClick {
                UIHelper.showEnvironmentDialog(this@LogoActivity)
            }
        }

        // Each tap increments debug_count. On the 11th tap the count goes above 10, resets to 0,
        // and a message shows build and environment details. Any exception thrown while building
        // that text is swallowed.
        findViewById<ImageView>(R.id.iv_logo).onClick {
            try {
                debug_count += 1
                if (debug_count > 10) {
                    debug_count = 0
                    var str = "Mode:" + Config.EnvironmentName() + "\n"
                    str += "Agent:" + AppCode.agentName + "\n"
                    str += "Plat:" + App.defaultPlat + "\n"
                    str += "Name:" + App.app_name + "\n"
                    str += "Version:" + DeviceInfoUtil.getVersionName(this@LogoActivity) + "\n"
                    str += "Code:" + DeviceInfoUtil.getVersion(this@LogoActivity)
                    showTipsMessage(str)
                }
            } catch (e: Exception) {
            }
        }

        // Location is started early because doLogin reads the city code from the last location fix
        // and only falls back to a fixed code when none is available.
        LocationController.instanse!!.startLocation()

        // In debug mode a non-empty debug_user_id overrides the stored credentials and is paired
        // with a fixed challn. In every other case the pair stored on App is used, which may be
        // null.
        var challn =
            if (App.instance.debugMode && !TextUtils.isEmpty(App.debug_user_id)) UidChalln(App.debug_user_id, "123456") else App.instance.uidChalln

        if (challn != null && challn.valid) {
            isAutoLogin = true
            // isAgree must be set before doLogin runs, since doLogin returns early with a warning
            // when the agreement is not accepted.
            isAgree = true
            findViewById<ImageView>(R.id.iv_agree).setImageResource(R.mipmap.img_selected_circle)
            Logger.e("autoLogin:\nuid = ${challn.uid} ")

            doLogin(challn)
        } else {
            // Without valid credentials the notice layout fades in after 1500 ms, stays for 1000
            // ms, and then the login panel is shown.
            runDelayed({
                val layout_notice: RelativeLayout = findViewById(R.id.layout_notice)
                layout_notice.isVisible = true
                layout_notice.startAnimation(
                    AnimationUtils.loadAnimation(
                        this,
                        R.anim.alpha_in
                    )
                )
                // isAutoLogin is set only in the branch above, so here it is false. As a result
                // the agreement starts checked and showLogin runs.
                isAgree = !isAutoLogin
                findViewById<ImageView>(R.id.iv_agree).setImageResource(R.mipmap.img_selected_circle)
                layout_notice.postDelayed({ layout_notice.isVisible = false }, 1000)
                if (!isAutoLogin) showLogin()
            }, 1500)
        }

    }

    /**
     * Counts taps on the logo for the hidden info message. It is reset to 0 whenever the message
     * is shown.
     */
    private var debug_count = 0

    /**
     * Both callbacks feed the same handler. One fires when the app is opened from a link (the
     * wake-up intent), the other on first-install data, so the inviter can arrive by either route.
     */
    private fun doOpenInstall() {
        //app唤醒时获取OpenInstall数据进行处理
        OpenInstall.getWakeUp(this.intent, object : AppWakeUpAdapter() {
            override fun onWakeUp(appData: AppData?) {
                checkOpenInstall(appData)
            }
        })

        OpenInstall.getInstall(object : AppInstallAdapter() {
            override fun onInstall(installData: AppData?) {
                checkOpenInstall(installData)
            }
        })
    }

    /**
     * A null payload is ignored. Any JSON error, or a missing inviter key, ends silently inside
     * the catch, so nothing is cached in those cases.
     */
    private fun checkOpenInstall(appData: AppData?) {
        if (appData == null) return
        try {
            Logger.e("OpenInstall : installData = $appData")
            appData.channel//获取渠道信息
            val bindData: String = appData.data//获取自定义数据
            val json = JSONObject(bindData)
            val inviter = json.getString("inviter")
            // The inviter is only cached here. This class never reads inviter_id back.
            if (!TextUtils.isEmpty(inviter)) Cacher.set("inviter_id", inviter)
        } catch (e: Exception) {

        }
    }

    /**
     * Remaining seconds of the SMS resend countdown. A value of 0 or below means a code may be
     * requested again, and the initial -1 means no countdown has run yet.
     */
    var current_count_down = -1
    /**
     * Length of the countdown in seconds. getCode resets it to 60 on every successful code
     * request.
     */
    var code_count_down = 60
    /**
     * Guards against stacking duplicate watchers, because showLogin runs again after every failed
     * login.
     */
    private var textWatchersAdded = false

    /**
     * Shows the login panel and hides the launch layout. It also serves as the fallback target for
     * every failed or cancelled login path.
     */
    internal fun showLogin() {

        App.instance.updateUser()
        // Resetting the counter here gives each new login attempt its full set of challn retries
        // in doLoginResult.
        challnRetryCount = 0
        findViewById<RelativeLayout>(R.id.layout_login).isVisible = true
        findViewById<RelativeLayout>(R.id.layout_launch).isVisible = false
        findViewById<TextView>(R.id.tv_user_agreement).text = "${App.app_name}用户协议"
        if (!textWatchersAdded) {
            textWatchersAdded = true
            findViewById<EditText>(R.id.ed_mobile).addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    checkSubmit()
                }

            })
            findViewById<EditText>(R.id.ed_code).addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    checkSubmit()
                }

            })
        }
        // Called directly as well, because watchers only react to later edits and the fields may
        // already hold text.
        checkSubmit()

        // After 3000 ms one-key login is opened automatically. Going through the static instance
        // makes this a no-op if the activity has finished in the meantime.
        runDelayed({ instance?.loginByOnekey() }, 3000)

    }

    /**
     * The code button is enabled only when no countdown is running and the phone field holds
     * exactly 11 characters. For example, with 10 digits, or during a countdown value of 5, it
     * stays disabled.
     */
    private fun checkSubmit() {
        findViewById<RoundCornerBorderButton>(R.id.btn_code).isEnabled =
            (current_count_down <= 0 && findViewById<EditText>(R.id.ed_mobile).text.length == 11)
    }

    /**
     * Acceptance of the user agreement. doLogin and every login entry point check this first and
     * refuse to proceed while it is false.
     */
    var isAgree = false
    /**
     * True when startup found valid stored credentials. The WX failure paths read it so they do
     * not reopen the login panel during an automatic login.
     */
    private var isAutoLogin = false
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_login_onekey -> {
                loginByOnekey()
            }
            R.id.btn_get_code -> {
                getCode()
            }
            R.id.btn_login -> {
                loginByCode()
            }
            R.id.iv_login_wechat -> {
                loginByWechat()
            }
            2131165545 -> {
            }
            // Toggles acceptance and swaps the check icon. then() yields the selected icon when
            // isAgree is true and null otherwise, so the elvis operator picks the unselected icon.
            R.id.layout_agree, 2131165502 -> {
                isAgree = !isAgree
                findViewById<ImageView>(R.id.iv_agree)
                    .setImageResource(
                        isAgree.then(R.mipmap.img_selected_circle)
                            ?: R.mipmap.img_unselect_circle
                    )
            }
            R.id.tv_user_agreement -> {
                startActivity<WebActivity>(ArgumentUtil.URL to AppConfig.url_user_agreement)
            }
            R.id.tv_privacy_olicy -> {
                startActivity<WebActivity>(ArgumentUtil.URL to AppConfig.url_privacy_olicy)
            }
        }
    }

    /**
     * Requests an SMS code for the entered phone number and, on success, starts the resend
     * countdown shown on the code button.
     */
    private fun getCode() {
        val ed_mobile = findViewById<EditText>(R.id.ed_mobile)
        // UIHelper.checkPhone decides validity. When it returns false the method exits before any
        // loading indicator or request starts.
        if (!UIHelper.checkPhone(this, ed_mobile)) return

        showLoading()
        val params = App.instance.createParams()
        params["phone"] = ed_mobile.text

        val url = HttpUrl.system_getSmsCode
        val method = HMRequest.method
        val header = HMRequest.header
        val needToastMSG = HMRequest.baseNeedToastMSG
        // GET uses query parameters. Every other method posts, sending a JSON body only when the
        // method is POST_JSON.
        val builder = when (method) {
            Method.GET -> OkHttpUtils.get()
            else -> OkHttpUtils.post(method == Method.POST_JSON)
        }
        // Each parameter is sent as its toString() value, so the Editable from the text field is
        // sent as plain text.
        for (key in params.keys) {
            builder.addParams(key, params[key].toString())
        }
        var headerLog = "\nheader:"
        for (key in header.keys) {
            builder.addHeader(key, header[key])
            headerLog += key + "=" + header[key] + "&"
        }
        // Drops the trailing character of the log text. Headers {a=1} produce "\nheader:a=1&" and
        // become "\nheader:a=1", while an empty header map turns "\nheader:" into "\nheader".
        headerLog = headerLog.substring(0, headerLog.length - 1)
        builder.addHeader("User-Agent", HMApp.deviceInfo.toString())
        Logger.t("HMRequest").w("${Date()}\n$method\nurl:$url$headerLog")
        val call = builder.url(url).build()
        call.connTimeOut(HMRequest.connTimeOut)
        call.readTimeOut(HMRequest.readTimeOut)
        call.writeTimeOut(HMRequest.writeTimeOut)
        // 记录请求，已响应的先移除
        if (!isFinishing && !isDestroyed) {
            // Iterating from the end lets removeAt drop finished calls without shifting indices
            // that have not been visited yet. Any error here is ignored, so the request still
            // executes even if tracking fails.
            try {
                val callList = hmRequstCallList
                for (i in callList.size - 1 downTo 0) {
                    if (callList[i].hasResponsed()) callList.removeAt(i)
                }
                hmRequstCallList.add(call)
            } catch (e: Exception) {
            }
        }
        call.execute(object : Callback<String>() {
            // The non-null assertion makes a response without a body throw inside the callback
            // library instead of returning text.
            override fun parseNetworkResponse(response: Response, id: Int): String = response.body()!!.string()

            override fun onError(call: Call, e: Exception, id: Int) {
                hideLoading()
                if (needToastMSG) showTipsWarning("网络异常，请稍后再试")
            }

            override fun onResponse(response: String, id: Int) {
                hideLoading()
                try {
                    val json = JSONObject(response)
                    // A missing code field counts as -1, so only an explicit 0 is treated as
                    // success. Any other value shows the server hint, but only when toasts are
                    // enabled.
                    if (json.optInt("code", -1) == 0) {
                        code_count_down = 60
                        current_count_down = code_count_down
                        checkSubmit()
                        // Posts 60 runnables at 1 s, 2 s, up to 60 s. Each one decrements the
                        // count by one, so after 1 s the button shows 59 seconds, and at 60 s the
                        // count reaches 0, the resend text returns and checkSubmit re-enables the
                        // button.
                        for (i in 1..code_count_down) {
                            runDelayed({
                                current_count_down--
                                findViewById<RoundCornerBorderButton>(R.id.btn_code).text =
                                    if (current_count_down <= 0) "重新获取" else "${current_count_down}秒"
                                checkSubmit()
                            }, 1000L * i)
                        }
                    } else if (needToastMSG) {
                        showTipsWarning(json.optString("hint"))
                    }
                } catch (e: Exception) {
                    if (needToastMSG) showTipsWarning("网络异常，请稍后再试")
                }
            }
        }, 0)
    }

    /**
     * Exchanges the phone number and SMS code for a uid/challn pair, then continues with doLogin.
     * The loading indicator stays up on success until doLogin's own request finishes.
     */
    private fun loginByCode() {
        val ed_mobile = findViewById<EditText>(R.id.ed_mobile)
        if (!UIHelper.checkPhone(this, ed_mobile)) return

        val ed_code = findViewById<EditText>(R.id.ed_code)
        if (!UIHelper.checkCode(this, ed_code)) return
        // Agreement is checked only after both fields pass validation, so field errors are
        // reported first.
        if (!isAgree) {
            showTipsWarning("请先阅读并同意用户协议及隐私声明")
            return
        }

        // Unlike the plain showLoading calls elsewhere, this one passes a label and two false
        // flags.
        showLoading("登录中", false, false)
        val params = App.instance.createParams()
        params["phone"] = ed_mobile.text
        params["smsCode"] = ed_code.text

        val url = HttpUrl.login_smsRegister
        val method = HMRequest.method
        val header = HMRequest.header
        val needToastMSG = HMRequest.baseNeedToastMSG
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
            headerLog += key + "=" + header[key] + "&"
        }
        headerLog = headerLog.substring(0, headerLog.length - 1)
        builder.addHeader("User-Agent", HMApp.deviceInfo.toString())
        Logger.t("HMRequest").w("${Date()}\n$method\nurl:$url$headerLog")
        val call = builder.url(url).build()
        call.connTimeOut(HMRequest.connTimeOut)
        call.readTimeOut(HMRequest.readTimeOut)
        call.writeTimeOut(HMRequest.writeTimeOut)
        if (!isFinishing && !isDestroyed) {
            try {
                val callList = hmRequstCallList
                for (i in callList.size - 1 downTo 0) {
                    if (callList[i].hasResponsed()) callList.removeAt(i)
                }
                hmRequstCallList.add(call)
            } catch (e: Exception) {
            }
        }
        call.execute(object : Callback<String>() {
            override fun parseNetworkResponse(response: Response, id: Int): String = response.body()!!.string()

            override fun onError(call: Call, e: Exception, id: Int) {
                hideLoading()
                if (needToastMSG) showTipsWarning("网络异常，请稍后再试")
                // Any failure reopens the login panel, which also resets the challn retry count.
                showLogin()
            }

            override fun onResponse(response: String, id: Int) {
                try {
                    val json = JSONObject(response)
                    if (json.optInt("code", -1) == 0) {
                        val data = json.getJSONObject("data")
                        // Both uid and challn must be present in data. getString throws when
                        // either is missing, and that exception falls into the catch below and
                        // reopens the panel.
                        doLogin(UidChalln(data.getString("uid"), data.getString("challn")))
                    } else {
                        hideLoading()
                        showTipsWarning(json.optString("hint"))
                        showLogin()
                    }
                } catch (e: Exception) {
                    hideLoading()
                    if (needToastMSG) showTipsWarning("网络异常，请稍后再试")
                    showLogin()
                }
            }
        }, 0)
    }

    /**
     * retry marks the second attempt after a failed authorization, so the chain stops after one
     * automatic retry.
     */
    internal fun loginByOnekey(retry: Boolean = false) {
        if (!isAgree) {
            showTipsWarning("请先阅读并同意用户协议及隐私声明")
            return
        }

        showLoading()
        // The auth page theme is applied on every call, just before openLoginAuth.
        OneKeyLoginManager.getInstance().setAuthThemeConfig(OneKeyLoginConfig.styleConfig(this))
        OneKeyLoginController.openLoginAuth(true, object : OKLoginListener {
            // Results are handed to OnekeyLoginListener together with this activity and the retry
            // flag. That class decides how a successful result reaches doLogin.
            override fun onResult(code: Int, msg: String?) = OnekeyLoginListener(this@LogoActivity, retry).onResult(code, msg)
            fun getOneKeyLoginResult(success: Boolean, token: String) {
                hideLoading()
                if (!success || TextUtils.isEmpty(token)) {
                    showTipsWarning("获取授权失败，请重试")
                    if (!retry) runDelayed({ loginByOnekey(true) }, 550)
                }
            }
        })
    }

    /**
     * Without an authcode this only starts authorization through WXLoginController and returns.
     * With a non-empty authcode it exchanges the code on the server for a uid/challn pair.
     */
    fun loginByWechat(authcode: String? = null) {
        if (!isAgree) {
            showTipsWarning("请先阅读并同意用户协议及隐私声明")
            return
        }

        if (TextUtils.isEmpty(authcode)) {
            WXLoginController.instanse?.startAuth()
        } else {
            showLoading()
            val params = App.instance.createParams()
            // Safe to assert non-null here, because the isEmpty branch above has already handled
            // null and empty values.
            params["authcode"] = authcode!!

            val url = HttpUrl.login_wechatRegister
            val method = HMRequest.method
            val header = HMRequest.header
            val needToastMSG = HMRequest.baseNeedToastMSG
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
                headerLog += key + "=" + header[key] + "&"
            }
            headerLog = headerLog.substring(0, headerLog.length - 1)
            builder.addHeader("User-Agent", HMApp.deviceInfo.toString())
            Logger.t("HMRequest").w("${Date()}\n$method\nurl:$url$headerLog")
            val call = builder.url(url).build()
            call.connTimeOut(HMRequest.connTimeOut)
            call.readTimeOut(HMRequest.readTimeOut)
            call.writeTimeOut(HMRequest.writeTimeOut)
            if (!isFinishing && !isDestroyed) {
                try {
                    val callList = hmRequstCallList
                    for (i in callList.size - 1 downTo 0) {
                        if (callList[i].hasResponsed()) callList.removeAt(i)
                    }
                    hmRequstCallList.add(call)
                } catch (e: Exception) {
                }
            }
            call.execute(object : Callback<String>() {
                override fun parseNetworkResponse(response: Response, id: Int): String = response.body()!!.string()

                override fun onError(call: Call, e: Exception, id: Int) {
                    hideLoading()
                    if (needToastMSG) showTipsWarning("网络异常，请稍后再试")
                    // During an automatic login the panel is not reopened after a failure, so the
                    // launch layout stays on screen.
                    if (!isAutoLogin) showLogin()
                }

                override fun onResponse(response: String, id: Int) {
                    try {
                        val json = JSONObject(response)
                        if (json.optInt("code", -1) == 0) {
                            val data = json.getJSONObject("data")
                            doLogin(UidChalln(data.getString("uid"), data.getString("challn")))
                        } else {
                            hideLoading()
                            showTipsWarning(json.optString("hint"))
                            if (!isAutoLogin) showLogin()
                        }
                    } catch (e: Exception) {
                        hideLoading()
                        if (needToastMSG) showTipsWarning("网络异常，请稍后再试")
                        if (!isAutoLogin) showLogin()
                    }
                }
            }, 0)
        }
    }

    /**
     * Counts server requests for a fresh challn (code -11) in the current attempt. showLogin
     * resets it to 0.
     */
    private var challnRetryCount = 0
    /**
     * Upper bound on challn refreshes. The fourth -11 response in a row gives up and returns to
     * the login panel.
     */
    private var challnRetryMax = 3
    /**
     * Final login step shared by every login path. Empty uid or challn sends the user straight
     * back to the login panel without making a request.
     */
    internal fun doLogin(uidChalln: UidChalln?) {
        if (!isAgree) {
            showTipsWarning("请先阅读并同意用户协议及隐私声明")
            return
        }

        val uid = uidChalln?.uid
        val challn = uidChalln?.challn
        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(challn)) { showLogin();return }

        Logger.e("doLogin:\nuid = ${uidChalln?.uid}")
        val params = App.instance.createParams()
        params["uid"] = uid!!
        // The challn itself is not sent. UserController.authCode derives the authcode from the
        // pair.
        params["authcode"] = UserController.authCode(uidChalln)
        params["versionIndex"] = DeviceInfoUtil.getVersion(this)
        params["versionName"] = DeviceInfoUtil.getVersionName(this)
        try {
            params["model"] = HMApp.deviceInfo.device_modle
        } catch (e: Exception) {
            params["model"] = "unknown"
        }
        // Missing location data throws through the !! operators and falls back to a fixed city
        // code, so the request never waits for a location fix.
        try {
            params["cityCode"] = LocationController.instanse!!.location!!.cityCode
        } catch (e: Exception) {
            params["cityCode"] = "028"
        }

        val url = HttpUrl.login_userLogin
        val method = HMRequest.method
        val header = HMRequest.header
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
            headerLog += key + "=" + header[key] + "&"
        }
        headerLog = headerLog.substring(0, headerLog.length - 1)
        builder.addHeader("User-Agent", HMApp.deviceInfo.toString())
        Logger.t("HMRequest").w("${Date()}\n$method\nurl:$url$headerLog")
        val call = builder.url(url).build()
        call.connTimeOut(HMRequest.connTimeOut)
        call.readTimeOut(HMRequest.readTimeOut)
        call.writeTimeOut(HMRequest.writeTimeOut)
        if (!isFinishing && !isDestroyed) {
            try {
                val callList = hmRequstCallList
                for (i in callList.size - 1 downTo 0) {
                    if (callList[i].hasResponsed()) callList.removeAt(i)
                }
                hmRequstCallList.add(call)
            } catch (e: Exception) {
            }
        }
        call.execute(object : Callback<String>() {
            override fun parseNetworkResponse(response: Response, id: Int): String = response.body()!!.string()

            override fun onError(call: Call, e: Exception, id: Int) {
                // Both a network error and an unparseable body reach doLoginResult with a null
                // result, so they take the same retry-later path.
                hideLoading()
                doLoginResult(uidChalln, null)
            }

            override fun onResponse(response: String, id: Int) {
                hideLoading()
                val loginResult = try {
                    Gson().fromJson(response, UserLoginModel::class.java)
                } catch (e: Exception) {
                    null
                }
                doLoginResult(uidChalln, loginResult)
            }
        }, 3)
    }

    /**
     * Interprets the login response. Code 0 with valid data saves the pair and proceeds, -11
     * retries with the challn returned by the server, and any other code shows the hint and
     * reopens the login panel.
     */
    internal fun doLoginResult(uidChalln: UidChalln?, loginResult: UserLoginModel?) {
        // On a null result the panel is shown only after 1500 ms, through instance, so nothing
        // happens if the activity has finished by then.
        if (loginResult == null) {
            showTipsWarning("网络异常，请稍后再试")
            runDelayed({ instance?.showLogin() }, 1500)
        } else {
            val code = loginResult.code
            when (code) {
                0 -> {
                    val userLoginData = loginResult.data
                    // When code is 0 but the data is missing or invalid, nothing further happens:
                    // no message is shown and the panel is not reopened.
                    if (userLoginData?.valid == true) {
                        //保存用户信息
                        App.instance.updateUser(uidChalln)
                        //进入主页面
                        if (App.checkPGYUpdate) checkVersion(userLoginData) else {
                            // MainActivity opens only when checkLogin reports true through its
                            // callback. A false result leaves the user on this screen.
                            UserController.checkLogin(this, userLoginData) {
                                if (it) loginSuccess(userLoginData)
                            }
                        }
                    }
                }
                -11 -> {
                    // Example: with challnRetryCount at 3, a further -11 raises it to 4, which
                    // exceeds 3, so the expiry warning is shown instead of calling doLogin again.
                    val challn = loginResult.data?.challn
                    Logger.e("redo challn")
                    if (!TextUtils.isEmpty(challn)) {
                        if (++challnRetryCount > challnRetryMax) {
                            showTipsWarning("身份验证过期，请重新登录")
                            showLogin()
                        } else {
                            // The new challn is written into the same UidChalln object before
                            // retrying. A null uidChalln goes to doLogin and is sent back to the
                            // login panel there.
                            uidChalln?.challn = challn
                            doLogin(uidChalln)
                        }
                    } else {
                        showTipsWarning(loginResult.hint)
                        showLogin()
                    }
                }
                else -> {
                    showTipsWarning(loginResult.hint)
                    showLogin()
                }
            }
        }
    }

    /**
     * The user data argument is not used here. It only opens MainActivity and finishes, and finish
     * also clears the static instance.
     */
    internal fun loginSuccess(data: UserLoginData?) {
        startActivity<MainActivity>()
        finishWithoutAnim()
    }

    /**
     * Clearing instance before finishing turns any delayed instance?.showLogin or
     * instance?.loginByOnekey calls into no-ops.
     */
    override fun finish() {
        instance = null
        super.finish()
    }

    // *****************  检查版本更新  ***************************************************************
    private fun checkVersion(loginData: UserLoginData) {
        // Queries the version-check service with the configured keys and the current version name.
        // Whatever comes back, login then proceeds through UserController.checkLogin.
        val params = App.instance.createParams()
        params["_api_key"] = AppConfig.PGY_Api_Key
        params["appKey"] = AppConfig.PGY_App_Key
        params["buildVersion"] = DeviceInfoUtil.getVersionName(this)

        // The method is fixed to POST here, independent of the shared HMRequest method used by the
        // other requests.
        val url = "https://www.pgyer.com/apiv2/app/check"
        val method = Method.POST
        val header = HMRequest.header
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
            headerLog += key + "=" + header[key] + "&"
        }
        headerLog = headerLog.substring(0, headerLog.length - 1)
        builder.addHeader("User-Agent", HMApp.deviceInfo.toString())
        Logger.t("HMRequest").w("${Date()}\n$method\nurl:$url$headerLog")
        val call = builder.url(url).build()
        call.connTimeOut(HMRequest.connTimeOut)
        call.readTimeOut(HMRequest.readTimeOut)
        call.writeTimeOut(HMRequest.writeTimeOut)
        if (!isFinishing && !isDestroyed) {
            try {
                val callList = hmRequstCallList
                for (i in callList.size - 1 downTo 0) {
                    if (callList[i].hasResponsed()) callList.removeAt(i)
                }
                hmRequstCallList.add(call)
            } catch (e: Exception) {
            }
        }
        call.execute(object : Callback<String>() {
            override fun parseNetworkResponse(response: Response, id: Int): String = response.body()!!.string()

            override fun onError(call: Call, e: Exception, id: Int) {
                hideLoading()
                UserController.checkLogin(this@LogoActivity, loginData) {
                    if (it) loginSuccess(loginData)
                }
            }

            // The response body is not read, so an error and a successful reply both continue the
            // same way.
            override fun onResponse(response: String, id: Int) {
                hideLoading()
                UserController.checkLogin(this@LogoActivity, loginData) {
                    if (it) loginSuccess(loginData)
                }
            }
        }, 0)
    }

    /**
     * Static handle to the live activity, set in setUIParams and cleared in finish. Delayed
     * callbacks read it so they skip work once the activity has finished.
     */
    companion object {
        @SuppressLint("StaticFieldLeak")
        var instance: LogoActivity? = null
    }
}
