/*
 * Handles the HTTP reply of a request that reports a multi-party call's status, and turns it into
 * actions on the MultiCallActivity it is given. parseNetworkResponse reads the body once, logs it
 * and decodes it as RecordDataModel. onResponse then receives that model, marks the shared
 * RequestCall as answered, runs HMRequest.checkResult and may cache the reply. A data status of 2
 * is forwarded to multiCall.onResponsed as a MessageLocalData, a status of 3 marks multiCall as
 * ending and finishes it, and any other status does nothing. onError first tries to read the
 * exception message as the same model; if that works, it hands the model to onResponse instead of
 * reporting an error.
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
import com.ralnevan.chujian.config.MessageType
import com.ralnevan.chujian.db.model.MessageLocalData
import com.ralnevan.chujian.http.RecordDataModel
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Response
import java.util.Date

/**
 * The constructor values are only read. activity may be null: a null activity is handled the same
 * as a live one, while a finishing or destroyed activity gets no call handling.
 */
class CheckStatusGo1(val call: RequestCall, val method: Method, val fullUrl: String, val headerLog: Ref.ObjectRef<String>, val url: String, val activity: Activity?, val needToastMSG: Boolean, val needCallBack: Boolean, val cache: Boolean, val multiCall: MultiCallActivity) :
    com.hm.library.http.okhttp.callback.Callback<HMModel>() {
    override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
        try {

            // A response body can be read only once, so the text is kept in string and reused for
            // both log calls and for parsing; a null body shows as the text "null" in the logs.
            val string = response.body?.string();
            Logger.t("HMRequest").w(string.toString())
            Logger.t("HMRequest").json(string.toString())
            // A body that is not valid JSON for RecordDataModel throws here, the catch logs the
            // message, and the method returns null.
            var model = Gson().fromJson(string, RecordDataModel::class.java)
            return model
        } catch (e: Exception) {
            Logger.e(e.message.toString())
        }
        return null
    }

    override fun onError(c: Call, e: Exception, id: Int) {
        // This is set before anything else, so the RequestCall counts as answered even if decoding
        // or reporting below throws.
        call.hasResponse = true

        try {
            // When the exception message holds the server's JSON reply and it decodes, the normal
            // onResponse path handles it and no error is reported. A message that is not JSON
            // throws and falls through to the error reporting below.
            var model = Gson().fromJson(e.message, RecordDataModel::class.java)
            model?.run {
                onResponse(model, id)
                Logger.t("HMRequest").e("onError : " + e.message)
                return
            }
        } catch (ee: Exception) {
            Logger.e(ee.message.toString())
        }

        // The log line joins the current time, the method, the full URL with the accumulated
        // header text, and the exception.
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



            } else if (activity.isFinishing || activity.isDestroyed) {

            } else {

            }
        }


    }

    override fun onResponse(response: HMModel, id: Int) {


        try {

            call.hasResponse = true

            // checkResult returns false for a reply it rejects, and may show its own message when
            // needToastMSG is set. With needCallBack, a rejected reply is still inspected for its
            // status below.
            var result = HMRequest.checkResult(needToastMSG, response, activity)
            if (result == false) {
                Logger.t("HMRequest").e("error\nurl:" + fullUrl + headerLog.element + "\n" + GsonUtil.instance.toJson(response))
                //后续处理
                if (needCallBack) {
                    if (null == activity) {
                        // The cast throws ClassCastException if the reply is another HMModel type;
                        // the outer catch logs it and nothing else happens.
                        response as RecordDataModel
                        if (response.hm_valid && response.data != null) {
                            // Example: status 2 with answer 17 gives a record whose from is "17".
                            // A null answer gives the text "null", because toString is called on
                            // the nullable value.
                            if (response.data!!.status == 2) {
                                var record = MessageLocalData()
                                record.type = MessageType.TYPE_CALL_ANSWER_302;
                                record.from = response?.data?.answer.toString();
                                multiCall.onResponsed(record)

                                return
                            } else if (response.data!!.status == 3) {
                                // isEnding is set before finish, so it is already true while the
                                // activity closes.
                                multiCall.isEnding = true
                                multiCall.finish();
                                return
                            }
                        }
                    } else if (activity.isFinishing || activity.isDestroyed) {

                    } else {
                        response as RecordDataModel
                        if (response.hm_valid && response.data != null) {
                            if (response.data!!.status == 2) {
                                var record = MessageLocalData()
                                record.type = MessageType.TYPE_CALL_ANSWER_302;
                                record.from = response?.data?.answer.toString();
                                multiCall.onResponsed(record)

                                return
                            } else if (response.data!!.status == 3) {
                                multiCall.isEnding = true
                                multiCall.finish();
                                return
                            }
                        }
                    }
                }
                // A rejected reply never reaches the cache, and with needCallBack false it is
                // dropped after logging.
                return
            }

            // Only accepted replies are cached, keyed by the full URL.
            if (cache) {
                Cacher.set(fullUrl, response)
            }

            //后续处理
            if (null == activity) {
                response as RecordDataModel
                if (response.hm_valid && response.data != null) {
                    if (response.data!!.status == 2) {
                        var record = MessageLocalData()
                        record.type = MessageType.TYPE_CALL_ANSWER_302;
                        record.from = response?.data?.answer.toString();
                        multiCall.onResponsed(record)

                        return
                    } else if (response.data!!.status == 3) {
                        multiCall.isEnding = true
                        multiCall.finish();
                        return
                    }
                }
            } else if (activity.isFinishing || activity.isDestroyed) {

            } else {
                response as RecordDataModel
                if (response.hm_valid && response.data != null) {
                    if (response.data!!.status == 2) {
                        var record = MessageLocalData()
                        record.type = MessageType.TYPE_CALL_ANSWER_302;
                        record.from = response?.data?.answer.toString();
                        multiCall.onResponsed(record)

                        return
                    } else if (response.data!!.status == 3) {
                        multiCall.isEnding = true
                        multiCall.finish();
                        return
                    }
                }
            }
        } catch (e: Exception) {
            // Errors from the handling above, such as a failed cast, end here. Only the message is
            // logged, and the stack trace is printed only in debug mode.
            if (HMApp.debugMode) e.printStackTrace()
            if (!TextUtils.isEmpty(e.message)) {
                var msg = StringBuilder()
                msg.append(e.message!!)

                Logger.e(msg.toString())
            }
        }
    }

}
