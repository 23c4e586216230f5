/*
 * Lets the user submit a real name and ID card number for real-name verification, then closes the
 * screen once the server accepts it. setUIParams sets the blue title bar, and initUI wires the
 * submit button to doBind through a one-second click guard. doBind checks both fields, shows a
 * loading dialog, sends the request through the shared HMRequest settings and records the call on
 * the activity. Its callback dismisses the loading dialog and, on a valid reply, marks the cached
 * user as verified and finishes. onKeyDown asks for confirmation before Back leaves the screen.
 */
package com.ralnevan.chujian.ui.activity.moment

import android.app.Activity
import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.Checkable
import android.widget.EditText
import com.google.gson.Gson
import com.hm.library.app.Cacher
import com.hm.library.app.HMApp
import com.hm.library.base.BaseActivity
import com.hm.library.expansion.lastClickTime
import com.hm.library.expansion.length
import com.hm.library.expansion.showSoftInput
import com.hm.library.http.HMModel
import com.hm.library.http.HMRequest
import com.hm.library.http.Method
import com.hm.library.http.okhttp.OkHttpUtils
import com.hm.library.http.okhttp.builder.OkHttpRequestBuilder
import com.hm.library.http.okhttp.callback.Callback
import com.hm.library.ui.resource.round.RoundCornerBorderButton
import com.hm.library.ui.resource.view.BaseDialog
import com.hm.library.util.GsonUtil
import com.orhanobut.logger.Logger
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.http.BaseModel
import com.ralnevan.chujian.http.HttpUrl
import java.util.Date
import okhttp3.Call
import okhttp3.Response

/**
 * 实名认证
 */
class RealNameAuthActivity : BaseActivity() {

    override fun setUIParams() {
        layoutResID = R.layout.activity_realname_auth
        isImmersedStatusbar = true
        isHideActionBar = false
        isFitSystemWindows = true
        isStatusBarDarkTheme = false
        statusBarBgColor = Color.parseColor("#ff41b8f3")
        titleStyle = Gravity.CENTER
        // -0x1 is 0xFFFFFFFF, which is opaque white for the title text.
        customerTitleColor = -0x1
        isSwipeBack = false
        navigationColor = Color.parseColor("#ff41b8f3")
        navigationIcon = R.mipmap.img_back_white
    }

    override fun initUI() {
        title = "实名认证"

        val btnBind: View = findViewById<RoundCornerBorderButton>(R.id.btn_bind)
        // 1 秒内的重复点击忽略
        btnBind.setOnClickListener {
            val currentTimeMillis = System.currentTimeMillis()
            // A click passes only if more than 1000 ms have passed since the last accepted click,
            // or if the view is Checkable. For example, clicks at 0 ms and 800 ms run doBind once,
            // and a click at 1200 ms runs it again.
            if (currentTimeMillis - btnBind.lastClickTime > 1000L || btnBind is Checkable) {
                btnBind.lastClickTime = currentTimeMillis
                doBind()
            }
        }

        // The click listener is attached before the base initUI runs.
        super.initUI()

    }


    /**
     *  提交实名认证
     */
    private fun doBind() {
        val realName = findViewById<EditText>(R.id.ed_name).text.toString()
        val idCard = findViewById<EditText>(R.id.ed_idcard).text.toString()

        // The name must pass the length(2, 10) check, so a one-character name is rejected. On any
        // failed check, focus and the soft keyboard go to the field at fault.
        if (!realName.length(2, 10)) {
            showTipsWarning("请输入正确的姓名")
            findViewById<EditText>(R.id.ed_name).showSoftInput(true)
            return
        }
        // 姓名只能由汉字组成
        realName.forEach {
            // Every character's code must lie from 19968 through 40868, the Chinese-character
            // range the comment above refers to. A Latin "A" (65) or a space (32) fails, so the
            // whole name is rejected.
            if (it.code !in 19968 until 40869) {
                showTipsWarning("请输入正确的姓名")
                findViewById<EditText>(R.id.ed_name).showSoftInput(true)
                return
            }
        }
        if (!idCard.length(15, 18)) {
            showTipsWarning("请输入正确的身份证号码")
            findViewById<EditText>(R.id.ed_idcard).showSoftInput(true)
            return
        }

        // Both later paths, the response and the error, call cancelLoading to close this dialog.
        showLoading("请稍候", false, false)

        val map = App.getInstance().createParamsByTokenAndUid()
        map["realName"] = realName
        // The ID number is uppercased before sending, so a typed "x" goes out as "X".
        map["idCard"] = idCard.toUpperCase()

        val url = HttpUrl.system_realNameAuth
        val header = App.getInstance().createHeader(map)
        val activity: Activity? = this
        // The HTTP method and toast behaviour come from the global HMRequest settings. Method.GET
        // builds a GET request, and every other method builds a POST, sent as JSON only for
        // POST_JSON.
        val method = HMRequest.method
        val needToastMSG = HMRequest.baseNeedToastMSG
        val needCallBack = true
        val cache = false

        val builder: OkHttpRequestBuilder<*> = when (method) {
            Method.GET -> OkHttpUtils.get()
            else -> OkHttpUtils.post(method == Method.POST_JSON)
        }
        for (key in map.keys) {
            // Every parameter is added as a string, including the token and uid fields that
            // createParamsByTokenAndUid puts in.
            builder.addParams(key, map[key].toString())
        }
        var headerLog = "\nheader:"
        for (key in header.keys) {
            builder.addHeader(key, header[key])
            headerLog = headerLog + key + "=" + header[key] + "&"
        }
        // This drops the last character. With headers it is the trailing "&", so "\nheader:a=1&"
        // becomes "\nheader:a=1". With no headers it is the ":".
        headerLog = headerLog.substring(0, headerLog.length - 1)
        // User-Agent is set after the signed headers, as the text form of HMApp.deviceInfo.
        builder.addHeader("User-Agent", HMApp.deviceInfo.toString())

        val fullURL = HMRequest.getFullURL(url, map)
        Logger.t("HMRequest").w("${Date()}\n$method\nurl:$fullURL$headerLog")

        val call = builder.url(url).build()
        call.connTimeOut(HMRequest.connTimeOut)
        call.readTimeOut(HMRequest.readTimeOut)
        call.writeTimeOut(HMRequest.writeTimeOut)

        if (activity is BaseActivity) {
            if (!activity.isFinishing && !activity.isDestroyed) {
                try {
                    // 移除已经响应过的请求，再记录本次请求
                    val callList = activity.hmRequstCallList
                    // The loop walks backwards so that removeAt does not shift entries it has yet
                    // to visit. Calls that have already responded are pruned before this call is
                    // added.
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
            override fun onResponse(response: HMModel, id: Int) {
                try {
                    // The call is flagged as answered first, so the next doBind prunes it from
                    // hmRequstCallList.
                    call.setHasResponse(true)
                    // When checkResult fails, the error is logged, but with needCallBack true the
                    // reply then takes the same path as a passing one. That path casts it to
                    // BaseModel and closes the loading dialog, and it acts only when hm_valid is
                    // true.
                    if (!HMRequest.checkResult(needToastMSG, response, activity)) {
                        Logger.t("HMRequest").e("error\nurl:$fullURL$headerLog\n" + GsonUtil.instance.toJson(response))
                        if (needCallBack) {
                            if (activity == null || !activity.isFinishing && !activity.isDestroyed) {
                                val bean = response as BaseModel
                                this@RealNameAuthActivity.cancelLoading()
                                if (!bean.hm_valid) {
                                    return
                                }
                                showTipsSuccess(bean.hint)
                                //实名认证成功
                                App.getInstance().userInfo?.realName = 1
                                finishWithoutAnim()
                            }
                        }
                        return
                    }
                    // cache is fixed at false, so no response is stored in Cacher.
                    if (cache) {
                        Cacher.set(fullURL, response)
                    }
                    if (activity == null || !activity.isFinishing && !activity.isDestroyed) {
                        val bean = response as BaseModel
                        this@RealNameAuthActivity.cancelLoading()
                        if (!bean.hm_valid) {
                            return
                        }
                        showTipsSuccess(bean.hint)
                        //实名认证成功
                        App.getInstance().userInfo?.realName = 1
                        finishWithoutAnim()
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

            @Throws(Exception::class)
            override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
                try {
                    // The body is read once and logged twice, as raw text and as formatted JSON. A
                    // null body gives a null model, and malformed JSON gives null through the
                    // catch.
                    val body = response.body()?.string()
                    Logger.t("HMRequest").w(body.toString())
                    Logger.t("HMRequest").json(body.toString())
                    return Gson().fromJson(body, BaseModel::class.java)
                } catch (e: Exception) {
                    Logger.e(e.message.toString())
                    return null
                }
            }

            override fun onError(c: Call, e: Exception, id: Int) {
                call.setHasResponse(true)
                try {
                    // Some errors carry a JSON body as their message. If it parses into a
                    // BaseModel, the error is handled as a normal response through onResponse.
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
                    // For errors with no parsable body, parseError builds the message to show,
                    // which is toasted only when needToastMSG is set.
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
                    // With needCallBack fixed at true, the loading dialog is closed a second time
                    // here, even when the block above already did.
                    if (activity == null || !activity.isFinishing && !activity.isDestroyed) {
                        this@RealNameAuthActivity.cancelLoading()
                    }
                }
            }
        }, 0)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back is intercepted and returns true, so the screen closes only when the user picks the
        // "放弃" button in the dialog. The "继续绑定" button just dismisses the dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            BaseDialog(this, R.layout.v_my_base_dialog).builder
                .create()
                .setTitle("温馨提示")
                .setMessage("是否放弃绑定？")
                .setCancelable(true)
                .setCanceledOnTouchOutside(true)
                .setOnLeftClickListener("放弃", View.OnClickListener {
                    finish(500)
                })
                .setOnRightClickListener("继续绑定", View.OnClickListener {
                })
                .show()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
