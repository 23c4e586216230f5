/*
 * Builds the chat-room list's callback objects from plain arguments. The request callbacks take
 * the header log as a Ref.ObjectRef box rather than a String, so each factory wraps it first.
 * Every call makes a new box, so no two callbacks share one.
 */
package com.ralnevan.chujian.ui.activity.chatroom

import android.app.Activity
import com.hm.library.base.BaseActivity
import com.hm.library.http.Method
import com.hm.library.http.okhttp.request.RequestCall
import com.ralnevan.chujian.http.ChatRoomHostData
import com.ralnevan.chujian.http.UserInfo
import kotlin.jvm.internal.Ref

// The names ChatRoomListActivity calls, joined to the callback classes beside it.

internal fun joinPublicRoomCallback(activity: BaseActivity) = JoinPublicRoomCallback(activity)

/**
 * Room id, host, user list and name pass through unchanged; host, list and name may be null.
 */
internal fun joinRoomCallback(activity: BaseActivity, roomId: Int, host: ChatRoomHostData?, userList: ArrayList<UserInfo>?, roomName: String?) =
        JoinRoomCallback(activity, roomId, host, userList, roomName)

/**
 * Ref.ObjectRef is Kotlin's mutable holder. It is filled here so the callback receives the header
 * log already boxed.
 */
private fun ref(s: String) = Ref.ObjectRef<String>().apply { element = s }

/**
 * Ends with a BaseActivity, where the two factories below take a ChatRoomListActivity.
 */
internal fun showRoomListCallback(call: RequestCall, method: Method, fullUrl: String, headerLog: String, url: String, activity: Activity?,
                                  needToastMSG: Boolean, needCallBack: Boolean, cache: Boolean, baseActivity: BaseActivity) =
        ShowRoomListCallback(call, method, fullUrl, ref(headerLog), url, activity, needToastMSG, needCallBack, cache, baseActivity)

/**
 * Same arguments as loadDataCallback; the two differ only in the callback class they build.
 */
internal fun createOrMineCallback(call: RequestCall, method: Method, fullUrl: String, headerLog: String, url: String, activity: Activity?,
                                  needToastMSG: Boolean, needCallBack: Boolean, cache: Boolean, listActivity: ChatRoomListActivity) =
        CreateOrMineCallback(call, method, fullUrl, ref(headerLog), url, activity, needToastMSG, needCallBack, cache, listActivity)

internal fun loadDataCallback(call: RequestCall, method: Method, fullUrl: String, headerLog: String, url: String, activity: Activity?,
                              needToastMSG: Boolean, needCallBack: Boolean, cache: Boolean, listActivity: ChatRoomListActivity) =
        LoadDataCallback(call, method, fullUrl, ref(headerLog), url, activity, needToastMSG, needCallBack, cache, listActivity)
