/*
 * Reports an uploaded video-call snapshot to the server and acts on the verdict. invoke builds
 * token-based params with the snapshot URL, a creation time in seconds and the call's ssid, then
 * sends them with OkHttp to the snapshot endpoint. The reply is parsed as a SalacityModel. When
 * isSalacity is 1, the first hit shows the iv_warning image for five seconds, and any later hit
 * shows the model's hint and ends the call. onError tries to read the exception message as a model
 * and, if that works, sends it through onResponse, so both paths share the same verdict handling.
 */
package com.ralnevan.chujian.ui.activity.video

import android.app.Activity
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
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
import com.ralnevan.chujian.http.HttpUrl
import com.ralnevan.chujian.http.SalacityModel
import okhttp3.Call
import okhttp3.Response
import java.util.Date

internal class VideoCallDoSnap(
    val videoCallActivity: VideoCallActivity,
) : (String) -> Unit {
    val videoActivity get() = videoCallActivity

    override fun invoke(pictureUrl: String) {
        Logger.e("上传成功 $pictureUrl")
        val params = App.instance.createParamsByTokenAndUid()
        // Milliseconds are cut down to whole seconds by integer division; for example 12345678 ms
        // gives 12345.
        params["createTime"] = System.currentTimeMillis() / 1000
        params["pictureUrl"] = pictureUrl
        // The ssid ties the snapshot to the call that is running now.
        params["ssid"] = videoCallActivity.call.ssid

        // Reports the uploaded snapshot to the server for review
        val url = HttpUrl.call_videoSnap
        val header = App.instance.createHeader(params)
        val method = HMRequest.method
        // With no activity, the lifecycle checks below pass at once, and no toast is shown and no
        // loading dialog is cancelled.
        val activity: Activity? = null
        val needCallBack = HMRequest.baseNeedCallBack
        val needToastMSG = HMRequest.baseNeedToastMSG
        val cache = false
        // Every method other than GET becomes a POST, and it is sent as a JSON body only for
        // POST_JSON.
        val builder = when (method) {
            Method.GET -> OkHttpUtils.get()
            else -> OkHttpUtils.post(method == Method.POST_JSON)
        }
        for (key in params.keys) {
            // Each value goes through toString, so the numeric createTime is sent as text.
            builder.addParams(key, params[key].toString())
        }
        var headerLog = "\nheader:"
        for (key in header.keys) {
            builder.addHeader(key, header[key])
            headerLog = headerLog + key + "=" + header[key] + "&"
        }
        // This drops the trailing "&"; for example "\nheader:a=1&" becomes "\nheader:a=1". With no
        // headers it drops the ":" instead.
        headerLog = headerLog.substring(0, headerLog.length - 1)
        builder.addHeader("User-Agent", HMApp.deviceInfo.toString())
        // The full URL is used only for log lines and as the cache key.
        val fullURL = HMRequest.getFullURL(url, params)
        Logger.t("HMRequest").w("${Date()}\n$method\nurl:$fullURL$headerLog")
        val call = builder.url(url).build()
        call.connTimeOut(HMRequest.connTimeOut)
        call.readTimeOut(HMRequest.readTimeOut)
        call.writeTimeOut(HMRequest.writeTimeOut)
        call.execute(object : Callback<HMModel>() {
            override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
                try {
                    val body = response.body()
                    val text = body?.string()
                    Logger.t("HMRequest").w(text.toString())
                    Logger.t("HMRequest").json(text.toString())
                    // The reply is always parsed as SalacityModel, so the casts in onResponse
                    // hold. Any read or parse failure is logged and gives null.
                    return Gson().fromJson(text, SalacityModel::class.java)
                } catch (e: Exception) {
                    Logger.e(e.message.toString())
                    return null
                }
            }

            override fun onError(c: Call, e: Exception, id: Int) {
                call.setHasResponse(true)
                try {
                    // The error message may carry a JSON body. If it parses into a model, that
                    // model is handled as a normal response and the generic error path is skipped.
                    val model: HMModel? = Gson().fromJson(e.message, SalacityModel::class.java)
                    if (model != null) {
                        onResponse(model, id)
                        Logger.t("HMRequest").e("onError : " + e.message)
                        return
                    }
                } catch (e1: Exception) {
                    Logger.e(e1.message.toString())
                }
                Logger.t("HMRequest").e(Date().toString() + "\n" + method + "\n" + fullURL + headerLog + "\n" + e + "\n" + e.message)
                try {
                    // The parsed error text is shown only when a live activity exists and toasts
                    // are enabled.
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
                    if (activity == null || activity.isFinishing || !activity.isDestroyed) {
                    }
                }
            }

            override fun onResponse(response: HMModel, id: Int) {
                try {
                    call.setHasResponse(true)
                    // Even when checkResult rejects the reply, the same violation handling runs
                    // before the early return, so a flagged snapshot is still acted on. The cache
                    // step is skipped on that path.
                    if (!HMRequest.checkResult(needToastMSG, response, activity)) {
                        Logger.t("HMRequest").e("error\nurl:" + fullURL + headerLog + "\n" + GsonUtil.instance.toJson(response))
                        if (needCallBack) {
                            if (activity == null || (!activity.isFinishing && !activity.isDestroyed)) {
                                // This cast depends on parseNetworkResponse having built a
                                // SalacityModel.
                                val model = response as SalacityModel
                                if (model.isSalacity == 1) {
                                    // A count of zero marks the first offence. Raising it to one
                                    // makes any later flagged snapshot end the call.
                                    if (videoCallActivity.count_warning == 0) {
                                        videoCallActivity.count_warning++
                                        videoCallActivity.findViewById<ImageView>(R.id.iv_warning).visibility = View.VISIBLE
                                        // The warning image is hidden again after 5000 ms.
                                        videoCallActivity.runDelayed({ videoCallActivity.findViewById<ImageView>(R.id.iv_warning).visibility = View.GONE }, 5000)
                                    } else {
                                        videoCallActivity.showTipsWarning(model.hint)
                                        // The call is ended with code 8 and a violation reason
                                        // string.
                                        videoCallActivity.doCancelOrEnd(8, "通话违规")
                                    }
                                }
                            }
                        }
                        return
                    }
                    // cache is fixed to false, so no result is ever written to Cacher.
                    if (cache) {
                        Cacher.set(fullURL, response)
                    }
                    if (activity == null || (!activity.isFinishing && !activity.isDestroyed)) {
                        val model = response as SalacityModel
                        if (model.isSalacity == 1) {
                            // The first violation only shows a warning, a repeated one ends the call
                            if (videoCallActivity.count_warning == 0) {
                                videoCallActivity.count_warning++
                                videoCallActivity.findViewById<ImageView>(R.id.iv_warning).visibility = View.VISIBLE
                                videoCallActivity.runDelayed({ videoCallActivity.findViewById<ImageView>(R.id.iv_warning).visibility = View.GONE }, 5000)
                            } else {
                                videoCallActivity.showTipsWarning(model.hint)
                                videoCallActivity.doCancelOrEnd(8, "通话违规")
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Failures while handling the reply, including a failed cast, are swallowed.
                    // The stack trace is printed only in debug mode.
                    if (HMApp.debugMode) {
                        e.printStackTrace()
                    }
                    if (!TextUtils.isEmpty(e.message)) {
                        Logger.e("" + e.message)
                    }
                }
            }
        }, 3)
    }
}
