package com.ralnevan.chujian.ui.activity.chatroom.priv

import android.app.Activity
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.hm.library.http.HMRequest

/**
 * The reply of VoiceRoomActivity's inline requests, read from the normal envelope
 * {code, hint, msg, data}: error = code, msg() = hint (or msg), result = data, resultList = data as an array.
 */
class RoomResponse(body: String?) {
    private val json: JsonObject? = try { JsonParser.parseString(body).asJsonObject } catch (e: Exception) { null }
    val error: Int = json?.get("code")?.takeIf { it.isJsonPrimitive }?.asInt ?: -1
    val result: JsonElement? = json?.get("data")
    val resultList: JsonArray = result as? JsonArray ?: JsonArray()
    fun msg(): String? = listOf("hint", "msg").mapNotNull { json?.get(it)?.takeIf { e -> e.isJsonPrimitive }?.asString }.firstOrNull { it.isNotEmpty() }
}

/** HMRequest.go with the header third and a (success, RoomResponse) handler, as VoiceRoomActivity calls it; success = code 0. */
fun HMRequest.Companion.go(url: String, params: HashMap<String, Any>, header: HashMap<String, String>, activity: Activity? = null, needCallBack: Boolean = false,
                           completionHandler: (Boolean, RoomResponse) -> Unit) {
    request(url, params, header = header, activity = activity, needCallBack = needCallBack) {
        val response = RoomResponse(it)
        completionHandler(response.error == 0, response)
    }
}
