/*
 * Handles the server's answer to a send request made from FriendDetailActivity, reading it as a
 * CommonDataModel. onError first retries the failure message as a server answer through
 * onResponse. onResponse checks the model with HMRequest.checkResult before caching it and
 * updating the screen. Each outcome that reaches the screen calls callBack with true or false
 * before showing a tip, so the caller learns the result. On a valid result, the shared wallet
 * balance App.instance.myWallet.agaric is lowered by the cost the server returns.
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
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.http.CommonDataModel

import java.util.Date

import kotlin.jvm.internal.Ref

import okhttp3.Call
import okhttp3.Response

//发送
class FriendDetailSendCallback(private val requestCall: RequestCall,
                               private val method: Method,
                               private val fullUrl: String,
                               private val headerLog: Ref.ObjectRef<String>,
                               private val url: String,
                               private val hostActivity: Activity?,
                               private val needToastMsg: Boolean,
                               private val needCallBack: Boolean,
                               private val cache: Boolean,
                               private val detailActivity: FriendDetailActivity,
                               private val callBack: (Boolean) -> Unit) : Callback<HMModel>() {

    /**
     * The body string is read once and logged twice, then parsed into a CommonDataModel. A missing
     * body yields null from Gson, and any exception is logged and turned into null.
     */
    override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
        try {
            val result = response.body?.string()

            Logger.t("HMRequest").w(result.toString())
            Logger.t("HMRequest").json(result.toString())

            return Gson().fromJson(result, CommonDataModel::class.java)
        } catch (e: Exception) {
            Logger.e(e.message.toString())
        }
        return null
    }

    /**
     * A failure whose message parses as a CommonDataModel is handled exactly like a normal answer,
     * including the balance update and callBack.
     */
    override fun onError(c: Call, e: Exception, id: Int) {
        requestCall.hasResponse=true
        try {
            // A null message gives null from Gson and non-JSON text may throw; either way the
            // generic failure handling below runs.
            val response = Gson().fromJson(e.message, CommonDataModel::class.java)
            if (null != response) {
                onResponse(response, id)

                Logger.t("HMRequest").e("onError : ${e.message}")
                return
            }
        } catch (ex: Exception) {
            Logger.e(ex.message.toString())
        }


        // The header text is taken from headerLog.element at failure time, so it reflects what the
        // caller stored before the request failed.
        Logger.t("HMRequest").e("${Date()}\n$method\n$fullUrl${headerLog.element}\n$e\n${e.message}")

        try {
            // The parsed error text is shown only with needToastMsg set and a live host; a
            // BaseActivity host also has cancelLoading called.
            val errorMessage = HMRequest.parse.parseError(url, e)

            if (hostActivity != null && !hostActivity!!.isFinishing && !hostActivity!!.isDestroyed) {
                if (needToastMsg) {
                    HMRequest.showMessage(hostActivity!!, errorMessage)
                }

                if (hostActivity is BaseActivity) {
                    hostActivity.cancelLoading()
                }
            }
        } catch (ex: Exception) {
            Logger.e(ex.message.toString())
        }

        // callBack(false) tells the caller about the failure before the warning appears, under the
        // same host check. Without needCallBack, neither happens.
        if (needCallBack) {
            if (hostActivity == null || !(hostActivity!!.isFinishing || hostActivity!!.isDestroyed)) {
                callBack(false)

                detailActivity.showTipsWarning(null)
            }
        }
    }

    /**
     * Handles parsed server answers as well as failure messages that onError could parse into a
     * CommonDataModel.
     */
    override fun onResponse(response: HMModel, id: Int) {
        try {
            requestCall.hasResponse=true
            val valid = HMRequest.checkResult(needToastMsg, response, hostActivity)
            // On a false result from checkResult, nothing is cached. If needCallBack is set,
            // hm_valid still decides between success and warning, so a balance change can still
            // happen on this path.
            if (!valid) {
                Logger.t("HMRequest").e("error\nurl:$fullUrl${headerLog.element}\n${GsonUtil.instance.toJson(response)}")
                if (needCallBack) {
                    if (hostActivity == null) {
                        val baseModel = (response as CommonDataModel)
                        if (baseModel?.hm_valid == true) {

                            // callBack(true) runs before the success tip and before the wallet is
                            // touched.
                            callBack(true)

                            detailActivity.showTipsSuccess("发送成功")

                            // The balance changes only when both the returned data and the cached
                            // wallet exist. For example, agaric 100 and cost 30 leave 70, and the
                            // log prints 100 and 70.
                            if(baseModel.data!=null) {
                                if(App.instance.myWallet!=null){
                                    Logger.e("update local balance ${App.instance.myWallet!!.agaric} to ${App.instance.myWallet!!.agaric - baseModel.data!!.cost}")
                                    App.instance.myWallet!!.agaric -= baseModel.data!!.cost
                                }
                            }
                        } else {
                            callBack(false)

                            detailActivity.showTipsWarning(baseModel.hint)
                        }
                    } else {
                        // A finishing or destroyed host stops everything here, so callBack is not
                        // called at all for this answer.
                        if (hostActivity!!.isFinishing || hostActivity!!.isDestroyed) {
                            return
                        }
                        val baseModel = (response as CommonDataModel)
                        if (baseModel.hm_valid) {

                            callBack(true)

                            detailActivity.showTipsSuccess("发送成功")

                            if(baseModel.data!=null) {
                                if(App.instance.myWallet!=null){
                                    Logger.e("update local balance ${App.instance.myWallet!!.agaric} to ${App.instance.myWallet!!.agaric - baseModel.data!!.cost}")

                                    App.instance.myWallet!!.agaric -= baseModel.data!!.cost
                                }
                            }
                        } else {
                            callBack(false)

                            detailActivity.showTipsWarning(baseModel.hint)
                        }
                    }
                }
                return
            }

            // Only answers that passed checkResult are stored, keyed by the full URL.
            if (cache) {
                Cacher.set(fullUrl, response)
            }


            // With no host activity there is no lifecycle check, so callBack and the tips run
            // straight away.
            if (hostActivity == null) {
                val baseModel = (response as CommonDataModel)
                if (baseModel?.hm_valid == true) {
                    callBack(true)

                    detailActivity.showTipsSuccess("发送成功")
                    if(baseModel.data!=null) {
                        if(App.instance.myWallet!=null){
                            Logger.e("update local balance ${App.instance.myWallet!!.agaric} to ${App.instance.myWallet!!.agaric - baseModel.data!!.cost}")

                            App.instance.myWallet!!.agaric -= baseModel.data!!.cost
                        }
                    }
                } else {
                    callBack(false)

                    detailActivity.showTipsWarning(baseModel.hint)
                }


            } else {
                if (hostActivity!!.isFinishing || hostActivity!!.isDestroyed) {
                    return
                }
                // The cast holds for models built by parseNetworkResponse or onError. Any other
                // HMModel throws before callBack runs, so the caller gets no answer.
                val baseModel = (response as CommonDataModel)
                if (baseModel.hm_valid) {
                    callBack(true)

                    detailActivity.showTipsSuccess("发送成功")
                    if(baseModel.data!=null) {
                        if(App.instance.myWallet!=null){

                            Logger.e("update local balance ${App.instance.myWallet!!.agaric} to ${App.instance.myWallet!!.agaric - baseModel.data!!.cost}")
                            App.instance.myWallet!!.agaric -= baseModel.data!!.cost
                        }
                    }
                } else {
                    callBack(false)

                    detailActivity.showTipsWarning(baseModel.hint)
                }


            }
        } catch (e: Exception) {
            // Exceptions are not rethrown: the stack trace prints only in debug mode, and a
            // non-empty message is logged.
            if (HMApp.debugMode) {
                e.printStackTrace()
            }
            if (!TextUtils.isEmpty(e.message)) {
                Logger.e("" + e.message)
            }
        }

    }
}
