/*
 * Handles taps and long presses on chat message rows through one shared object that bindAdapter
 * ties to an activity and adapter; both handlers return early while no activity is bound. A tap on
 * the avatar opens the user's own profile, a room member popup or a friend's detail screen, and a
 * tap on the content bubble previews a location image, plays a gift or handles a red envelope.
 * Room envelopes go through doGrabRedEnvelope, which builds and runs the HTTP request itself and
 * posts GrabResultRunnable to the UI thread for a parsed result. After that, doOpened marks the
 * message opened and the row is redrawn. A long press offers copy for text messages and delete for
 * every message.
 */
package com.ralnevan.chujian.ui.activity.message.adapter

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.text.TextUtils
import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemChildClickListener
import com.chad.library.adapter.base.listener.OnItemChildLongClickListener
import com.google.gson.Gson
import com.hm.library.app.Cacher
import com.hm.library.app.HMApp
import com.hm.library.base.BaseActivity
import com.hm.library.expansion.then
import com.hm.library.http.HMModel
import com.hm.library.http.HMRequest
import com.hm.library.http.Method
import com.hm.library.http.okhttp.OkHttpUtils
import com.hm.library.http.okhttp.callback.Callback
import com.hm.library.ui.resource.view.ActionSheetDialog
import com.hm.library.util.ArgumentUtil
import com.hm.library.util.GsonUtil
import com.orhanobut.logger.Logger
import com.previewlibrary.GPreviewBuilder
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.config.MessageType
import com.ralnevan.chujian.db.dao.MessageDao
import com.ralnevan.chujian.db.model.MessageLocalData
import com.ralnevan.chujian.http.CommonDataModel
import com.ralnevan.chujian.http.HttpUrl
import com.ralnevan.chujian.ui.activity.chatroom.pub.PublicRoomActivity
import com.ralnevan.chujian.ui.activity.friend.detail.FriendDetailActivity
import com.ralnevan.chujian.ui.activity.message.ChatActivity
import com.ralnevan.chujian.ui.activity.message.RedEnvelopeDetailActivity
import com.ralnevan.chujian.ui.activity.mine.personal.PersonalDeatilActivity
import com.ralnevan.chujian.ui.bean.PhotoViewInfo
import com.ralnevan.chujian.ui.view.dialog.RedEnvelopeDialog
import com.ralnevan.chujian.ui.view.popup.ChatRoomItemPopup
import com.ralnevan.chujian.util.DateUtil
import java.util.Date
import okhttp3.Call
import okhttp3.Response
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.startActivity

object ChatBizClickListener : OnItemChildClickListener, OnItemChildLongClickListener {

    /**
     * Set by the last bindAdapter call; both handlers and GrabResultRunnable read it, so a later
     * bind changes which screen the dialogs and popups attach to.
     */
    internal var activity: BaseActivity? = null

    private var adapter: BaseQuickAdapter<*, *>? = null

    /**
     * Row recorded by the last content tap whose message had data; refreshItem redraws this row.
     */
    var currentItemIndex = 0

    fun refreshItem() {
        adapter?.notifyItemChanged(currentItemIndex)
    }

    /**
     * Registers the avatar and content views for taps and only the content view for long presses,
     * then installs this object as both listeners; these are the only view ids the handlers act
     * on.
     */
    fun bindAdapter(_activity: BaseActivity, _adapter: BaseQuickAdapter<*, *>) {
        ChatBizClickListener.activity = _activity
        ChatBizClickListener.adapter = _adapter
        val adapter = ChatBizClickListener.adapter!!
        adapter.addChildClickViewIds(R.id.chat_item_iv_head, R.id.chat_item_layout_content)
        adapter.addChildLongClickViewIds(R.id.chat_item_layout_content)
        adapter.setOnItemChildClickListener(this)
        adapter.setOnItemChildLongClickListener(this)
    }

    override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        if (activity == null) {
            return
        }
        val data: MessageLocalData

        try {
            // A position outside the list or an item that is not a MessageLocalData throws here,
            // and the tap is dropped.
            data = adapter.data[position] as MessageLocalData
        } catch (e: Exception) {
            return
        }
        val myUid = App.instance.uid
        val fromUid = data._fromUid()


        when (view.id) {
            R.id.chat_item_iv_head -> {
                // When the sender is the current user, the avatar opens the own-profile screen
                // with no arguments.
                if (fromUid == myUid) {
                    activity?.let { AnkoInternals.internalStartActivity(it, PersonalDeatilActivity::class.java, arrayOf()) }
                } else {
                    // A positive room id marks a room message; the popup's user type comes from
                    // then(2) on the public room's debug_banned flag, falling back to
                    // App.instance.myType when that yields null.
                    if (data._roomId() > 0) {
                        ChatRoomItemPopup(activity!!)
                                .setUserType((PublicRoomActivity.instance?.debug_banned == true).then(2) ?: App.instance.myType)
                                .setActivity(activity).setData(data)
                                .showOnAnchor(view, 2, 0, true)
                    } else {
                        // Outside a room, the friend detail screen opens with the sender uid under
                        // ArgumentUtil.ID.
                        activity?.let { AnkoInternals.internalStartActivity(it, FriendDetailActivity::class.java, arrayOf(ArgumentUtil.ID to data._fromUid())) }
                    }
                }
            }
            R.id.chat_item_layout_content-> {
                // Messages with no data payload ignore content taps and leave currentItemIndex
                // unchanged.
                if (data._data() == null) {
                    return
                }
                currentItemIndex = position
                when (data.type) {
                    MessageType.TYPE_LOCATION_204 -> {
                        val url = data._data()!!.location_image
                        // A location message with no image URL does nothing; otherwise the
                        // bubble's visible screen rectangle is stored on the PhotoViewInfo before
                        // a single-image preview starts.
                        if (TextUtils.isEmpty(url)) {
                            return
                        }
                        val mPhotoInfo = PhotoViewInfo(url!!)
                        val bounds = Rect()
                        view.getGlobalVisibleRect(bounds)
                        mPhotoInfo.bounds = bounds
                        GPreviewBuilder.from(activity!!)
                                .setSingleData(mPhotoInfo)
                                .setSingleFling(true)
                                .setIsScale(true)
                                .setCurrentIndex(0)
                                .setType(GPreviewBuilder.IndicatorType.Dot)
                                .start()
                    }
                    MessageType.TYPE_GIFT_203 -> {
                        // Gift playback needs an open ChatActivity; without one the tap does
                        // nothing, and giftid is asserted non-null.
                        if (ChatActivity.instance != null) {
                            ChatActivity.instance?.playGift(data._data()!!.giftid!!, data._data()!!.giftname)
                        }
                    }
                    MessageType.TYPE_RED_ENVELOPE_205 -> {

                        if (data._roomId() > 0) {
                            if (data._data()?.rid != null) {
                                // Room envelopes are grabbed on the server whenever rid is set; a
                                // true result marks the message opened and redraws the tapped row.
                                doGrabRedEnvelope(data._fromUid(), data._data()!!.rid!!, data.id) {
                                    if (it) {
                                        doOpened(data)
                                        adapter.notifyItemChanged(position)
                                    }
                                }
                            }
                        } else {
                            // Your own private envelope goes straight to the detail screen, which
                            // reads the message from the static field set just before it starts.
                            if (fromUid == myUid) {
                                RedEnvelopeDetailActivity.message = data
                                view.context.startActivity<RedEnvelopeDetailActivity>()
                            } else {
                                // An empty updateTime, which doOpened fills in, shows the opening
                                // dialog and redraws the row when its callback reports true; a
                                // filled updateTime opens the detail screen instead.
                                if (TextUtils.isEmpty(data._data()?.updateTime)) {
                                    RedEnvelopeDialog(activity!!, data)
                                            .builder
                                            .setCallback {
                                                if (it) {
                                                    adapter.notifyItemChanged(position)
                                                }
                                            }
                                            .show()
                                } else {
                                    RedEnvelopeDetailActivity.message = data
                                    view.context.startActivity<RedEnvelopeDetailActivity>()
                                }
                            }
                        }
                    }
                    else -> {
                    }
                }
            }
        }
    }

    /**
     * Returns true on every path, including an unbound listener or a bad position, so each long
     * press is reported as handled.
     */
    override fun onItemChildLongClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int): Boolean {
        if (activity == null) {
            return true
        }

        when (view.id) {
            R.id.chat_item_layout_content -> {
                val data: MessageLocalData

                try {
                    data = adapter.data[position] as MessageLocalData
                } catch (e: Exception) {
                    return true
                }

                // A new sheet is built for each press: text messages get a copy item first, and
                // every message gets a delete item.
                val dialog = ActionSheetDialog(activity!!)
                        .builder()
                when (data.type) {
                    MessageType.TYPE_TEXT_201 -> {
                        dialog.addSheetItem("复制", Color.parseColor("#333333"), ActionSheetDialog.OnSheetItemClickListener {
                            val cmb = (activity!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?)!!
                            // Copies the payload's _content() as plain text under the label
                            // "Label", then shows a success tip.
                            cmb.setPrimaryClip(ClipData.newPlainText("Label", data._data()!!._content()))
                            activity?.showTipsSuccess("复制成功")
                        })
                    }
                    else -> {
                    }
                }
                dialog.addSheetItem("删除", Color.parseColor("#333333"), ActionSheetDialog.OnSheetItemClickListener {
                    // The row is removed from the adapter only when the database delete reports
                    // success; an exception from removeAt is swallowed, so the success tip still
                    // shows.
                    if (MessageDao.getInstance().delete(data.id)) {
                        try {
                            adapter.removeAt(position)
                        } catch (e: Exception) {
                        }

                        activity?.showTipsSuccess("删除成功")
                    }
                })
                        .show()
            }
            else -> {
            }
        }
        return true
    }

    /**
     * Posts sendId, rid and msgId along with the token and uid parameters to the room grab
     * endpoint; callback gets true for a response that parses as CommonDataModel and false when
     * the request fails without a parseable body.
     */
    private fun doGrabRedEnvelope(sendId: Int, rid: Int, msgId: String, callback: (Boolean) -> Unit) {
        val params = App.instance.createParamsByTokenAndUid()
        params["sendId"] = sendId
        params["rid"] = rid
        params["msgId"] = msgId
        val url = HttpUrl.chatroom_grabRedEnvelope
        val header = App.instance.createHeader(params)
        val method = HMRequest.method
        // These fixed settings steer the callbacks below: no request activity, no toast, callback
        // on and no caching, so onResponse reaches onResult whether or not checkResult accepts the
        // result.
        val requestActivity: Activity? = null
        val needToastMSG = false
        val needCallBack = true
        val cache = false

        // Shows the grab result in a dialog and reports the envelope as opened
        val onResult: (CommonDataModel) -> Unit = {
            activity?.runOnUiThread(GrabResultRunnable(it))
            callback(true)
        }

        // GET builds a get request; every other method builds a post, with a JSON body only when
        // the method is POST_JSON.
        val builder = when (method) {
            Method.GET -> OkHttpUtils.get()
            else -> OkHttpUtils.post(method == Method.POST_JSON)
        }
        for (key in params.keys) {
            // Each parameter value is sent as its toString text.
            builder.addParams(key, params[key].toString())
        }
        // Headers a=1 and b=2 log as "\nheader:a=1&b=2&", and the cut below drops the final &;
        // with no headers it drops the colon instead.
        var headerLog = "\nheader:"
        for (key in header.keys) {
            builder.addHeader(key, header[key])
            headerLog = headerLog + key + "=" + header[key] + "&"
        }
        // drop the trailing separator
        headerLog = headerLog.substring(0, headerLog.length - 1)
        builder.addHeader("User-Agent", HMApp.deviceInfo.toString())
        val fullUrl = HMRequest.getFullURL(url, params)
        Logger.t("HMRequest").w("${Date()}\n$method\nurl:$fullUrl$headerLog")
        // The request goes to the bare url, while fullUrl, with the params appended by getFullURL,
        // is used for logging and as the cache key.
        val call = builder.url(url).build()
        call.connTimeOut(HMRequest.connTimeOut)
        call.readTimeOut(HMRequest.readTimeOut)
        call.writeTimeOut(HMRequest.writeTimeOut)
        call.execute(object : Callback<HMModel>() {

            // Reads and logs the body, then parses it as CommonDataModel; any read or parse
            // failure gives null.
            override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
                try {
                    val body = response.body()?.string()
                    Logger.t("HMRequest").w(body.toString())
                    Logger.t("HMRequest").json(body.toString())
                    return Gson().fromJson(body, CommonDataModel::class.java)
                } catch (e: Exception) {
                    Logger.e(e.message.toString())
                    return null
                }
            }

            override fun onError(c: Call, e: Exception, id: Int) {
                // Marks the call as answered, then tries to read the exception message as a
                // CommonDataModel; a non-null model goes through onResponse exactly like a normal
                // reply.
                call.setHasResponse(true)
                try {
                    // the error message may itself carry a result body
                    val model: HMModel? = Gson().fromJson(e.message, CommonDataModel::class.java)
                    if (model != null) {
                        onResponse(model, id)
                        Logger.t("HMRequest").e("onError : " + e.message)
                        return
                    }
                } catch (e1: Exception) {
                    Logger.e(e1.message.toString())
                }
                Logger.t("HMRequest").e("${Date()}\n$method\n$fullUrl$headerLog\n$e\n${e.message}")
                try {
                    // The parsed error message is shown only when needToastMSG is set and a live
                    // requestActivity exists.
                    val msg = HMRequest.parse.parseError(url, e)
                    if (requestActivity != null && !requestActivity.isFinishing && !requestActivity.isDestroyed) {
                        if (needToastMSG) {
                            HMRequest.showMessage.invoke(requestActivity, msg)
                        }
                        if (requestActivity is BaseActivity) {
                            requestActivity.cancelLoading()
                        }
                    }
                } catch (e1: Exception) {
                    Logger.e(e1.message.toString())
                }
                // callback(false) fires when no activity is tied to the request or when that
                // activity is still alive.
                if (needCallBack) {
                    if (requestActivity == null || !requestActivity.isFinishing && !requestActivity.isDestroyed) {
                        callback(false)
                    }
                }
            }

            override fun onResponse(response: HMModel, id: Int) {
                try {
                    call.setHasResponse(true)
                    // A rejected model is logged as an error but still reaches onResult when
                    // callbacks are on, so the grab dialog shows the server's code and hint in
                    // both cases.
                    if (!HMRequest.checkResult(needToastMSG, response, requestActivity)) {
                        Logger.t("HMRequest").e("error\nurl:$fullUrl$headerLog\n" + GsonUtil.instance.toJson(response))
                        if (needCallBack) {
                            if (requestActivity == null) {
                                onResult(response as CommonDataModel)
                            } else {
                                if (requestActivity.isFinishing || requestActivity.isDestroyed) {
                                    return
                                }
                                onResult(response as CommonDataModel)
                            }
                        }
                        return
                    }
                    // Accepted results are cached under fullUrl only when cache is true.
                    if (cache) {
                        Cacher.set(fullUrl, response)
                    }
                    if (requestActivity == null) {
                        onResult(response as CommonDataModel)
                    } else {
                        if (requestActivity.isFinishing || requestActivity.isDestroyed) {
                            return
                        }
                        onResult(response as CommonDataModel)
                    }
                } catch (e: Exception) {
                    if (HMApp.debugMode) {
                        e.printStackTrace()
                    }
                    if (!TextUtils.isEmpty(e.message)) {
                        Logger.e("" + e.message)
                    }
                }
            }
        }, 0)
    }

    /**
     * Sets status to 2 and updateTime to the current time in DATE_FORMAT_TILL_SECOND, then
     * serialises the payload and writes it back to the message row by id.
     */
    internal fun doOpened(message: MessageLocalData) {
        message._data()!!.status = 2
        message._data()!!.updateTime = DateUtil.DATE_FORMAT_TILL_SECOND.format(System.currentTimeMillis())
        val json = GsonUtil.toJson(message._data())
        MessageDao.getInstance().updateData(message.id, json)
    }
}
