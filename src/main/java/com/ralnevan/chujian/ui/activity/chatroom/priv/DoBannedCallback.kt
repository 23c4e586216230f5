/*
 * Turns the server's reply to a ban request into a tip in the voice room and a Boolean passed to
 * callBack. A readable body goes from parseNetworkResponse to onResponse. A failure reaches
 * onError, which first tries to read the exception message as a BaseModel and, if that works,
 * hands it to onResponse so both paths share one result handling. Every path marks the RequestCall
 * as answered, and each UI step is skipped once the activity is finishing or destroyed.
 */
package com.ralnevan.chujian.ui.activity.chatroom.priv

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
import com.ralnevan.chujian.http.BaseModel
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Response
import java.util.Date

/**
 * Handles the response of the ban request and reports the result to the room.
 */
class DoBannedCallback(
   val call: RequestCall,
   val method: Method,
   val fullUrl: String,
   val headerLog: Ref.ObjectRef<String>,
   val url: String,
   val activity: Activity?,
   val needToastMsg: Boolean,
   val needCallBack: Boolean,
   val cache: Boolean,
   val voiceRoomActivity: VoiceRoomActivity,
   val callBack: (Boolean) -> Unit
) : Callback<HMModel>() {

   /**
    * Reads the body once as text, logs it, and parses it as BaseModel; a read or parse failure is
    * logged and yields null instead of throwing.
    */
   override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
      try {
         val code = response.body?.string()
         Logger.t("HMRequest").w(code.toString())
         Logger.t("HMRequest").json(code.toString())
         return Gson().fromJson(code, BaseModel::class.java)
      } catch (e: Exception) {
         Logger.e(e.message.toString())
      }
      return null
   }

   override fun onError(call: Call, e: Exception, id: Int) {
      this.call.hasResponse = true
      try {
         // An error whose message is itself BaseModel JSON is handled as an ordinary reply; a
         // non-JSON message makes Gson throw, which is caught so the generic error handling below
         // runs.
         Gson().fromJson(e.message, BaseModel::class.java)?.let {
            onResponse(it, id)
            Logger.t("HMRequest").e("onError : ${e.message}")
            return
         }
      } catch (exception: java.lang.Exception) {
         Logger.e(exception.message.toString())
      }
      Logger.t("HMRequest").e("${Date()}\n$method\n$fullUrl$headerLog\n$e\n${e.message}")
      try {
         HMRequest.parse.parseError(url, e).apply {
            activity?.let {
               // return@let leaves only this block, so the needCallBack step below still runs and
               // makes its own activity check.
               if (it.isFinishing || it.isDestroyed) return@let
               if (needToastMsg) HMRequest.showMessage(it, this)
               if (it is BaseActivity) it.cancelLoading()
            }
         }
      } catch (exception: java.lang.Exception) {
         Logger.e(exception.message.toString())
      }
      if (needCallBack) {
         activity?.let {
            // Unlike the return@let above, this return leaves onError, so callBack is not invoked
            // for a finishing or destroyed activity.
            if (it.isFinishing || it.isDestroyed) return
         }
         // With no server hint available, a warning tip with null text is shown and the caller
         // receives false.
         voiceRoomActivity.showTipsWarning(null)
         callBack(false)
      }
   }

   override fun onResponse(response: HMModel, id: Int) {
      try {
         call.hasResponse = true
         // This branch reports to callBack whether or not needCallBack is set; the else branch
         // reports only when needCallBack is true.
         if (HMRequest.checkResult(needToastMsg, response, activity)) {
            if (cache) Cacher.set(fullUrl, response)
            activity?.let {
               if (it.isFinishing || it.isDestroyed) return
            }
            // The cast depends on parseNetworkResponse producing BaseModel; a ClassCastException
            // would be caught below and nothing reported to callBack.
            val it = response as BaseModel
            if (it.hm_valid) voiceRoomActivity.showTipsSuccess(it.hint) else voiceRoomActivity.showTipsWarning(it.hint)
            callBack( it.hm_valid)
            return
         } else {
            Logger.t("HMRequest").e("error\nurl:$fullUrl$headerLog\n${GsonUtil.instance.toJson(response)}")
            if (needCallBack) {
               activity?.let {
                  if (it.isFinishing || it.isDestroyed) return
               }
               val it = response as BaseModel
               if (it.hm_valid) voiceRoomActivity.showTipsSuccess(it.hint) else voiceRoomActivity.showTipsWarning(it.hint)
               callBack( it.hm_valid)
            }
         }
      } catch (e: Exception) {
         // Any exception from the tips or callBack ends here, so the caller gets no result in that
         // case.
         if (HMApp.debugMode) e.printStackTrace()
         if (!TextUtils.isEmpty(e.message)) Logger.e(e.message.toString())
      }
   }

}
