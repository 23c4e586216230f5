/*
 * Handles the reply to the withdrawal request that CashOutActivity sends. parseNetworkResponse
 * turns the body into a BaseModel. onResponse then cancels the loading indicator and, when
 * hm_valid is set, shows the hint, opens CashOutListActivity and finishes the cash-out screen.
 * onError first tries to read the exception message as a BaseModel and passes it to onResponse if
 * that works; otherwise it shows the parsed error. Both callbacks mark the call as answered, so
 * the activity's tracking list can drop it.
 */
package com.ralnevan.chujian.ui.activity.mine.cashout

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
import java.util.Date
import okhttp3.Response
import org.jetbrains.anko.startActivity

class SubmitCallback(private val call: RequestCall, private val method: Method, private val fullUrl: String, private val headerLog: String, private val url: String, private val activity: Activity?, private val needToastMSG: Boolean, private val needCallBack: Boolean, private val cache: Boolean, private val cashOutActivity: CashOutActivity)  : Callback<HMModel>() {
    override fun parseNetworkResponse(response: Response, id: Int): HMModel?  {

        try {
            // The body is read once into string and logged both as text and as formatted JSON
            // before parsing; any failure returns null.
            val string = response.body()?.string()
            Logger.t("HMRequest").w("" + string)
            Logger.t("HMRequest").json("" + string)

            return Gson().fromJson<BaseModel>(string, BaseModel::class.java)

        } catch (e: Exception) {
            Logger.e("" + e.message)
            return null
        }
    }

    override fun onError(call: okhttp3.Call, e: Exception, id: Int) {
        // Marking the call as answered first lets CashOutActivity's pruning loop remove it on the
        // next request.
        this.call.setHasResponse(true)
        try{
            // Gson returns null for a null message, so a failure with no message goes on to the
            // generic error handling below.
            val fromJson = Gson().fromJson<BaseModel>(e.message, BaseModel::class.java)
            fromJson?.let {
                onResponse(it, id)
                Logger.t("HMRequest").e("onError : " + e.message)
                return
            }
        }catch (e: Exception){
            Logger.e("" + e.message)
        }

        Logger.t("HMRequest").e("" + Date() + "\n" + method + "\n" + fullUrl + headerLog + "\n" + e + "\n" + e.message)
        try {
            val msg = HMRequest.parse.parseError(url, e)
            // The parsed error is shown only when the toast flag is set and the activity is
            // neither finishing nor destroyed.
            if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                if (needToastMSG) {
                    HMRequest.showMessage(activity, msg)
                }
                if (activity is BaseActivity) {
                    activity.cancelLoading()
                }
            }
        } catch (ex: Exception) {
            Logger.e("" + ex.message)
        }

        if (needCallBack) {
            // Runs for a null activity or a live one; a finishing or destroyed activity is left
            // alone.
            if (activity == null || !activity.isFinishing && !activity.isDestroyed) {
                cashOutActivity.cancelLoading()
            }
        }
    }

    override fun onResponse(response: HMModel, id: Int) {
        try {
            call.setHasResponse(true)

            val valid = HMRequest.checkResult(needToastMSG, response, activity)
            // When checkResult rejects the reply, the needCallBack path still runs the same
            // hm_valid handling as an accepted reply, so the screen closes only if hm_valid is
            // true.
            if (!valid) {
                Logger.t("HMRequest").e("error\nurl:" + fullUrl + headerLog + "\n" + GsonUtil.instance.toJson(response))
                if (needCallBack) {
                    // The null and non-null activity branches do the same work; the second one
                    // only adds the finishing and destroyed check.
                    if(activity == null){
                        val rp = response as BaseModel
                        cashOutActivity.cancelLoading()
                        if(rp.hm_valid){
                            cashOutActivity.showTipsSuccess(rp.hint)
                            cashOutActivity.startActivity<CashOutListActivity>()
                            cashOutActivity.finishWithoutAnim()
                        }
                    }else{
                        if (!activity.isFinishing && !activity.isDestroyed) {
                            val rp = response as BaseModel
                            cashOutActivity.cancelLoading()
                            if(rp.hm_valid){
                                cashOutActivity.showTipsSuccess(rp.hint)
                                cashOutActivity.startActivity<CashOutListActivity>()
                                cashOutActivity.finishWithoutAnim()
                            }
                        }
                    }
                }
                return
            }

            // CashOutActivity passes false, so nothing is cached for withdrawals.
            if (cache) {
                Cacher.set(fullUrl, response)
            }

            if(activity == null){
                // The cast assumes parseNetworkResponse produced a BaseModel. A failed cast, like
                // any other exception in this method, is only logged in the catch below.
                val rp = response as BaseModel
                cashOutActivity.cancelLoading()
                if(rp.hm_valid){
                    cashOutActivity.showTipsSuccess(rp.hint)
                    cashOutActivity.startActivity<CashOutListActivity>()
                    cashOutActivity.finishWithoutAnim()
                }
            }else{
                if (!activity.isFinishing && !activity.isDestroyed) {
                    val rp = response as BaseModel
                    cashOutActivity.cancelLoading()
                    if(rp.hm_valid){
                        cashOutActivity.showTipsSuccess(rp.hint)
                        cashOutActivity.startActivity<CashOutListActivity>()
                        cashOutActivity.finishWithoutAnim()
                    }
                }
            }
        } catch (e: Exception) {
            // Stack traces print only in debug mode, and the message is logged only when it is not
            // empty.
            if (HMApp.debugMode) {
                e.printStackTrace()
            }
            if (!TextUtils.isEmpty(e.message)) {
                Logger.e("" + e.message)
            }

        }
    }
}
