/*
 * Handles the HTTP reply of the request that starts a multi-party call, and drives the
 * MultiCallActivity from it. parseNetworkResponse reads and logs the body once and decodes it as
 * CallInitModel. onResponse marks the shared RequestCall as answered, runs HMRequest.checkResult
 * and may cache the reply. A reply with hm_valid stores its data on multiCall, registers the
 * user's uid and the callee ids on multiCall.call, calls checkCalling and schedules showCalling.
 * Any other reply clears multiCall.call, shows the reply's hint and finishes multiCall. onError
 * reuses onResponse when the exception message decodes as CallInitModel; otherwise it also clears
 * the call and finishes multiCall.
 */
package com.ralnevan.chujian.ui.activity.video.multi

import android.app.Activity
import android.text.TextUtils
import com.google.gson.Gson
import com.hm.library.app.Cacher
import com.hm.library.app.HMApp
import com.hm.library.base.BaseActivity
import com.hm.library.http.HMModel
import com.hm.library.http.HMRequest
import com.hm.library.http.Method
import com.hm.library.http.okhttp.request.RequestCall
import com.hm.library.util.GsonUtil
import com.orhanobut.logger.Logger
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.http.CallInitModel
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Response
import java.util.Date

class DoCallGo1(val call: RequestCall, val method: Method, val fullUrl: String, val headerLog: Ref.ObjectRef<String>, val url: String, val activity: Activity?, val needToastMSG: Boolean, val needCallBack: Boolean, val cache: Boolean, val multiCall: MultiCallActivity) :
    com.hm.library.http.okhttp.callback.Callback<HMModel>() {
    override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
        try {

            // The body is read once and kept, because a response body cannot be read a second
            // time.
            val string = response.body?.string();
            Logger.t("HMRequest").w(string.toString())
            Logger.t("HMRequest").json(string.toString())
            // Invalid JSON throws here; the catch logs it and null is returned.
            var model = Gson().fromJson(string, CallInitModel::class.java)
            return model
        } catch (e: Exception) {
            Logger.e(e.message.toString())
        }
        return null
    }

    override fun onError(c: Call, e: Exception, id: Int) {
        // This is set first, so the RequestCall counts as answered even if the steps below throw.
        call.hasResponse = true

        try {
            // If the exception message is the server's JSON reply, it is handled as a normal
            // response, and none of the error handling below runs.
            var model = Gson().fromJson(e.message, CallInitModel::class.java)
            model?.run {
                onResponse(model, id)
                Logger.t("HMRequest").e("onError : " + e.message)
                return
            }
        } catch (ee: Exception) {
            Logger.e(ee.message.toString())
        }

        Logger.t("HMRequest").e(Date().toString() + "\n" + method.toString() + "\n" + fullUrl + headerLog.element + "\n" + e.toString() + "\n" + e.message.toString())


        try {
            var msg = HMRequest.parse.parseError(url, e)
            //显示错误信息
            if (null != activity && !activity.isFinishing && !activity.isDestroyed) {
                if (needToastMSG) HMRequest.showMessage(activity, msg)

                if (activity is BaseActivity) {
                    activity.cancelLoading()
                }
            }
        } catch (ee: Exception) {
            Logger.e(ee.message.toString())
        }

        //后续处理
        if (needCallBack) {
            if (null == activity) {
                multiCall.call = null
                multiCall.showTipsWarning(null)

                multiCall.finish(500);

            } else if (activity.isFinishing || activity.isDestroyed) {

            } else {
                multiCall.call = null
                multiCall.showTipsWarning(null)

                multiCall.finish(500);

            }
        }


    }

    override fun onResponse(response: HMModel, id: Int) {


        try {

            call.hasResponse = true

            // With needCallBack, a rejected reply still starts or ends the call below; without it,
            // the reply is only logged.
            var result = HMRequest.checkResult(needToastMSG, response, activity)
            if (result == false) {
                Logger.t("HMRequest").e("error\nurl:" + fullUrl + headerLog.element + "\n" + GsonUtil.instance.toJson(response))
                //后续处理
                if (needCallBack) {
                    if (null == activity) {
                        response as CallInitModel
                        if (response.hm_valid) {
                            // data is stored on multiCall before setInOut and checkCalling run. If
                            // data is null, the !! on the next line throws, the catch logs it, and
                            // neither showCalling nor finish happens.
                            multiCall.data = response.data
                            // The ?. skips setInOut when multiCall.call is null, but checkCalling
                            // and the scheduled showCalling still run.
                            multiCall.call?.setInOut(App.getInstance().uid, response.data!!.get_calleeIds())
                            multiCall.checkCalling()

                            // showCalling runs later through runDelayed with 200, not right away.
                            // The return keeps the finish below from running.
                            multiCall.runDelayed({ multiCall.showCalling() }, 200);

                            return;
                        } else {
                            multiCall.call = null
                            // The server's hint is shown before the finish below runs.
                            multiCall.showTipsWarning(response?.hint)
                        }
                    } else if (activity.isFinishing || activity.isDestroyed) {
                        // For a finishing or destroyed activity, this returns before finish, so
                        // nothing is done.
                        return
                    } else {
                        response as CallInitModel
                        if (response.hm_valid) {
                            multiCall.data = response.data
                            multiCall.call?.setInOut(App.getInstance().uid, response.data!!.get_calleeIds())
                            multiCall.checkCalling()

                            multiCall.runDelayed({ multiCall.showCalling() }, 200);

                            return;
                        } else {
                            multiCall.call = null
                            multiCall.showTipsWarning(response?.hint)
                        }
                    }

                    // This is reached only when hm_valid is false and the activity is absent or
                    // alive.
                    multiCall.finish(500);
                }
                return
            }

            // The reply is cached only after checkResult accepts it.
            if (cache) {
                Cacher.set(fullUrl, response)
            }

            //后续处理
            if (null == activity) {
                response as CallInitModel
                if (response.hm_valid) {
                    multiCall.data = response.data
                    multiCall.call?.setInOut(App.getInstance().uid, response.data!!.get_calleeIds())
                    multiCall.checkCalling()

                    multiCall.runDelayed({ multiCall.showCalling() }, 200);

                    return;
                } else {
                    multiCall.call = null
                    multiCall.showTipsWarning(response?.hint)
                }
            } else if (activity.isFinishing || activity.isDestroyed) {
                return
            } else {
                response as CallInitModel
                if (response.hm_valid) {
                    multiCall.data = response.data
                    multiCall.call?.setInOut(App.getInstance().uid, response.data!!.get_calleeIds())
                    multiCall.checkCalling()

                    multiCall.runDelayed({ multiCall.showCalling() }, 200);

                    return;
                } else {
                    multiCall.call = null
                    multiCall.showTipsWarning(response?.hint)
                }
            }

            // This is reached only for a reply without hm_valid, because the valid path and the
            // finishing-activity path both return first.
            multiCall.finish(500);
        } catch (e: Exception) {
            // Failures such as a failed cast or the !! on null data are logged by message; the
            // stack trace is printed only in debug mode.
            if (HMApp.debugMode) e.printStackTrace()
            if (!TextUtils.isEmpty(e.message)) {
                var msg = StringBuilder()
                msg.append(e.message!!)

                Logger.e(msg.toString())
            }
        }
    }

}
