/*
 * Handles the reply to a close-room request: a valid result tears the voice room down, and any
 * other outcome keeps the room open and shows a warning tip. Data flows from parseNetworkResponse
 * to onResponse. onError first retries the exception message as a BaseModel and routes it into
 * onResponse, falling back to generic error display. Teardown clears the shared static room,
 * closes the floating view, leaves the voice channel, resets chatRoomId and finishes the activity,
 * and all of it is skipped when the activity is already finishing or destroyed.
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
import com.ralnevan.chujian.controller.VoiceController
import com.ralnevan.chujian.http.BaseModel
import com.ralnevan.chujian.ui.view.float_.RoomFloatView
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Response
import java.util.Date

/**
 * Handles the response of the close-room request; on success leaves the channel and closes the room.
 */
class DoCloseRoomCallback(
   val call: RequestCall,
   val method: Method,
   val fullUrl: String,
   val headerLog: Ref.ObjectRef<String>,
   val url: String,
   val activity: Activity?,
   val needToastMsg: Boolean,
   val needCallBack: Boolean,
   val cache: Boolean,
   val voiceRoomActivity: VoiceRoomActivity
) : Callback<HMModel>() {

   /**
    * Returns null rather than throwing when the body cannot be read or parsed; Gson returns null
    * for a null body string.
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
         // A message that parses as BaseModel is handled as an ordinary reply and ends onError
         // here; a non-JSON message throws and drops into generic handling.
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
               // return@let skips only the toast and loading steps, so the needCallBack check
               // below still runs.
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
            // This return exits onError itself, so no tip is shown on a finishing activity.
            if (it.isFinishing || it.isDestroyed) return
         }
         // This callback has no result function, so a failure surfaces only as a warning tip with
         // null text.
         voiceRoomActivity.showTipsWarning(null)
      }
   }

   override fun onResponse(response: HMModel, id: Int) {
      try {
         call.hasResponse = true
         // In this branch teardown happens whether or not needCallBack is set; in the else branch
         // it happens only when needCallBack is true.
         if (HMRequest.checkResult(needToastMsg, response, activity)) {
            if (cache) Cacher.set(fullUrl, response)
            activity?.let {
               if (it.isFinishing || it.isDestroyed) return
            }
            // The cast depends on parseNetworkResponse producing BaseModel; a ClassCastException
            // is caught below and the room stays open.
            val it = response as BaseModel
            if (it.hm_valid) {
               voiceRoomActivity.showTipsSuccess(it.hint)
               VoiceRoomActivity.room=null
               // RoomFloatView.close must receive chatRoomId before it is reset; for example,
               // close(42) runs first, and chatRoomId becomes -1 two steps later.
               RoomFloatView.close(voiceRoomActivity.chatRoomId)
               VoiceController.exitChannel()
               voiceRoomActivity.chatRoomId=-1
               voiceRoomActivity.finish()
            } else {
               voiceRoomActivity.showTipsWarning(it.hint)
            }
            return
         } else {
            Logger.t("HMRequest").e("error\nurl:$fullUrl$headerLog\n${GsonUtil.instance.toJson(response)}")
            if (needCallBack) {
               activity?.let {
                  if (it.isFinishing || it.isDestroyed) return
               }
               val it = response as BaseModel
               if (it.hm_valid) {
                  voiceRoomActivity.showTipsSuccess(it.hint)
                  // Same teardown sequence as the success branch above, so a change to one should
                  // be matched in the other.
                  VoiceRoomActivity.room=null
                  RoomFloatView.close(voiceRoomActivity.chatRoomId)
                  VoiceController.exitChannel()
                  voiceRoomActivity.chatRoomId=-1
                  voiceRoomActivity.finish()
               } else voiceRoomActivity.showTipsWarning(it.hint)
            }
         }
      } catch (e: Exception) {
         // If a teardown step throws midway, the exception is swallowed here and the later steps,
         // including finish, do not run.
         if (HMApp.debugMode) e.printStackTrace()
         if (!TextUtils.isEmpty(e.message)) Logger.e(e.message.toString())
      }
   }

}
