/*
 * Fetches the gift catalogue and stores it in GiftDialog.giftList, a static field shared with
 * GiftDialog. parseNetworkResponse turns the body into a GiftListModel, which onResponse checks
 * and, on success, optionally caches by full URL before assigning the list. onError first tries
 * the exception message as a GiftListModel and reroutes a parsed one to onResponse. Otherwise it
 * logs the request details, shows a message and cancels loading on a live activity. An invalid
 * model leaves the previous list in place.
 */
package com.ralnevan.chujian.ui.activity.friend.detail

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
import com.ralnevan.chujian.http.GiftListModel
import com.ralnevan.chujian.ui.view.dialog.GiftDialog
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Response
import java.util.Date

class FriendDetailLoadGiftCallback internal constructor(
  private val call: RequestCall,
  private val method: Method,
  private val fullUrl: String,
  private val headerLog: Ref.ObjectRef<*>,
  private val url: String,
  private val activity: Activity?,
  private val needToastMSG: Boolean,
  private val needCallBack: Boolean,
  private val cache: Boolean
) : Callback<HMModel>() {

  /**
   * Returns null when reading or parsing fails. The body is logged as text and as JSON.
   */
  override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
    try {
      val string = response.body()?.string()
      Logger.t("HMRequest").w(string.toString())
      Logger.t("HMRequest").json(string.toString())
      return Gson().fromJson(string, GiftListModel::class.java)
    } catch (e: Exception) {
      Logger.e(e.message.toString())
      return null
    }
  }

  override fun onError(call: Call, e: Exception, id: Int) {
    this.call.hasResponse = true
    try {
      // A message that parses as a GiftListModel is handled as a normal response. A null message
      // yields null and falls through to the generic handling.
      val dataModel = Gson().fromJson(e.message, GiftListModel::class.java)
      if (dataModel != null) {
        onResponse(dataModel, id)
        Logger.t("HMRequest").e("onError : ${e.message}")
        return
      }
    } catch (e: Exception) {
      Logger.e(e.message.toString())
    }
    Logger.t("HMRequest").e("${Date()}\n$method\n$fullUrl${headerLog.element as String?}\n$e\n${e.message}")
    try {
      val error = HMRequest.parse.parseError(url, e)
      // The toast and cancelLoading need a live activity.
      if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
        if (needToastMSG) HMRequest.showMessage(activity, error)
        if (activity is BaseActivity) activity.cancelLoading()
      }
    } catch (e: Exception) {
      Logger.e(e.message.toString())
    }
    if (needCallBack) {
      if (activity == null || activity.isFinishing || !activity.isDestroyed) {
      }
    }
  }

  override fun onResponse(response: HMModel, id: Int) {
    try {
      call.hasResponse = true
      // A response rejected by checkResult is logged and not cached. With needCallBack, a valid
      // list is still assigned.
      if (!HMRequest.checkResult(needToastMSG, response, activity)) {
        Logger.t("HMRequest").e("error\nurl:$fullUrl${headerLog.element as String?}\n${GsonUtil.instance.toJson(response)}")
        if (needCallBack) {
          if (activity == null) {
            // Valid models are expected to carry data; null data throws, and the catch below logs
            // it.
            if (!(response as GiftListModel).valid) return
            GiftDialog.giftList = response.data!!.gift;
          } else {
            if (!activity.isFinishing && !activity.isDestroyed) {
              val real = response as GiftListModel
              if (!real.valid) return
              GiftDialog.giftList = real.data!!.gift;

            }
          }
        }
        return
      }
      // Cached under the full URL only when the cache flag is set and checkResult passed.
      if (cache) Cacher.set(fullUrl, response)
      if (activity == null) {
        if (!(response as GiftListModel).valid) return
        GiftDialog.giftList = response.data!!.gift;
      } else {
        // A finishing or destroyed activity leaves giftList unchanged.
        if (!activity.isFinishing && !activity.isDestroyed) {
          val real = response as GiftListModel
          if (!real.valid) return
          GiftDialog.giftList = real.data!!.gift;
        }
      }
    } catch (e: Exception) {
      if (HMApp.debugMode) e.printStackTrace()
      if (!TextUtils.isEmpty(e.message)) Logger.e("${e.message}")
    }
  }
}
