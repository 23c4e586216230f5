/*
 * Handles the response to the friend-detail request. The body is parsed into UserInfoModel, and a
 * valid model with data is pushed into FriendDetailActivity: its loaded flag, user and block flag
 * are set, then it is refreshed. Otherwise the screen is finished. parseNetworkResponse produces
 * the model that onResponse receives. onError first tries to read the exception message as a model
 * and reroutes it to onResponse; failing that, it logs, may show a message and may finish the
 * screen. Both paths mark call.hasResponse.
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
import com.ralnevan.chujian.http.UserInfoModel
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Response
import java.util.Date

/**
 * headerLog's element is read as a nullable String and appended to log lines. A null activity
 * skips every lifecycle check below.
 */
class FriendDetailLoadDataCallback internal constructor(
  private val call: RequestCall,
  private val method: Method,
  private val fullUrl: String,
  private val headerLog: Ref.ObjectRef<*>,
  private val url: String,
  private val activity: Activity?,
  private val needToastMSG: Boolean,
  private val needCallBack: Boolean,
  private val cache: Boolean,
  private val friendDetailActivity: FriendDetailActivity
) : Callback<HMModel>() {

  /**
   * Returns null when reading or parsing fails. The body is logged twice, as plain text and as
   * JSON.
   */
  override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
    try {
      val string = response.body()?.string()
      Logger.t("HMRequest").w(string.toString())
      Logger.t("HMRequest").json(string.toString())
      return Gson().fromJson(string, UserInfoModel::class.java)
    } catch (e: Exception) {
      Logger.e(e.message.toString())
      return null
    }
  }

  override fun onError(call: Call, e: Exception, id: Int) {
    this.call.hasResponse = true
    try {
      // If the exception message parses as a UserInfoModel, it is treated as an ordinary response.
      // Gson yields null for a null message, which falls through to the generic handling below.
      val dataModel = Gson().fromJson(e.message, UserInfoModel::class.java)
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
      // The message and cancelLoading are applied only while the activity is alive.
      if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
        if (needToastMSG) HMRequest.showMessage(activity, error)
        if (activity is BaseActivity) activity.cancelLoading()
      }
    } catch (e: Exception) {
      Logger.e(e.message.toString())
    }
    if (needCallBack) {
      // With needCallBack, the detail screen is closed when there is no activity or the activity
      // is still alive.
      if (activity == null || !activity.isFinishing && !activity.isDestroyed) friendDetailActivity.finish()
    }
  }

  override fun onResponse(response: HMModel, id: Int) {
    try {
      call.hasResponse = true
      // When checkResult rejects the response, it is logged but not cached. With needCallBack,
      // valid data is still applied exactly as on success.
      if (!HMRequest.checkResult(needToastMSG, response, activity)) {
        Logger.t("HMRequest").e("error\nurl:$fullUrl${headerLog.element as String?}\n${GsonUtil.instance.toJson(response)}")
        if (needCallBack) {
          if (activity == null) {
            // Both hm_valid and non-null data are required; otherwise the screen is closed.
            if ((response as UserInfoModel).hm_valid && response.data != null) {
              // userInfo and black are assigned before refreshUI so the refresh reads the new
              // values; the progress indicator is dismissed afterwards.
              friendDetailActivity.hasLoadData=true
              friendDetailActivity.userInfo = response.data!!
              friendDetailActivity.black=response.data!!.activeBlock
              friendDetailActivity.refreshUI()
              friendDetailActivity.cancelLoadProgerss()
            } else {
              friendDetailActivity.finish()
            }
          } else {
            if (!activity.isFinishing && !activity.isDestroyed) {
              val real = response as UserInfoModel
              if (real.hm_valid && real.data != null) {
                friendDetailActivity.hasLoadData=true
                friendDetailActivity.userInfo = real.data!!
                friendDetailActivity.black=real.data!!.activeBlock
                friendDetailActivity.refreshUI()
                friendDetailActivity.cancelLoadProgerss()

              } else {
                friendDetailActivity.finish()
              }
            }
          }
        }
        return
      }
      // Caching is keyed by the full URL and happens only after checkResult passes.
      if (cache) Cacher.set(fullUrl, response)
      if (activity == null) {
        if ((response as UserInfoModel).hm_valid && response.data != null) {
          friendDetailActivity.hasLoadData=true
          friendDetailActivity.userInfo = response.data!!
          friendDetailActivity.black=response.data!!.activeBlock
          friendDetailActivity.refreshUI()
          friendDetailActivity.cancelLoadProgerss()
        } else {
          friendDetailActivity.finish()
        }
      } else {
        // A finishing or destroyed activity drops the response without finishing the detail
        // screen.
        if (!activity.isFinishing && !activity.isDestroyed) {
          val real = response as UserInfoModel
          if (real.hm_valid && real.data != null) {
            friendDetailActivity.hasLoadData=true
            friendDetailActivity.userInfo = real.data!!
            friendDetailActivity.black=real.data!!.activeBlock
            friendDetailActivity.refreshUI()
            friendDetailActivity.cancelLoadProgerss()
          } else {
            friendDetailActivity.finish()
          }
        }
      }
    } catch (e: Exception) {
      if (HMApp.debugMode) e.printStackTrace()
      if (!TextUtils.isEmpty(e.message)) Logger.e("${e.message}")
    }
  }
}
