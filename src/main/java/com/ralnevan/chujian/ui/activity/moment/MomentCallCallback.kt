/*
 * Turns the server's answer to a call-init request into either a warning on the moment list or a
 * launch of the video call screen. parseNetworkResponse reads the HTTP body and parses it as a
 * CallInitModel. onError first tries to read the exception message as that same model and hands it
 * to onResponse; otherwise it reports the error. onResponse checks the result and validity, copies
 * the cost, balance and auth fields from the reply into app-wide state, builds a CallInfoData from
 * the caller's profile and the moment's author, and starts VideoCallActivity. Every UI step goes
 * through the fragment passed to the constructor, and the activity is used only for toasts,
 * loading and lifecycle checks.
 */
package com.ralnevan.chujian.ui.activity.moment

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
import com.hm.library.util.ArgumentUtil
import com.hm.library.util.GsonUtil
import com.orhanobut.logger.Logger
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.config.MessageType
import com.ralnevan.chujian.http.CallInitModel
import com.ralnevan.chujian.http.MomentData
import com.ralnevan.chujian.ui.activity.video.VideoCallActivity
import com.ralnevan.chujian.ui.bean.CallInfoData
import java.util.Date
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Response
import org.jetbrains.anko.startActivity

/**
 * Handles the call-init request started from the moment list and opens the video call screen
 * when the server accepts the call.
 */
internal class MomentCallCallback(
    private val call: RequestCall,
    private val method: Method,
    private val fullUrl:String,
    private val headerLog: Ref.ObjectRef<String>,
    private val url: String,
    private val activity: Activity?,
    private val needToastMsg: Boolean,
    private val needCallBack: Boolean,
    private val cache: Boolean,
    private val fragment:MomentListFragment,
    private val ssid: String,
    private val callType: Int,
    private val momentData: MomentData
) : Callback<HMModel>() {
    /**
     * Returns a CallInitModel typed as HMModel, or null if reading or parsing throws; onResponse
     * later casts it back to CallInitModel.
     */
    override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
        try {
            // The body is read into s only once, because an OkHttp response body can be consumed a
            // single time; the two log calls and the parse all reuse s. A null body gives a null
            // s, which logs as "null" and makes Gson return null.
            val s = response.body()?.string()
            Logger.t("HMRequest").w(s.toString())
            Logger.t("HMRequest").json(s.toString())
            return Gson().fromJson(s, CallInitModel::class.java)
        } catch (e: Exception) {
            Logger.e("" + e.message)
        }
        return null
    }

    /**
     * Runs before any model exists, so the exception message is the only place a server reply can
     * come from here.
     */
    public override fun onError(call: Call, e: Exception, id: Int) {
        // this.call is the RequestCall field; the parameter named call is the OkHttp call and is
        // not touched.
        this.call.hasResponse = true
        try {
            // A null message makes Gson return null and falls through to the error report; text
            // that is not JSON throws and is caught below.
            val userInfoResult = Gson().fromJson(
                e.message,
                CallInitModel::class.java
            )
            if (userInfoResult != null) {
                // A parsed body is treated as a normal reply, so onResponse decides between a
                // warning and a call screen exactly as for a success.
                onResponse(userInfoResult, id)
                Logger.t("HMRequest").e("onError : " + e.message)
                return
            }
        } catch (exe: Exception) {
            Logger.e("" + exe.message)
        }
        // headerLog is an ObjectRef, so this reads whatever value the holder put in it by the time
        // the error arrives, not the value at construction.
        Logger.t("HMRequest")
            .e(Date().toString() + "\n" + method + "\n" + fullUrl + headerLog.element + "\n" + e + "\n" + e.message)
        try {
            val errorMsg = HMRequest.parse.parseError(url, e)
            // The toast and cancelLoading run only while the activity is alive; a finished or
            // destroyed activity gets no UI update.
            if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                if (needToastMsg)
                    HMRequest.showMessage.invoke(activity, errorMsg)
                if (activity is BaseActivity)
                    activity.cancelLoading()
            }
        } catch (ex: Exception) {
            Logger.e("" + ex.message)
        }

        // && binds tighter than ||, so this reads: needCallBack and (no activity, or an activity
        // that is neither finishing nor destroyed). Passing null gives showTipsWarning no server
        // hint.
        if (needCallBack && (activity == null || !activity.isFinishing && !activity.isDestroyed)) {
            fragment.showTipsWarning(null)
        }
    }

    /**
     * Marks the request answered, then walks one of four branches that share the same body:
     * checkResult passed or failed, crossed with activity null or alive. A finishing or destroyed
     * activity ends the method with no UI.
     */
    override fun onResponse(response: HMModel, id: Int) {
        try {
            call.hasResponse = true
            // Only a reply that passes checkResult is cached, keyed by fullUrl, and the cache
            // write happens before any UI step.
            if (HMRequest.checkResult(needToastMsg, response, activity)) {
                if (cache)
                    Cacher.set(fullUrl, response)
                // With no activity there is no lifecycle to check, so the fragment alone drives
                // the UI.
                if (activity == null) {
                    // The cast throws if the reply is not a CallInitModel; the catch at the end
                    // swallows that, so nothing is shown.
                    val model = response as CallInitModel
                    // An invalid reply shows the server's hint instead of starting a call.
                    if (!model.hm_valid) {
                        fragment.showTipsWarning(model.hint)
                    } else {
                        // The call targets exactly one callee, the moment's author, and records
                        // the current user's uid as the originator.
                        val callInfoData =
                            CallInfoData(
                                ssid,
                                true,
                                callType,
                                App.getInstance().uid,
                                arrayOf(momentData.uid)
                            )
                        // If the app has no userInfo, !! throws, the outer catch handles it, and
                        // no screen opens.
                        val userInfo = App.getInstance().userInfo!!
                        callInfoData.setCallFrom(
                            userInfo.uid,
                            userInfo.nickName,
                            userInfo.headUrl
                        )
                        callInfoData.setCallTo(
                            momentData.uid,
                            momentData.nickname,
                            momentData.headUrl,
                            momentData.videoPrice
                        )
                        // Each field is copied only when present, so a missing text, addr,
                        // expression or balance leaves the previous app-wide value in place for
                        // later calls.
                        if(model.data != null){
                            if(model.data!!.text != null){
                                MessageType.COST_TEXT=model.data!!.text!!
                            }
                            if(model.data!!.addr != null){
                                MessageType.COST_LOCATION=model.data!!.addr!!
                            }
                            if(model.data!!.expression != null){
                                MessageType.COST_EXPRESSION=model.data!!.expression!!
                            }
                            if(model.data!!.balance!=null){
                                // The wallet update is skipped when myWallet is null.
                                App.getInstance().myWallet?.agaric=model.data!!.balance!!
                            }
                            // hasAuth is true only for an authLevel above zero: 3 gives true, 0
                            // gives false, and a null authLevel gives false. It is set before
                            // startActivity, so the value is in place when the screen is launched.
                            VideoCallActivity.hasAuth = model.data?.authLevel?.let {
                                it > 0
                            }?:false
                        }
                        // A detached fragment has a null context, so no call screen opens and no
                        // message is shown. The CallInfoData is passed under ArgumentUtil.OBJ.
                        fragment.context?.startActivity<VideoCallActivity>(
                            ArgumentUtil.OBJ to callInfoData
                        )
                    }
                } else if (activity.isFinishing || activity.isDestroyed) {
                    // A finishing or destroyed activity ends handling here, with no warning and no
                    // launch.
                    return
                } else {
                    // Same handling as the branch with no activity, once the activity is known to
                    // be alive.
                    val model = response as CallInitModel
                    if (!model.hm_valid) {
                        fragment.showTipsWarning(model.hint)
                    } else {
                        val callInfoData =
                            CallInfoData(
                                ssid,
                                true,
                                callType,
                                App.getInstance().uid,
                                arrayOf(momentData.uid)
                            )
                        val userInfo = App.getInstance().userInfo!!
                        callInfoData.setCallFrom(
                            userInfo.uid,
                            userInfo.nickName,
                            userInfo.headUrl
                        )
                        callInfoData.setCallTo(
                            momentData.uid,
                            momentData.nickname,
                            momentData.headUrl,
                            momentData.videoPrice
                        )
                        if(model.data != null){
                            if(model.data!!.text != null){
                                MessageType.COST_TEXT=model.data!!.text!!
                            }
                            if(model.data!!.addr != null){
                                MessageType.COST_LOCATION=model.data!!.addr!!
                            }
                            if(model.data!!.expression != null){
                                MessageType.COST_EXPRESSION=model.data!!.expression!!
                            }
                            if(model.data!!.balance!=null){
                                App.getInstance().myWallet?.agaric=model.data!!.balance!!
                            }
                            VideoCallActivity.hasAuth = model.data?.authLevel?.let {
                                it > 0
                            }?:false
                        }
                        fragment.context?.startActivity<VideoCallActivity>(
                            ArgumentUtil.OBJ to callInfoData
                        )
                    }
                }
            } else {
                // The failed reply is logged as JSON together with the URL and the header log.
                Logger.t("HMRequest").e("error\nurl:" + fullUrl + headerLog.element + "\n" + GsonUtil.instance.toJson(response))
                // Without needCallBack, a reply that failed checkResult ends here after the log.
                // With it, the reply goes through the same validity test and launch steps as a
                // passing one.
                if (needCallBack) {
                    // As in the passing branches, a null activity skips the lifecycle check.
                    if (activity == null) {
                        val model = response as CallInitModel
                        if (!model.hm_valid) {
                            fragment.showTipsWarning(model.hint)
                        } else {
                            val callInfoData =
                                CallInfoData(
                                    ssid,
                                    true,
                                    callType,
                                    App.getInstance().uid,
                                    arrayOf(momentData.uid)
                                )
                            val userInfo = App.getInstance().userInfo!!
                            callInfoData.setCallFrom(
                                userInfo.uid,
                                userInfo.nickName,
                                userInfo.headUrl
                            )
                            callInfoData.setCallTo(
                                momentData.uid,
                                momentData.nickname,
                                momentData.headUrl,
                                momentData.videoPrice
                            )
                            // The same field copies as in the passing branches, so a reply that
                            // failed checkResult can still change cost values and the balance when
                            // it carries data.
                            if(model.data != null){
                                if(model.data!!.text != null){
                                    MessageType.COST_TEXT=model.data!!.text!!
                                }
                                if(model.data!!.addr != null){
                                    MessageType.COST_LOCATION=model.data!!.addr!!
                                }
                                if(model.data!!.expression != null){
                                    MessageType.COST_EXPRESSION=model.data!!.expression!!
                                }
                                if(model.data!!.balance!=null){
                                    App.getInstance().myWallet?.agaric=model.data!!.balance!!
                                }

                                VideoCallActivity.hasAuth = model.data?.authLevel?.let {
                                    it > 0
                                }?:false
                            }
                            fragment.context?.startActivity<VideoCallActivity>(
                                ArgumentUtil.OBJ to callInfoData
                            )
                        }
                    } else if (activity.isFinishing || activity.isDestroyed) {
                        // Same early exit for a finishing or destroyed activity.
                        return
                    } else {
                        // Alive activity: the same steps as above.
                        val model = response as CallInitModel
                        if (!model.hm_valid) {
                            fragment.showTipsWarning(model.hint)
                        } else {
                            val callInfoData =
                                CallInfoData(
                                    ssid,
                                    true,
                                    callType,
                                    App.getInstance().uid,
                                    arrayOf(momentData.uid)
                                )
                            val userInfo = App.getInstance().userInfo!!
                            callInfoData.setCallFrom(
                                userInfo.uid,
                                userInfo.nickName,
                                userInfo.headUrl
                            )
                            callInfoData.setCallTo(
                                momentData.uid,
                                momentData.nickname,
                                momentData.headUrl,
                                momentData.videoPrice
                            )
                            if(model.data != null){
                                if(model.data!!.text != null){
                                    MessageType.COST_TEXT=model.data!!.text!!
                                }
                                if(model.data!!.addr != null){
                                    MessageType.COST_LOCATION=model.data!!.addr!!
                                }
                                if(model.data!!.expression != null){
                                    MessageType.COST_EXPRESSION=model.data!!.expression!!
                                }
                                if(model.data!!.balance!=null){
                                    App.getInstance().myWallet?.agaric=model.data!!.balance!!
                                }
                                VideoCallActivity.hasAuth = model.data?.authLevel?.let {
                                    it > 0
                                }?:false
                            }
                            fragment.context?.startActivity<VideoCallActivity>(
                                ArgumentUtil.OBJ to callInfoData
                            )
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception from the casts, the !! on userInfo or the launch lands here. The stack
            // trace prints only in debug mode, and the message is logged only when it is
            // non-empty.
            if (HMApp.debugMode)
                e.printStackTrace()
            if (!TextUtils.isEmpty(e.message)) {
                Logger.e("" + e.message)
            }
        }
    }

}
