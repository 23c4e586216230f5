/*
 * A popup of actions for one chat-room message, inflated in init and configured by the chainable
 * setters setUserType, setData and setActivity before it is shown. setData must run before any
 * click, because every action reads the lateinit data and would otherwise throw. setUserType also
 * attaches the shared click listener to the direct children of layout_body. onClick dismisses the
 * popup and then either opens another screen for the message sender or calls doBanned. doBanned
 * sends a ban request built from the global HMRequest settings, tracks the call on the activity,
 * and reports the outcome as a success or warning tip.
 */
package com.ralnevan.chujian.ui.view.popup

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.google.gson.Gson
import com.hm.library.app.Cacher
import com.hm.library.app.HMApp
import com.hm.library.base.BaseActivity
import com.hm.library.http.HMModel
import com.hm.library.http.HMRequest
import com.hm.library.http.Method
import com.hm.library.http.okhttp.OkHttpUtils
import com.hm.library.http.okhttp.callback.Callback
import com.hm.library.util.ArgumentUtil
import com.hm.library.util.GsonUtil
import com.labo.kaji.relativepopupwindow.RelativePopupWindow
import com.orhanobut.logger.Logger
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.db.model.MessageLocalData
import com.ralnevan.chujian.http.BaseModel
import com.ralnevan.chujian.http.HttpUrl
import com.ralnevan.chujian.ui.activity.friend.detail.FriendDetailActivity
import com.ralnevan.chujian.ui.activity.message.ChatActivity
import okhttp3.Call
import okhttp3.Response
import org.jetbrains.anko.startActivity
import java.util.Date

class ChatRoomItemPopup constructor(context: Context) : RelativePopupWindow(context), View.OnClickListener {
    /**
     * Nullable; when it is null the navigation actions do nothing and no tips are shown.
     */
    private var activity: BaseActivity? = null

    private lateinit var data: MessageLocalData

    /**
     * Only type 2 changes the layout: it shows both ban rows and hides the letter row. Any other
     * value keeps the inflated defaults. Listeners are always attached, so clicks do nothing
     * unless this method is called.
     */
    fun setUserType(type: Int): ChatRoomItemPopup {
        if (type == 2) {
            contentView.findViewById<LinearLayout>(R.id.layout_banned_on).visibility = View.VISIBLE
            contentView.findViewById<LinearLayout>(R.id.layout_banned_off).visibility = View.VISIBLE
            contentView.findViewById<LinearLayout>(R.id.layout_letter).visibility = View.GONE
        }
        val body: ViewGroup = contentView.findViewById<LinearLayout>(R.id.layout_body)
        for (i in 0 until body.childCount) {
            body.getChildAt(i).setOnClickListener(this@ChatRoomItemPopup)
        }
        return this
    }

    fun setData(data: MessageLocalData): ChatRoomItemPopup {
        this.data = data
        return this
    }

    fun setActivity(activity: BaseActivity?): ChatRoomItemPopup {
        this.activity = activity
        return this
    }

    init {
        // Inflated with a null parent, so the popup's own size comes from the WRAP_CONTENT values
        // set just below.
        contentView = LayoutInflater.from(context).inflate(R.layout.v_pop_chatroom_item, null)
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        isFocusable = true
        isOutsideTouchable = true
        // The transparent background keeps the layout's own look, and a background lets the
        // focusable, outside-touchable window be dismissed by a touch outside it.
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // A value of 0 means the window shows and hides without animation.
        animationStyle = 0
    }

    override fun onClick(v: View?) {
        // The popup is dismissed first, so it closes even when the clicked id matches no branch.
        dismiss()
        when (v?.id) {
            R.id.layout_follow -> {
                activity?.startActivity<FriendDetailActivity>(ArgumentUtil.getID() to data._fromUid())
            }
            R.id.layout_letter -> {
                activity?.startActivity<ChatActivity>(ArgumentUtil.getID() to data._fromUid())
            }
            // Both ban actions send group 1 and differ only in type: 1 for the permanent option
            // and 2 for the normal one.
            R.id.tv_banned_perm -> {
                doBanned(1, 1)
            }
            R.id.tv_banned_normal -> {
                doBanned(2, 1)
            }
        }
    }

    /**
     * The request target is the sender and room of the message passed to setData. The method,
     * callback and toast flags and the timeouts are read from HMRequest once, at request time.
     */
    private fun doBanned(type: Int, group: Int) {
        val params = App.getInstance().createParamsByTokenAndUid()
        params["userId"] = data._fromUid()
        params["roomId"] = data._roomId()
        params["type"] = type //禁言的类型，1永久禁言（内容禁言，赠送礼物，整个IP，发送消息，全部禁言），2普通禁言（内容禁言，赠送礼物，和发送消息）
        params["group"] = group

        val url = HttpUrl.chatroom_bannedUser
        val header = App.getInstance().createHeader(params)
        val requestActivity: Activity? = activity
        val method = HMRequest.method
        val needCallBack = HMRequest.baseNeedCallBack
        val needToastMSG = HMRequest.baseNeedToastMSG
        val cache = false

        // Every method other than GET uses a POST builder, with the JSON body flag set only for
        // POST_JSON.
        val builder = when (method) {
            Method.GET -> OkHttpUtils.get()
            else -> OkHttpUtils.post(method == Method.POST_JSON)
        }
        for (key in params.keys) {
            builder.addParams(key, params[key].toString())
        }
        // With headers a=1 and b=2 this builds "\nheader:a=1&b=2&", which is trimmed to
        // "\nheader:a=1&b=2". With no headers, the trim removes the colon instead.
        var headerLog = "\nheader:"
        for (key in header.keys) {
            builder.addHeader(key, header[key])
            headerLog = headerLog + key + "=" + header[key] + "&"
        }
        // drop the trailing separator
        headerLog = headerLog.substring(0, headerLog.length - 1)
        builder.addHeader("User-Agent", HMApp.deviceInfo.toString())

        // The same full URL is used in every log line and as the cache key.
        val fullURL = HMRequest.getFullURL(url, params)
        Logger.t("HMRequest").w("${Date()}\n$method\nurl:$fullURL$headerLog")

        val call = builder.url(url).build()
        call.connTimeOut(HMRequest.connTimeOut)
        call.readTimeOut(HMRequest.readTimeOut)
        call.writeTimeOut(HMRequest.writeTimeOut)

        if (requestActivity != null) {
            // This cast holds because requestActivity is copied from the BaseActivity field.
            val baseActivity = requestActivity as BaseActivity
            if (!baseActivity.isFinishing && !baseActivity.isDestroyed) {
                try {
                    // remove calls that already got a response before tracking the new one
                    val callList = baseActivity.hmRequstCallList
                    // Walking the list from the end keeps the lower indices valid while items are
                    // removed. Any exception here is swallowed, so tracking can fail without
                    // stopping the request.
                    for (i in callList.size - 1 downTo 0) {
                        if (callList[i].hasResponsed()) {
                            callList.removeAt(i)
                        }
                    }
                    baseActivity.hmRequstCallList.add(call)
                } catch (e: Exception) {
                }
            }
        }

        call.execute(object : Callback<HMModel>() {
            override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
                try {
                    val json = response.body()?.string()
                    Logger.t("HMRequest").w(json.toString())
                    Logger.t("HMRequest").json(json.toString())
                    // Every successful parse yields a BaseModel, which showResult later relies on
                    // when it casts.
                    return Gson().fromJson(json, BaseModel::class.java)
                } catch (e: Exception) {
                    Logger.e(e.message.toString())
                    return null
                }
            }

            override fun onError(c: Call, e: Exception, id: Int) {
                // The call is marked as answered so the activity's next pruning pass drops it.
                call.setHasResponse(true)
                try {
                    // the error message may carry a server model
                    val model: HMModel? = Gson().fromJson(e.message, BaseModel::class.java)
                    // If the error text parses as a server model, it is handled like a normal
                    // response and the generic error path below is skipped.
                    if (model != null) {
                        onResponse(model, id)
                        Logger.t("HMRequest").e("onError : " + e.message)
                        return
                    }
                } catch (e1: Exception) {
                    Logger.e(e1.message.toString())
                }
                Logger.t("HMRequest").e("${Date()}\n$method\n$fullURL$headerLog\n$e\n${e.message}")
                try {
                    val message = HMRequest.parse.parseError(url, e)
                    // The parsed error is toasted and the loading state cleared only while the
                    // activity is still alive.
                    if (requestActivity != null && !requestActivity.isFinishing && !requestActivity.isDestroyed) {
                        if (needToastMSG) {
                            HMRequest.showMessage.invoke(requestActivity, message)
                        }
                        if (requestActivity is BaseActivity) {
                            requestActivity.cancelLoading()
                        }
                    }
                } catch (e1: Exception) {
                    Logger.e(e1.message.toString())
                }
                if (needCallBack) {
                    // A null requestActivity also passes this check, but the tip is still shown
                    // only through the current activity field.
                    if (requestActivity == null || (!requestActivity.isFinishing && !requestActivity.isDestroyed)) {
                        this@ChatRoomItemPopup.activity?.showTipsWarning(null)
                    }
                }
            }

            override fun onResponse(response: HMModel, id: Int) {
                try {
                    call.setHasResponse(true)
                    // When checkResult fails, the raw model is logged and, if callbacks are
                    // enabled, the result is still shown as a tip.
                    if (!HMRequest.checkResult(needToastMSG, response, requestActivity)) {
                        Logger.t("HMRequest").e("error\nurl:$fullURL$headerLog\n" + GsonUtil.instance.toJson(response))
                        if (needCallBack) {
                            showResult(response)
                        }
                        return
                    }
                    if (cache) {
                        Cacher.set(fullURL, response)
                    }
                    showResult(response)
                } catch (e: Exception) {
                    // Exceptions thrown inside the response handling are logged and never passed
                    // on to the caller.
                    if (HMApp.debugMode) {
                        e.printStackTrace()
                    }
                    if (!TextUtils.isEmpty(e.message)) {
                        Logger.e("" + e.message)
                    }
                }
            }

            private fun showResult(response: HMModel) {
                // A finished or destroyed activity gets no tip. A null requestActivity does not
                // stop the tip, but activity may also be null.
                if (requestActivity != null && (requestActivity.isFinishing || requestActivity.isDestroyed)) {
                    return
                }
                val model = response as BaseModel
                // hm_valid decides between a success tip and a warning tip. Both carry the model's
                // hint text.
                if (model.hm_valid) {
                    this@ChatRoomItemPopup.activity?.showTipsSuccess(model.getHint())
                } else {
                    this@ChatRoomItemPopup.activity?.showTipsWarning(model.getHint())
                }
            }
        }, 0)
    }
}
