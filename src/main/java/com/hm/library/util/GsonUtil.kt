package com.hm.library.util

import com.google.gson.Gson

/**
 * One shared Gson for the app.
 */
object GsonUtil {
    @JvmStatic
    val instance: Gson = Gson()

    @JvmStatic
    fun <T> toJson(obj: T): String = instance.toJson(obj)

    @JvmStatic
    fun <T> fromJson(json: String?, clazz: Class<T>): T = instance.fromJson(json, clazz)
}
