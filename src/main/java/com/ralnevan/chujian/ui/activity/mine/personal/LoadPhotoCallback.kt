/*
 * Handles the reply to a photo-list request for a PersonalDeatilActivity. The raw body is logged
 * and parsed into a PhotoListModel, and onResponse either gives the photo data to the owner and
 * refreshes it or finishes the owner. onError first tries to read the exception message as a
 * PhotoListModel and, if that works, reroutes it to onResponse. Otherwise it logs, shows the
 * parsed error on a live activity, stops its loading indicator and may finish the owner. Both
 * paths mark the shared RequestCall as answered.
 */
package com.ralnevan.chujian.ui.activity.mine.personal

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
import com.ralnevan.chujian.http.PhotoListModel
import java.util.Date
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Response

class LoadPhotoCallback(
    private val call: RequestCall,
    private val method: Method,
    private val fullUrl: String,
    private val headerLog: Ref.ObjectRef<String>,
    private val url: String,
    private val activity: Activity?,
    private val needToastMSG:Boolean,
    private val needCallBack: Boolean,
    private val cache: Boolean,
    private val owner: PersonalDeatilActivity
): Callback<HMModel>(){

    /**
     * Any parse failure is logged and turned into a null model rather than thrown.
     */
    @Throws(Exception::class)
    override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
        try {
            // A missing body gives a null string, which is logged as "null" and makes Gson return
            // null.
            val s = response.body()?.string()
            Logger.t("HMRequest").w(s.toString())
            Logger.t("HMRequest").json(s.toString())
            return Gson().fromJson<PhotoListModel>(s, PhotoListModel::class.java)
        } catch (e: Exception) {
            Logger.e(e.message.toString())
        }

        return null
    }

    /**
     * The incoming call parameter is unused; the stored RequestCall is what gets marked.
     */
    override fun onError(c: Call, e: Exception, id: Int) {
        call.hasResponse = true

        try {
            // The error message may hold a JSON body; if it parses to a non-null model, it is
            // handled as a normal response and the rest of this method is skipped.
            val model = Gson().fromJson<PhotoListModel?>(e.message, PhotoListModel::class.java)
            if (model!=null) {
                onResponse(model, id)
                Logger.t("HMRequest").e("onError : " + e.message)
                return
            }
        } catch (e: Exception) {
            Logger.e(e.message.toString())
        }

        Logger.t("HMRequest").e(Date().toString() + "\n" + method + "\n" + fullUrl + headerLog.element + "\n" + e + "\n" + e.message)
        try {
            // The toast and cancelLoading only run while the activity is neither finishing nor
            // destroyed, and cancelLoading only for a BaseActivity.
            val parsedError = HMRequest.parse.parseError(url, e)
            if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                if (needToastMSG) {
                    HMRequest.showMessage.invoke(activity, parsedError)
                }
                if (activity is BaseActivity) {
                    activity.cancelLoading()
                }
            }
        } catch (e: Exception) {
            Logger.e(e.message.toString())
        }

        // With needCallBack set, the owner is finished when there is no activity or it is still
        // alive; a dying activity leaves the owner untouched.
        if (needCallBack) {
            if (activity == null || !activity.isFinishing && !activity.isDestroyed) {
                owner.finish()
            }
        }
    }

    override fun onResponse(response: HMModel, id: Int) {
        try {
            call.hasResponse = true
            // A failed check still runs the same hm_valid/data test when needCallBack is set, so
            // photos can still be shown. Without needCallBack nothing reaches the owner. The early
            // return also keeps failed results out of the cache.
            if (!HMRequest.checkResult(needToastMSG, response, activity)) {
                Logger.t("HMRequest").e("error\nurl:" + fullUrl + headerLog.element + "\n" + GsonUtil.instance.toJson(response))
                if (needCallBack) {
                    if (activity == null) {
                        // If the response is not a PhotoListModel, this cast throws, and the outer
                        // catch only logs it.
                        val r = response as PhotoListModel
                        if(r.hm_valid && r.data != null){
                            owner.setPhotoList(r.data!!)
                            owner.refreshPhoto()
                        }else{
                            owner.finish()
                        }
                    } else if (!activity.isFinishing && !activity.isDestroyed) {
                        val r = response as PhotoListModel
                        if(r.hm_valid && r.data != null){
                            owner.setPhotoList(r.data!!)
                            owner.refreshPhoto()
                        }else{
                            owner.finish()
                        }
                    }
                }
                return
            }
            // Only responses that passed checkResult are cached, keyed by the full URL including
            // query.
            if (cache) {
                Cacher.set(fullUrl, response)
            }

            if (activity == null) {
                val r = response as PhotoListModel
                if(r.hm_valid && r.data != null){
                    owner.setPhotoList(r.data!!)
                    owner.refreshPhoto()
                }else{
                    owner.finish()
                }
            } else {
                // For a finishing or destroyed activity the response is dropped: the owner is
                // neither updated nor finished.
                if (activity.isFinishing || activity.isDestroyed) {
                    return
                }
                val r = response as PhotoListModel
                if(r.hm_valid && r.data != null){
                    owner.setPhotoList(r.data!!)
                    owner.refreshPhoto()
                }else{
                    owner.finish()
                }
            }

        } catch (ex: Exception) {
            // The stack trace is printed only in debug mode, and the message is logged only when
            // it is non-empty.
            if (HMApp.debugMode) ex.printStackTrace()
            if (!TextUtils.isEmpty(ex.message)) Logger.e("" + ex.message)
        }

    }
}
