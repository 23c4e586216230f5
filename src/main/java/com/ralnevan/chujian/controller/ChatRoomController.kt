/*
 * Tracks which chat room the user is in and sends the join and exit requests for it, keeping the
 * in-memory joinedChatRoomId and the id cached under AppCode.joinedChatRoomId in step.
 * joinPublicRoom first leaves any room still in the cache and then calls itself again;
 * joinChatRoom joins a given room and fills the shared VoiceRoomActivity.room; exitChatRoom resets
 * local state and clears the cache once the server answers or the request fails. Each request is
 * built the same way: params and headers come from App, timeouts from HMRequest, and a live
 * activity gets the call added to its hmRequstCallList. Results go through a Callback whose
 * onError first tries to read the exception message as a model. Except in exitChatRoom, the
 * caller's callback is skipped when the given activity is finishing or destroyed.
 */
package com.ralnevan.chujian.controller

import android.app.Activity
import android.text.TextUtils
import com.google.gson.Gson
import com.hm.library.app.Cacher
import com.hm.library.app.HMApp
import com.hm.library.base.BaseActivity
import com.hm.library.expansion.then
import com.hm.library.http.HMModel
import com.hm.library.http.HMRequest
import com.hm.library.http.Method
import com.hm.library.http.okhttp.OkHttpUtils
import com.hm.library.http.okhttp.builder.OkHttpRequestBuilder
import com.hm.library.http.okhttp.callback.Callback
import com.hm.library.util.GsonUtil
import com.orhanobut.logger.Logger
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.app.AppCode
import com.ralnevan.chujian.http.BaseModel
import com.ralnevan.chujian.http.ChatRoomData
import com.ralnevan.chujian.http.ChatRoomModel
import com.ralnevan.chujian.http.HttpUrl
import com.ralnevan.chujian.ui.activity.chatroom.priv.VoiceRoomActivity
import com.ralnevan.chujian.ui.view.float_.RoomFloatView
import okhttp3.Call
import okhttp3.Response
import java.util.Date

/**
 * 房间控制类
 */
object ChatRoomController {

    /**
     * 已加入的房间号(AppCode.public_roomId: 是公共房间, -1: 未加入)
     */
    var joinedChatRoomId = -1


    /**
     * 加入公共房间
     */
    fun joinPublicRoom(activity: BaseActivity? = null, callback: (result: Boolean, hint: String?, roomData: ChatRoomData?) -> Unit) {
        // A non-null value means a room was joined and not yet exited, so it is left before
        // joining. The cast assumes the cache holds an Int, which is what Cacher.set stores below.
        val lastRoomId = Cacher.get(AppCode.joinedChatRoomId) as Int?
        if (lastRoomId != null) {
            Logger.e("exit last chatRoom:$lastRoomId")
            // Group 1 is passed for the public room and 2 for any other room, so a private room's
            // float view and voice channel are closed here. The retry starts only after exitChatRoom
            // has cleared the cache, so the recursive call goes on to the join instead of exiting again.
            exitChatRoom(lastRoomId, (lastRoomId == AppCode.public_roomId).then(1) ?: 2) {
                joinPublicRoom(activity, callback)
            }
            return
        }
        // Headers are computed from the params map, so in the other requests any extra params are
        // added before createHeader is called.
        val params = App.instance.createParamsByTokenAndUid()
        val url = HttpUrl.chatroom_publicRoom
        val headers = App.instance.createHeader(params)

        val method = HMRequest.method
        val needToastMSG = HMRequest.baseNeedToastMSG

        // GET uses get(), POST_JSON uses post(true), and every other method uses post(false).
        val builder = when (method) {
            Method.GET -> OkHttpUtils.get() as OkHttpRequestBuilder
            Method.POST_JSON -> OkHttpUtils.post(true) as OkHttpRequestBuilder
            else -> OkHttpUtils.post(false) as OkHttpRequestBuilder
        }
        // Each value is sent as its toString(), so a null value goes out as the text "null".
        for (key in params.keys) {
            builder.addParams(key, params[key].toString())
        }

        // The string is for logging only. Headers a=1 and b=2 give "\nheader:a=1&b=2&", and the
        // substring drops the trailing "&". With no headers it drops the colon and leaves
        // "\nheader". Each header value must be a String or the cast throws before the request is
        // sent.
        var tempLogHeaders = "\n" + "header:"
        for (key in headers.keys) {
            builder.addHeader(key, headers[key] as String)
            tempLogHeaders += key + "=" + headers[key] as String + "&"
        }
        tempLogHeaders = tempLogHeaders.substring(0, tempLogHeaders.length - 1)

        builder.addHeader("User-Agent", HMApp.deviceInfo.toString())

        // The full URL is used only in log lines; the request itself uses url plus the builder
        // params.
        val tempRequestURL = HMRequest.getFullURL(url, params)

        val s = Date().toString() + "\n" + method + "\nurl:" + tempRequestURL + tempLogHeaders
        Logger.t("HMRequest").w(s)
        val call = builder.url(url).build()
        call.connTimeOut(HMRequest.connTimeOut).readTimeOut(HMRequest.readTimeOut).writeTimeOut(HMRequest.writeTimeOut)
        // Only a live activity gets the call. Entries that have already responded are pruned
        // first, walking backwards so removeAt does not shift indices still to be visited. Any
        // exception here is swallowed and the request is still sent.
        if (activity != null) {
            if (!activity.isFinishing && !activity.isDestroyed) {
                try {
                    for (i in activity.hmRequstCallList.size - 1 downTo 0) {
                        if (activity.hmRequstCallList[i].hasResponsed()) {
                            activity.hmRequstCallList.removeAt(i)
                        }
                    }
                    activity.hmRequstCallList.add(call)
                } catch (ignored: Exception) {
                }
            }
        }
        // The request runs with id 0. parseNetworkResponse turns the body into a model, which then
        // reaches onResponse; failures reach onError.
        call.execute(object : Callback<HMModel>() {
            override fun onResponse(response: HMModel, id: Int) {
                try {
                    // Marking the call answered lets the next pruning pass in an activity's call
                    // list drop it.
                    call.setHasResponse(true)
                    // A failed checkResult is only logged here; the success flag below is computed
                    // independently from hm_valid.
                    if (!HMRequest.checkResult(needToastMSG, response, activity)) {
                        Logger.t("HMRequest").e("error\nurl:" + tempRequestURL + tempLogHeaders + "\n" + GsonUtil.instance.toJson(response))
                    }
                    // When the activity is gone the callback is never invoked and no room id is
                    // recorded.
                    if (activity != null && (activity.isFinishing || activity.isDestroyed)) return
                    // A model of any other type makes this cast throw; the outer catch logs it and
                    // the callback is not invoked.
                    response as ChatRoomModel
                    // failures while handling the result are ignored
                    try {
                        // The flag is true only when hm_valid is set and data is present. The id
                        // stored is the one the server returns, not one chosen by the caller:
                        // data.roomId 5 sets the field and the cache to 5, which joinPublicRoom
                        // and checkLastRoom later read back.
                        val roomData = if (response.hm_valid && response.data != null) {
                            joinedChatRoomId = response.data!!.roomId
                            Cacher.set(AppCode.joinedChatRoomId, joinedChatRoomId)
                            true
                        } else false
                        // On failure the caller still receives the server hint and whatever data
                        // came back.
                        callback.invoke(roomData, response.hint, response.data)
                    } catch (ignored: Exception) {
                    }
                } catch (e: Exception) {
                    if (HMApp.debugMode) e.printStackTrace()
                    val errorMessage = e.message
                    if (!TextUtils.isEmpty(errorMessage)) Logger.e("" + errorMessage)
                }

            }

            @Throws(Exception::class)
            override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
                val json: String?
                try {
                    // The body can be read only once. A null body is logged as "null" and makes
                    // Gson return null, and any read or parse exception is logged and also yields
                    // null.
                    json = response.body()?.string()
                    Logger.t("HMRequest").w(json.toString())
                    Logger.t("HMRequest").json(json.toString())
                    return Gson().fromJson(json, ChatRoomModel::class.java)
                } catch (ignored: Exception) {
                    Logger.e(ignored.message.toString())
                }
                return null
            }

            override fun onError(c: Call, e: Exception, id: Int) {
                call.setHasResponse(true)
                try {
                    // An error whose message is a ChatRoomModel JSON is handled as a normal
                    // response, so its hint and flag reach the caller; only messages that don't
                    // parse fall through to the generic error path.
                    val chatroomModel = Gson().fromJson(e.message, ChatRoomModel::class.java)
                    if (chatroomModel != null) {
                        onResponse(chatroomModel, id)
                        Logger.t("HMRequest").e("onError : " + e.message)
                        return
                    }
                } catch (ignored: Exception) {
                    Logger.e(ignored.message.toString())
                }

                Logger.t("HMRequest").e(Date().toString() + "\n" + method + "\n" + tempRequestURL + tempLogHeaders + "\n" + e + "\n" + e.message)
                try {
                    // parseError turns the exception into a user message, which is shown only when
                    // toasts are enabled and the activity is alive; that activity's loading state
                    // is cancelled either way.
                    val error = HMRequest.parse.parseError(url, e)
                    if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                        if (needToastMSG) HMRequest.showMessage(activity, error)
                        activity.cancelLoading()
                    }
                } catch (ignored: Exception) {
                    Logger.e(ignored.message.toString())
                }
                if (activity != null && (activity.isFinishing || activity.isDestroyed)) return
                try {
                    // The caller sees failure with no hint and no room data; an exception thrown
                    // by the callback is swallowed.
                    callback.invoke(false, null, null)
                } catch (ignored: Exception) {
                }
            }
        }, 0)
    }

    /**
     * 加入房间
     */
    fun joinChatRoom(roomId: Int, activity: BaseActivity? = null, callback: (result: Boolean, hint: String?, roomData: ChatRoomData?) -> Unit) {
        val params = App.instance.createParamsByTokenAndUid()
        // roomId is added before createHeader runs, so it is in the params that headers are built
        // from and sent with the request.
        params["roomId"] = roomId
        val url = HttpUrl.chatroom_joinRoom
        val headers = App.instance.createHeader(params)

        val method = HMRequest.method
        val needToastMSG = HMRequest.baseNeedToastMSG

        // Builder choice, header logging and activity registration below match joinPublicRoom.
        val builder = when (method) {
            Method.GET -> OkHttpUtils.get() as OkHttpRequestBuilder
            Method.POST_JSON -> OkHttpUtils.post(true) as OkHttpRequestBuilder
            else -> OkHttpUtils.post(false) as OkHttpRequestBuilder
        }
        for (key in params.keys) {
            builder.addParams(key, params[key].toString())
        }

        var tempLogHeaders = "\n" + "header:"
        for (key in headers.keys) {
            builder.addHeader(key, headers[key] as String)
            tempLogHeaders += key + "=" + headers[key] as String + "&"
        }
        tempLogHeaders = tempLogHeaders.substring(0, tempLogHeaders.length - 1)

        builder.addHeader("User-Agent", HMApp.deviceInfo.toString())

        val tempRequestURL = HMRequest.getFullURL(url, params)

        val s = Date().toString() + "\n" + method + "\nurl:" + tempRequestURL + tempLogHeaders
        Logger.t("HMRequest").w(s)
        val call = builder.url(url).build()
        call.connTimeOut(HMRequest.connTimeOut).readTimeOut(HMRequest.readTimeOut).writeTimeOut(HMRequest.writeTimeOut)
        if (activity != null) {
            if (!activity.isFinishing && !activity.isDestroyed) {
                try {
                    for (i in activity.hmRequstCallList.size - 1 downTo 0) {
                        if (activity.hmRequstCallList[i].hasResponsed()) {
                            activity.hmRequstCallList.removeAt(i)
                        }
                    }
                    activity.hmRequstCallList.add(call)
                } catch (ignored: Exception) {
                }
            }
        }
        call.execute(object : Callback<HMModel>() {
            override fun onResponse(response: HMModel, id: Int) {
                try {
                    call.setHasResponse(true)
                    if (!HMRequest.checkResult(needToastMSG, response, activity)) {
                        Logger.t("HMRequest").e("error\nurl:" + tempRequestURL + tempLogHeaders + "\n" + GsonUtil.instance.toJson(response))
                    }
                    if (activity != null && (activity.isFinishing || activity.isDestroyed)) return
                    response as ChatRoomModel
                    // Unlike joinPublicRoom, the requested roomId is recorded. The shared
                    // VoiceRoomActivity.room is created if absent and only roomId, onMic, online
                    // and banned_time are overwritten, so its other fields keep values from any
                    // earlier room.
                    val result = if (response.hm_valid && response.data != null) {
                        joinedChatRoomId = roomId
                        Cacher.set(AppCode.joinedChatRoomId, joinedChatRoomId)
                        if (VoiceRoomActivity.room == null) VoiceRoomActivity.room = ChatRoomData()
                        // A failure while copying the fields is only printed; the join still
                        // counts as a success.
                        try {
                            VoiceRoomActivity.room?.roomId = roomId
                            VoiceRoomActivity.room?.onMic = response.data!!.onMic
                            VoiceRoomActivity.room?.online = response.data!!.online
                            VoiceRoomActivity.room?.banned_time = response.data!!.banned_time
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        true
                    } else {
                        // A rejected join leaves the voice channel and closes this room's float
                        // view, whatever was open before.
                        VoiceController.exitChannel()
                        RoomFloatView.close(roomId)
                        false
                    }
                    // In both cases the caller receives the shared room object. On failure this is
                    // whatever it already held, which may be null.
                    callback.invoke(result, response.hint, VoiceRoomActivity.room)
                } catch (e: Exception) {
                    if (HMApp.debugMode) e.printStackTrace()
                    val errorMessage = e.message
                    if (!TextUtils.isEmpty(errorMessage)) Logger.e("" + errorMessage)
                }

            }

            @Throws(Exception::class)
            override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
                val json: String?
                try {
                    json = response.body()?.string()
                    Logger.t("HMRequest").w(json.toString())
                    Logger.t("HMRequest").json(json.toString())
                    // Parsing works as in joinPublicRoom: a null body or any exception yields
                    // null.
                    return Gson().fromJson(json, ChatRoomModel::class.java)
                } catch (ignored: Exception) {
                    Logger.e(ignored.message.toString())
                }
                return null
            }

            override fun onError(c: Call, e: Exception, id: Int) {
                call.setHasResponse(true)
                try {
                    // A parseable error message is handled as a normal response, as in
                    // joinPublicRoom.
                    val chatroomModel = Gson().fromJson(e.message, ChatRoomModel::class.java)
                    if (chatroomModel != null) {
                        onResponse(chatroomModel, id)
                        Logger.t("HMRequest").e("onError : " + e.message)
                        return
                    }
                } catch (ignored: Exception) {
                    Logger.e(ignored.message.toString())
                }

                Logger.t("HMRequest").e(Date().toString() + "\n" + method + "\n" + tempRequestURL + tempLogHeaders + "\n" + e + "\n" + e.message)
                try {
                    val error = HMRequest.parse.parseError(url, e)
                    if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                        if (needToastMSG) HMRequest.showMessage(activity, error)
                        activity.cancelLoading()
                    }
                } catch (ignored: Exception) {
                    Logger.e(ignored.message.toString())
                }
                if (activity != null && (activity.isFinishing || activity.isDestroyed)) return
                // Unlike joinPublicRoom, the callback here is not wrapped in a try and receives
                // the shared room instead of null.
                callback.invoke(false, null, VoiceRoomActivity.room)
            }
        }, 0)
    }


    /**
     * 退出房间
     */
    fun exitChatRoom(roomId: Int, group: Int, activity: BaseActivity? = null, callback: (Boolean) -> Unit = {}) {
        // The field reads -1 from this point even if the request later fails. The cache is cleared
        // only when the request completes, in either callback.
        joinedChatRoomId = -1
        // For group 2 the float view and voice channel are torn down locally at once, whatever the
        // server replies.
        if (group == 2) {
            RoomFloatView.close(roomId)
            VoiceController.exitChannel()
        }
        val params = App.instance.createParamsByTokenAndUid()
        params["roomId"] = roomId
        params["group"] = group
        val url = HttpUrl.chatroom_exitRoom
        val headers = App.instance.createHeader(params)

        val method = HMRequest.method
        // Toasts are never shown for an exit.
        val needToastMSG = false

        val builder = when (method) {
            Method.GET -> OkHttpUtils.get() as OkHttpRequestBuilder
            Method.POST_JSON -> OkHttpUtils.post(true) as OkHttpRequestBuilder
            else -> OkHttpUtils.post(false) as OkHttpRequestBuilder
        }
        for (key in params.keys) {
            builder.addParams(key, params[key].toString())
        }

        var tempLogHeaders = "\n" + "header:"
        for (key in headers.keys) {
            builder.addHeader(key, headers[key] as String)
            tempLogHeaders += key + "=" + headers[key] as String + "&"
        }
        tempLogHeaders = tempLogHeaders.substring(0, tempLogHeaders.length - 1)

        builder.addHeader("User-Agent", HMApp.deviceInfo.toString())

        val tempRequestURL = HMRequest.getFullURL(url, params)
        // the exit request is not bound to any activity
        val activity: Activity? = null

        val s = Date().toString() + "\n" + method + "\nurl:" + tempRequestURL + tempLogHeaders
        Logger.t("HMRequest").w(s)
        val call = builder.url(url).build()
        call.connTimeOut(HMRequest.connTimeOut).readTimeOut(HMRequest.readTimeOut).writeTimeOut(HMRequest.writeTimeOut)
        // Because the local activity is null, every activity check below is false. The call is
        // never registered with an activity, and the callback runs on both response and error
        // unless something throws first.
        call.execute(object : Callback<HMModel>() {
            override fun onResponse(response: HMModel, id: Int) {
                try {
                    call.setHasResponse(true)
                    if (!HMRequest.checkResult(needToastMSG, response, activity)) {
                        Logger.t("HMRequest").e("error\nurl:" + tempRequestURL + tempLogHeaders + "\n" + GsonUtil.instance.toJson(response))
                    }
                    if (activity != null && (activity.isFinishing || activity.isDestroyed)) return
                    // The result is only the hm_valid flag. The cache and field are cleared
                    // whatever it says, so a rejected exit still forgets the room locally, and the
                    // retry in joinPublicRoom goes on to the join.
                    var tempResult = (response as BaseModel).hm_valid
                    Logger.e("exit chatRoom_$roomId: $tempResult")
                    Cacher.set(AppCode.joinedChatRoomId, null)
                    joinedChatRoomId = -1
                    callback.invoke(tempResult)
                } catch (e: Exception) {
                    if (HMApp.debugMode) e.printStackTrace()
                    val errorMessage = e.message
                    if (!TextUtils.isEmpty(errorMessage)) Logger.e("" + errorMessage)
                }
            }

            @Throws(Exception::class)
            override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
                val json: String?
                try {
                    json = response.body()?.string()
                    Logger.t("HMRequest").w(json.toString())
                    Logger.t("HMRequest").json(json.toString())
                    // The exit reply is parsed as a BaseModel, not a ChatRoomModel.
                    return Gson().fromJson(json, BaseModel::class.java)
                } catch (ignored: Exception) {
                    Logger.e(ignored.message.toString())
                }
                return null
            }

            override fun onError(c: Call, e: Exception, id: Int) {
                call.setHasResponse(true)
                try {
                    // A message that parses as a BaseModel is handled as a normal response.
                    val baseModel = Gson().fromJson(e.message, BaseModel::class.java)
                    if (baseModel != null) {
                        onResponse(baseModel, id)
                        Logger.t("HMRequest").e("onError : " + e.message)
                        return
                    }
                } catch (ignored: Exception) {
                    Logger.e(ignored.message.toString())
                }

                Logger.t("HMRequest").e(Date().toString() + "\n" + method + "\n" + tempRequestURL + tempLogHeaders + "\n" + e + "\n" + e.message)
                try {
                    val error = HMRequest.parse.parseError(url, e)
                    if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                        if (needToastMSG) HMRequest.showMessage(activity, error)
                        // The activity here is typed as a plain Activity, so cancelLoading needs
                        // the BaseActivity check.
                        if (activity is BaseActivity) activity.cancelLoading()
                    }
                } catch (ignored: Exception) {
                    Logger.e(ignored.message.toString())
                }
                if (activity != null && (activity.isFinishing || activity.isDestroyed)) return
                // A failure that cannot be parsed still clears the cache and reports false, so
                // neither joinPublicRoom nor checkLastRoom tries to exit this room again.
                var tempResult = false
                Logger.e("exit chatRoom_$roomId: $tempResult")
                Cacher.set(AppCode.joinedChatRoomId, null)
                joinedChatRoomId = -1
                callback.invoke(tempResult)
            }
        }, 0)
    }

    /**
     * 检查并退出上次的房间
     */
    fun checkLastRoom() {
        // Any room id still cached is exited with no activity and the default empty callback, so
        // nothing waits for the result.
        val lastRoomId = Cacher.get(AppCode.joinedChatRoomId) as Int?
        Logger.e("checkLastRoom: $lastRoomId")
        if (lastRoomId != null)
            // The group choice matches joinPublicRoom. For example, the public room id gives group
            // 1, while any other id, say 37, gives group 2 and closes its float view and voice
            // channel at once.
            exitChatRoom(lastRoomId, (lastRoomId == AppCode.public_roomId).then(1) ?: 2)
    }

}
