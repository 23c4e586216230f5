/*
 * Polls the status of a video call for VideoCallActivity. The raw body is parsed into a
 * RecordDataModel, and both the error and success paths end in onResponse, which reads data.status
 * and drives the activity. A status of 2 while the call is still before the answered state injects
 * a TYPE_CALL_ANSWER_302 message into onReceiveMessage. A status of 3 marks the activity as ending
 * and finishes it, and other statuses change nothing. onError and onResponse both first call
 * setHasResponse(true) on the RequestCall, and a finishing or destroyed host activity stops
 * further handling.
 */
package com.ralnevan.chujian.ui.activity.video

import android.app.Activity
import android.text.TextUtils
import com.google.gson.Gson
import com.hm.library.app.Cacher
import com.hm.library.app.HMApp
import com.hm.library.base.BaseActivity
import com.hm.library.http.HMModel
import com.hm.library.http.HMRequest
import com.hm.library.http.Method
import com.hm.library.http.okhttp.callback.Callback
import com.hm.library.http.okhttp.request.RequestCall
import com.hm.library.util.GsonUtil
import com.orhanobut.logger.Logger
import com.ralnevan.chujian.config.MessageType
import com.ralnevan.chujian.db.model.MessageLocalData
import com.ralnevan.chujian.http.RecordData
import com.ralnevan.chujian.http.RecordDataModel
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Response
import java.util.Date

/**
 * When activity is null, the status is applied to videoCallActivity with no lifecycle check.
 * headerLog is read through its element only when logging, so the value it holds at that moment is
 * what gets printed.
 */
class CheckStatusCallback(
    private val call: RequestCall,
    private val method: Method,
    private val fullUrl: String,
    private val headerLog: Ref.ObjectRef<String>,
    private val url: String,
    private val activity: Activity?,
    private val needToastMSG: Boolean,
    private val needCallBack: Boolean,
    private val cache: Boolean,
    private val videoCallActivity: VideoCallActivity
) : Callback<HMModel>() {

    /**
     * Reads the body once as a string, logs it both raw and as JSON, then deserializes it. Any
     * failure, such as an unreadable body or malformed JSON, is logged and turned into a null
     * result instead of being thrown.
     */
    override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
        try {
            // A missing body leaves s null; the logs then print "null" and Gson returns null for a
            // null string.
            val s = response.body()?.string()
            Logger.t("HMRequest").w(s.toString())
            Logger.t("HMRequest").json(s.toString())
            return Gson().fromJson<RecordDataModel>(s, RecordDataModel::class.java)
        } catch (e: Exception) {
            Logger.e(e.message.toString())
        }
        return null
    }

    override fun onError(c: Call, e: Exception, id: Int) {
        call.setHasResponse(true)
        // The error message may carry a model body; handle it as a normal response if so
        try {
            // Gson gives null for a null message, so only a message that parses as JSON reaches
            // onResponse; non-JSON text throws and is logged by the catch below.
            val userMap = Gson().fromJson<RecordDataModel>(e.message, RecordDataModel::class.java)
            if (userMap != null) {
                onResponse(userMap, id)
                Logger.t("HMRequest").e("onError : ${e.message}")
                return
            }
        } catch (er: Exception) {
            Logger.e(er.message.toString())
        }
        Logger.t("HMRequest")
            .e("${Date()}\n${method}\n${fullUrl}${headerLog.element}\n${e}\n${e.message}")
        try {
            // A failure in parseError or showMessage is caught here, so it skips the toast and
            // cancelLoading without ending onError.
            val msg = HMRequest.parse.parseError(url, e)
            activity?.let {
                if (it.isFinishing || it.isDestroyed) {
                    // This return leaves onError itself, not just the let block, so nothing after
                    // it runs for a finishing activity.
                    return
                }
                if (needToastMSG) {
                    HMRequest.showMessage.invoke(it, msg)
                }
                if (it is BaseActivity) {
                    it.cancelLoading()
                }
            }
        } catch (er: Exception) {
            Logger.e(er.message.toString())
        }
        if (needCallBack) {
            activity?.let {
                if (it.isFinishing || it.isDestroyed) {
                    return
                }
            }
        }
    }

    override fun onResponse(response: HMModel, id: Int) {
        try {
            call.setHasResponse(true)
            // When checkResult returns false, the status is still acted on, but only if
            // needCallBack is set. Caching is skipped on this path.
            if (!HMRequest.checkResult(needToastMSG, response, activity)) {
                Logger.t("HMRequest").e("error\nurl:${fullUrl}${headerLog.element}\n${GsonUtil.instance.toJson(response)}")
                if (needCallBack) {
                    if (activity == null) {
                        // The cast expects a RecordDataModel from parseNetworkResponse or onError;
                        // any other HMModel throws here and ends in the outer catch.
                        val model = response as RecordDataModel
                        // An invalid model or one without data is ignored.
                        if (!model.hm_valid || model.data == null) {
                            return
                        }
                        // With status 2 and current_status below TYPE_CALL_ANSWER_302, a synthetic
                        // answer message is sent. Once current_status is at or above it, a later
                        // status 2 falls to the next check and returns, so the answer is not
                        // re-sent on each poll.
                        if (model.data!!.status == 2 && videoCallActivity.call.current_status < MessageType.TYPE_CALL_ANSWER_302) {
                            val data = MessageLocalData()
                            data.type = MessageType.TYPE_CALL_ANSWER_302
                            videoCallActivity.onReceiveMessage(data)
                            return
                        }
                        // Only status 3 goes on to end the call; any other value is dropped here.
                        if (model.data!!.status != 3) {
                            return
                        }
                        videoCallActivity.isEnding = true
                        videoCallActivity.finish()
                    } else {
                        if (activity.isFinishing || activity.isDestroyed) {
                            return
                        }
                        val model = response as RecordDataModel
                        if (!model.hm_valid || model.data == null) {
                            return
                        }
                        if (model.data!!.status == 2 && videoCallActivity.call.current_status < MessageType.TYPE_CALL_ANSWER_302) {
                            val data = MessageLocalData()
                            data.type = MessageType.TYPE_CALL_ANSWER_302
                            videoCallActivity.onReceiveMessage(data)
                            return
                        }
                        if (model.data!!.status != 3) {
                            return
                        }
                        videoCallActivity.isEnding = true
                        videoCallActivity.finish()
                    }
                }
                return
            }
            // Caching by fullUrl happens before the lifecycle check, so a passing response is
            // cached even when the activity is already finishing.
            if (cache) {
                Cacher.set(fullUrl, response)
            }
            if (activity == null) {
                val model = response as RecordDataModel
                if (!model.hm_valid || model.data == null) {
                    return
                }
                if (model.data!!.status == 2 && videoCallActivity.call.current_status < MessageType.TYPE_CALL_ANSWER_302) {
                    val data = MessageLocalData()
                    data.type = MessageType.TYPE_CALL_ANSWER_302
                    videoCallActivity.onReceiveMessage(data)
                    return
                }
                if (model.data!!.status != 3) {
                    return
                }
                videoCallActivity.isEnding = true
                videoCallActivity.finish()
            } else {
                if (activity.isFinishing || activity.isDestroyed) {
                    return
                }
                // Same status handling as the null-activity branch, reached only while the
                // activity is still alive.
                val model = response as RecordDataModel
                if (!model.hm_valid || model.data == null) {
                    return
                }
                if (model.data!!.status == 2 && videoCallActivity.call.current_status < MessageType.TYPE_CALL_ANSWER_302) {
                    val data = MessageLocalData()
                    data.type = MessageType.TYPE_CALL_ANSWER_302
                    videoCallActivity.onReceiveMessage(data)
                    return
                }
                if (model.data!!.status != 3) {
                    return
                }
                videoCallActivity.isEnding = true
                videoCallActivity.finish()
            }
        } catch (e: Exception) {
            // Exceptions from casts or activity calls are swallowed: the stack trace is printed
            // only in debugMode, and the message is logged only if it is non-empty.
            if (HMApp.debugMode) {
                e.printStackTrace()
            }
            if (!TextUtils.isEmpty(e.message)) {
                Logger.e("${e.message}")
            }
        }
    }
}
