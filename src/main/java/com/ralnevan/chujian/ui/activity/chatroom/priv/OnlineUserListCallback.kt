/*
 * Handles the HTTP reply for the room's online users. parseNetworkResponse turns the body into a
 * UserListModel, onResponse shows it in a RoomUserListDialog wired to OnlineUserClickHandler, and
 * onError either recovers a model from the error text or reports the failure. onError and
 * onResponse both set the request's hasResponse flag first, and they skip UI work when a given
 * activity is finishing or destroyed. The list dialog and warning tips always go through the owner
 * VoiceRoomActivity.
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
import com.ralnevan.chujian.http.UserListModel
import com.ralnevan.chujian.ui.view.dialog.RoomUserListDialog
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Response
import java.util.Date

/**
 * Loads the room's online users and shows them in a [RoomUserListDialog].
 **/
class OnlineUserListCallback(
        private val call: RequestCall,
        val method: Method?,
        private val fullUrl: String,
        private val headerLog: Ref.ObjectRef<*>,
        private val url: String,
        private val activity: Activity?,
        private val needToastMsg: Boolean,
        private val needCallBack: Boolean,
        private val cache: Boolean,
        private val owner: VoiceRoomActivity
) : Callback<HMModel>() {
    /**
     * A read or parse failure is logged and turned into a null result, so it is not thrown. The
     * body is read once and the same string is used for both log calls and for parsing.
     */
    override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
        try {
            val s = response.body?.string()
            Logger.t("HMRequest").w(s.toString())
            Logger.t("HMRequest").json(s.toString())
            return Gson().fromJson(s, UserListModel::class.java)
        } catch (e: Exception) {
            Logger.e(e.message.toString())
        }
        return null
    }

    override fun onError(c: Call, e: java.lang.Exception, id: Int) {
        this.call.hasResponse = true
        try {
            // The exception message is tried as JSON first, and a model that parses is handled
            // just like a normal reply through onResponse. Gson returns null for a null message,
            // which falls through to the failure report.
            var msg: UserListModel? = Gson().fromJson(e.message, UserListModel::class.java)
            if (msg != null) {
                this.onResponse(msg as HMModel, id)
                Logger.t("HMRequest").e("onError : " + e.message)
                return
            }
        } catch (e1: java.lang.Exception) {
            Logger.e(e1.message.toString())
        }
        Logger.t("HMRequest").e("" + Date() + "\n" + method + "\n" + fullUrl + headerLog.element + "\n" + e + "\n" + e.message)
        try {
            val msg = HMRequest.parse.parseError(url, e)
            activity?.let {
                // These returns leave the whole of onError, so a dead activity also skips the
                // owner callback below.
                if (it.isFinishing) return
                if (it.isDestroyed) return
                if (needToastMsg) {
                    HMRequest.showMessage(it, msg)
                }
                if (it is BaseActivity) {
                    it.cancelLoading()
                }
            }
        } catch (e1: java.lang.Exception) {
            Logger.e(e1.message.toString())
        }
        // With needCallBack set, the owner clears its loading indicator and shows a warning with
        // no text, unless the activity has finished.
        if (needCallBack) {
            if (activity != null) {
                if (activity.isFinishing) return
                if (activity.isDestroyed) return
            }
            owner.cancelLoading()
            owner.showTipsWarning(null)
        }
    }

    override fun onResponse(response: HMModel, id: Int) {
        try {
            call.hasResponse = true
            // A failed checkResult still shows the list when needCallBack is set. Without it, the
            // method returns after logging and nothing is cached.
            if (!HMRequest.checkResult(needToastMsg, response, activity)) {
                //nonstandard result
                Logger.t("HMRequest").e("error\nurl:" + fullUrl + headerLog.element + "\n" + GsonUtil.instance.toJson(response))
                if (needCallBack) {
                    if (activity != null) {
                        if (activity.isFinishing) return
                        if (activity.isDestroyed) return
                        response as UserListModel
                        owner.cancelLoading()
                        // A null hm_valid throws here. That exception, like a null room or host in
                        // the dialog line, is caught at the bottom and only logged.
                        if (!response.hm_valid!!) {
                            owner.showTipsWarning(response.hint)
                            return
                        }
                        // A null data list and an empty one both end in the same "no online users"
                        // tip.
                        if (response.data != null && response.data!!.size != 0) {
                            // The host id comes from the shared VoiceRoomActivity.room, and
                            // OnlineUserClickHandler receives the user and action code picked in
                            // the dialog.
                            RoomUserListDialog(owner).builder.setHostId(VoiceRoomActivity.room?.host!!.hid).setList(response.data!!).setCallback(OnlineUserClickHandler(owner)).show()
                        } else {
                            owner.showTipsWarning("暂无在线用户")
                        }
                    } else {
                        response as UserListModel
                        owner.cancelLoading()
                        if (!response.hm_valid!!) {
                            owner.showTipsWarning(response.hint)
                            return
                        }
                        if (response.data != null && response.data!!.size != 0) {
                            RoomUserListDialog(owner).builder.setHostId(VoiceRoomActivity.room?.host!!.hid).setList(response.data!!).setCallback(OnlineUserClickHandler(owner)).show()
                        } else {
                            owner.showTipsWarning("暂无在线用户")
                        }
                    }
                }
                return
            }
            // Caching happens only for results that passed checkResult, and before the lifecycle
            // check, so a reply is stored even when the activity is gone.
            if (cache) {
                Cacher.set(fullUrl, response)
            }
            if (activity != null) {
                if (activity.isFinishing) return
                if (activity.isDestroyed) return
                response as UserListModel
                owner.cancelLoading()
                if (!response.hm_valid!!) {
                    owner.showTipsWarning(response.hint)
                    return
                }
                if (response.data != null && response.data!!.size != 0) {
                    RoomUserListDialog(owner).builder.setHostId(VoiceRoomActivity.room?.host!!.hid).setList(response.data!!).setCallback(OnlineUserClickHandler(owner)).show()
                } else {
                    owner.showTipsWarning("暂无在线用户")
                }
            } else {
                response as UserListModel
                owner.cancelLoading()
                if (!response.hm_valid!!) {
                    owner.showTipsWarning(response.hint)
                    return
                }
                if (response.data != null && response.data!!.size != 0) {
                    RoomUserListDialog(owner).builder.setHostId(VoiceRoomActivity.room?.host!!.hid).setList(response.data!!).setCallback(OnlineUserClickHandler(owner)).show()
                } else {
                    owner.showTipsWarning("暂无在线用户")
                }
            }
        } catch (e: java.lang.Exception) {
            // Any failure inside the handler is swallowed, and the stack trace prints only in
            // debug mode.
            if (HMApp.debugMode) {
                e.printStackTrace()
            }
            if (!TextUtils.isEmpty(e.message)) {
                Logger.e("" + e.message)
            }
        }
    }
}
