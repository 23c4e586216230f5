/*
 * Handles the reply to an image-deletion request. The body is parsed as a BaseModel, and when its
 * hm_valid flag is set the owner shows the hint and the deleted image's view is removed from the
 * public or private photo row. An error whose message itself parses as a BaseModel is rerouted
 * through onResponse. Other errors are logged, optionally shown as a message, and close the
 * loading dialog of a live BaseActivity. onError and onResponse both set the RequestCall's
 * hasResponse first.
 */
package com.ralnevan.chujian.ui.activity.mine.personal

import android.app.Activity
import android.text.TextUtils
import android.widget.LinearLayout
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
import com.ralnevan.chujian.R
import com.ralnevan.chujian.http.BaseModel
import java.util.Date
import okhttp3.Call
import okhttp3.Response

/**
 * owner holds the photo rows and shows the tips; photoType picks the row, and imageId is matched
 * against each child's Int tag.
 */
class DeleteImageCallback(
        private val call: RequestCall,
        private val method: Method,
        private val fullUrl : String,
        private val headerLog: String?,
        private val url: String,
        private val activity: Activity?,
        private val needToastMsg: Boolean,
        private val needCallBack: Boolean,
        private val cache: Boolean ,
        private val owner : PersonalDeatilActivity,
        private val photoType : Int,
        private val imageId : Int
) : Callback<HMModel>(){

    /**
     * Reads the whole body as a string, logs it raw and as JSON, then maps it to BaseModel. An
     * absent body gives a null string, which Gson turns into null; a malformed body throws, is
     * logged, and also yields null.
     */
    override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
        val s:String?
        try {
            s = response.body()?.string()
            Logger.t("HMRequest").w(s.toString())
            Logger.t("HMRequest").json(s.toString())
            return Gson().fromJson(s, BaseModel::class.java)
        } catch (e: Exception) {
            Logger.e(e.message.toString())
        }
        return null
    }

    /**
     * The exception message is tried as a BaseModel first, so a server reply carried in the
     * message is handled like a normal response and the generic logging below is skipped.
     */
    override fun onError(c: Call, e: Exception, id: Int) {
        this.call.hasResponse = true
        try {
            // A null message gives a null model and a message that is not a JSON object throws;
            // either way control falls through to the generic error path.
            val model = Gson().fromJson(e.message, BaseModel::class.java)
            model?.let {
                onResponse(model, id)
                Logger.t("HMRequest").e("onError : " + e.message )
                return
            }
        } catch (e2: Exception) {
            Logger.e(e2.message.toString())
        }
        Logger.t("HMRequest").e(
                "${Date().toString()}\n$method\n$fullUrl$headerLog\n$e\n${e.message}"
        )
        try {
            // The message and dialog calls run only while the activity is neither finishing nor
            // destroyed; a null activity skips them entirely.
            val errMsg = HMRequest.parse.parseError(url, e)
            activity?.let {
                if (!it.isFinishing && !it.isDestroyed) {
                    if (needToastMsg) {
                        HMRequest.showMessage.invoke(it, errMsg)
                    }
                    if (it is BaseActivity) it.cancelLoading()
                }
            }
        } catch (e: Exception) {
            Logger.e(e.message.toString())
        }
        if (needCallBack) {
            if (activity == null || (!activity!!.isFinishing && !activity.isDestroyed)) {

            }
        }
    }

    override fun onResponse(response: HMModel, id: Int) {
        try {
            this.call.hasResponse = true
            // When checkResult rejects the reply, the error is logged and, only if needCallBack is
            // set, the same hm_valid removal as below is still attempted before returning without
            // caching.
            if (!HMRequest.checkResult(needToastMsg, response, activity)) {
                Logger.t("HMRequest").e("error" + "\n" + "url:" + fullUrl + headerLog + "\n" + GsonUtil.instance.toJson(response))
                if (needCallBack) {
                    if (activity == null || (!activity!!.isFinishing && !activity.isDestroyed)) {
                        // Both parseNetworkResponse and onError build BaseModel, so this cast
                        // holds for their replies; any other HMModel would throw
                        // ClassCastException, caught at the end.
                        val model = response as BaseModel
                        if (model.hm_valid) {
                            owner.showTipsSuccess(model.hint)
                            // photoType 1 selects the public row; any other value, for example 2,
                            // selects the private row.
                            val layout = if (photoType == 1) {
                                owner.findViewById<LinearLayout>(R.id.layout_photo_public)
                            } else {
                                owner.findViewById<LinearLayout>(R.id.layout_photo_private)
                            }
                            // remove the first view tagged with the deleted image id
                            for (i in 0 until layout.childCount) {
                                val childAt = layout.getChildAt(i)
                                val tag = childAt.tag
                                if (tag != null && tag is Int && tag == imageId) {
                                    // The break is needed because removeViewAt shifts later
                                    // children down: with tags 5, 7, 9 and imageId 7, index 1 is
                                    // removed and 9 moves into index 1.
                                    layout.removeViewAt(i)
                                    break
                                }
                            }
                        }
                    }
                }
                return
            }
            // Only accepted replies are cached, keyed by the full URL.
            if (cache) {
                Cacher.set(fullUrl, response)
            }

            // A null activity still proceeds, since only owner is used for the view changes.
            if (activity == null || (!activity.isFinishing && !activity.isDestroyed)) {
                val model = response as BaseModel
                if (model.hm_valid) {
                    owner.showTipsSuccess(model.hint)
                    val layout = if (photoType == 1) {
                        owner.findViewById<LinearLayout>(R.id.layout_photo_public)
                    } else {
                        owner.findViewById<LinearLayout>(R.id.layout_photo_private)
                    }
                    // remove the first view tagged with the deleted image id
                    for (i in 0 until layout.childCount) {
                        val childAt = layout.getChildAt(i)
                        val tag = childAt.tag
                        if (tag != null && tag is Int && tag == imageId) {
                            layout.removeViewAt(i)
                            break
                        }
                    }
                }

            }
        } catch (e: Exception) {
            // Any exception here, such as a failed cast or a missing row from findViewById, is
            // swallowed; the stack trace prints only in debug mode and a non-empty message is
            // logged.
            if (HMApp.debugMode) {
                e.printStackTrace()
            }
            val msg = e.message
            if (!TextUtils.isEmpty(msg)) {
                Logger.e("" + msg!!)
            }
        }

    }
}
