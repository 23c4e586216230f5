/*
 * Handles the reply to the request for a code on LogoActivity. The raw body is logged and parsed
 * into a BaseModel. An error whose message is itself BaseModel JSON is rerouted into onResponse,
 * and any other error is logged and reported through HMRequest. A handled response clears the code
 * field, and when hm_valid is set it restarts the btn_code countdown; a response that fails
 * HMRequest.checkResult gets this handling only when needCallBack is set. Both callbacks set
 * call.hasResponse before anything else.
 */
package com.ralnevan.chujian.ui.activity.welcome

import android.app.Activity
import android.text.TextUtils
import android.widget.EditText
import com.google.gson.Gson
import com.hm.library.app.Cacher
import com.hm.library.app.HMApp
import com.hm.library.base.BaseActivity
import com.hm.library.expansion.showSoftInput
import com.hm.library.http.HMModel
import com.hm.library.http.HMRequest
import com.hm.library.http.Method
import com.hm.library.http.okhttp.callback.Callback
import com.hm.library.http.okhttp.request.RequestCall
import com.hm.library.ui.resource.round.RoundCornerBorderButton
import com.hm.library.util.GsonUtil
import com.orhanobut.logger.Logger
import com.ralnevan.chujian.R
import com.ralnevan.chujian.http.BaseModel
import java.util.Date
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Response

/**
 * activity is the page used for toasts and lifecycle checks, while logoActivity owns the code
 * field, the button and the countdown state that the UI work changes.
 */
class GetCodeCallback(
    private val call: RequestCall,
    private val method: Method,
    private val fullUrl: String,
    private val headerLog: Ref.ObjectRef<*>,
    private val url: String,
    private val activity: Activity?,
    private val needToastMSG: Boolean,
    private val needCallBack: Boolean,
    private val cache: Boolean,
    internal val logoActivity: LogoActivity
) : Callback<HMModel>() {

    /**
     * The body is logged twice, as plain text and as formatted JSON, before parsing; any exception
     * while reading or parsing yields null.
     */
    override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
        return try {
            val str = response.body()?.string()
            Logger.t("HMRequest").w(str.toString())
            Logger.t("HMRequest").json(str.toString())
            Gson().fromJson(str, BaseModel::class.java)
        } catch (e: Exception) {
            Logger.e(e.message.toString())
            null
        }
    }

    override fun onError(c: Call, e: Exception, id: Int) {
        // Set before any parsing, so it holds on every exit path below, including the early
        // return.
        call.hasResponse = true
        try {
            // A failure may carry the server's JSON as its message; if it parses to a BaseModel,
            // it goes through onResponse and no error toast is shown here. Invalid JSON throws, is
            // logged, and handling falls through.
            val baseModel = Gson().fromJson(e.message, BaseModel::class.java)
            if (baseModel != null) {
                onResponse(baseModel, id)
                Logger.t("HMRequest").e("onError : ${e.message}")
                return
            }
        } catch (e1: Exception) {
            Logger.e(e1.message.toString())
        }
        // Logged one per line: timestamp, HTTP method, URL followed by the header log text, the
        // exception, and its message.
        Logger.t("HMRequest").e("${Date()}\n$method\n$fullUrl${headerLog.element}\n$e\n${e.message}")
        try {
            // The toast and the loading cancel run only while activity is alive; any exception
            // from them is logged and swallowed.
            val error = HMRequest.parse.parseError(url, e)
            if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                if (needToastMSG) {
                    HMRequest.showMessage(activity, error)
                }
                if (activity is BaseActivity) {
                    activity.cancelLoading()
                }
            }
        } catch (e1: Exception) {
            Logger.e(e1.message.toString())
        }

        // With a null activity, logoActivity's loading is cancelled whenever needCallBack is set;
        // with a given activity, only while that activity is alive.
        if (needCallBack && (activity == null || (!activity.isFinishing && !activity.isDestroyed))) {
            logoActivity.cancelLoading()
        }
    }

    override fun onResponse(response: HMModel, id: Int) {
        try {
            call.hasResponse = true
            // checkResult decides success; only successful responses are cached, keyed by fullUrl.
            if (HMRequest.checkResult(needToastMSG, response, activity)) {
                if (cache)
                    Cacher.set(fullUrl, response)

                if (activity == null) {
                    // A response that is not a BaseModel throws here and ends in the catch at the
                    // bottom, leaving the UI untouched.
                    val model = response as BaseModel

                    logoActivity.cancelLoading()
                    // The code field is emptied on every handled response; only the countdown
                    // depends on hm_valid.
                    logoActivity.findViewById<EditText>(R.id.ed_code).setText("")
                    if (model.hm_valid) {
                        logoActivity.findViewById<EditText>(R.id.ed_code).showSoftInput()
                        logoActivity.showTipsSuccess(model.hint)
                        logoActivity.stopTimer()
                        // Example: with code_count_down at 3, ticks show 3s and 2s. The third tick
                        // writes 1s, reaches 0, stops the timer, sets -1 and replaces the text
                        // with the request label in the same call.
                        logoActivity.current_count_down = logoActivity.code_count_down
                        // The button stays disabled until a tick sees the count reach zero.
                        logoActivity.findViewById<RoundCornerBorderButton>(R.id.btn_code).isEnabled = false
                        // Same tick logic as CountdownTick, inlined and passed to startTimer with
                        // 0L and 1000L.
                        logoActivity.startTimer({
                            logoActivity.findViewById<RoundCornerBorderButton>(R.id.btn_code).text = "${logoActivity.current_count_down}s"
                            logoActivity.current_count_down--
                            if (logoActivity.current_count_down <= 0) {
                                logoActivity.stopTimer()
                                logoActivity.current_count_down = -1
                                logoActivity.findViewById<RoundCornerBorderButton>(R.id.btn_code).isEnabled = true
                                logoActivity.findViewById<RoundCornerBorderButton>(R.id.btn_code).text = "获取验证码"
                            }
                        }, 0L, 1000L)
                    }
                } else {
                    // A finishing or destroyed activity ends handling here, before any UI change;
                    // the null-activity branch above has no such check.
                    if (activity.isFinishing || activity.isDestroyed) {
                        return
                    }
                    val model = response as BaseModel

                    logoActivity.cancelLoading()
                    logoActivity.findViewById<EditText>(R.id.ed_code).setText("")
                    if (model.hm_valid) {
                        logoActivity.findViewById<EditText>(R.id.ed_code).showSoftInput()
                        logoActivity.showTipsSuccess(model.hint)
                        logoActivity.stopTimer()
                        logoActivity.current_count_down = logoActivity.code_count_down
                        logoActivity.findViewById<RoundCornerBorderButton>(R.id.btn_code).isEnabled = false
                        logoActivity.startTimer({
                            logoActivity.findViewById<RoundCornerBorderButton>(R.id.btn_code).text = "${logoActivity.current_count_down}s"
                            logoActivity.current_count_down--
                            if (logoActivity.current_count_down <= 0) {
                                logoActivity.stopTimer()
                                logoActivity.current_count_down = -1
                                logoActivity.findViewById<RoundCornerBorderButton>(R.id.btn_code).isEnabled = true
                                logoActivity.findViewById<RoundCornerBorderButton>(R.id.btn_code).text = "获取验证码"
                            }
                        }, 0L, 1000L)
                    }
                }
            } else {
                // A rejected response is logged in serialized form. Without needCallBack, the
                // field, loading state and countdown are left untouched.
                Logger.t("HMRequest").e("error\nurl:$fullUrl${headerLog.element}\n${GsonUtil.instance.toJson(response)}")
                if (needCallBack) {
                    if (activity == null) {
                        val model = response as BaseModel

                        logoActivity.cancelLoading()
                        logoActivity.findViewById<EditText>(R.id.ed_code).setText("")
                        if (model.hm_valid) {
                            logoActivity.findViewById<EditText>(R.id.ed_code).showSoftInput()
                            logoActivity.showTipsSuccess(model.hint)
                            logoActivity.stopTimer()
                            logoActivity.current_count_down = logoActivity.code_count_down
                            logoActivity.findViewById<RoundCornerBorderButton>(R.id.btn_code).isEnabled = false
                            logoActivity.startTimer({
                                logoActivity.findViewById<RoundCornerBorderButton>(R.id.btn_code).text = "${logoActivity.current_count_down}s"
                                logoActivity.current_count_down--
                                if (logoActivity.current_count_down <= 0) {
                                    logoActivity.stopTimer()
                                    logoActivity.current_count_down = -1
                                    logoActivity.findViewById<RoundCornerBorderButton>(R.id.btn_code).isEnabled = true
                                    logoActivity.findViewById<RoundCornerBorderButton>(R.id.btn_code).text = "获取验证码"
                                }
                            }, 0L, 1000L)
                        }
                    } else {
                        // Same lifecycle check and UI handling as the success path.
                        if (activity.isFinishing || activity.isDestroyed) {
                            return
                        }
                        val model = response as BaseModel

                        logoActivity.cancelLoading()
                        logoActivity.findViewById<EditText>(R.id.ed_code).setText("")
                        if (model.hm_valid) {
                            logoActivity.findViewById<EditText>(R.id.ed_code).showSoftInput()
                            logoActivity.showTipsSuccess(model.hint)
                            logoActivity.stopTimer()
                            logoActivity.current_count_down = logoActivity.code_count_down
                            logoActivity.findViewById<RoundCornerBorderButton>(R.id.btn_code).isEnabled = false
                            logoActivity.startTimer({
                                logoActivity.findViewById<RoundCornerBorderButton>(R.id.btn_code).text = "${logoActivity.current_count_down}s"
                                logoActivity.current_count_down--
                                if (logoActivity.current_count_down <= 0) {
                                    logoActivity.stopTimer()
                                    logoActivity.current_count_down = -1
                                    logoActivity.findViewById<RoundCornerBorderButton>(R.id.btn_code).isEnabled = true
                                    logoActivity.findViewById<RoundCornerBorderButton>(R.id.btn_code).text = "获取验证码"
                                }
                            }, 0L, 1000L)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Exceptions from any branch end here: the stack trace is printed only in debug mode,
            // and the message is logged only when it is non-empty.
            if (HMApp.debugMode)
                e.printStackTrace()

            if (!TextUtils.isEmpty(e.message))
                Logger.e("" + e.message)
        }

    }
}
