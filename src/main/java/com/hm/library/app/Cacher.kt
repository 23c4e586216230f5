/*
 * Wraps Hawk storage in one object, turning every storage exception into a silent no-op, a null,
 * or a caller default. init must run before the other calls. Assigning null through the index
 * operator deletes the key instead of storing null.
 */
package com.hm.library.app

import android.content.Context
import com.orhanobut.hawk.Hawk

object Cacher {

    fun init(context: Context) {
        Hawk.init(context).build()
    }

    operator fun set(key: String, obj: Any?) {
        try {
            if (obj != null) {
                Hawk.put(key, obj)
            } else {
                Hawk.delete(key)
            }
        } catch (e: Exception) {
        }
    }

    fun <T> get(key: String): T? {
        return try {
            Hawk.get(key)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Returns defaultValue both when the key is missing or null and when reading fails.
     */
    fun <T> get(key: String, defaultValue: T): T {
        return try {
            get(key) ?: defaultValue
        } catch (e: Exception) {
            defaultValue
        }
    }

    fun getString(key: String): String? {
        return try {
            Hawk.get(key)
        } catch (e: Exception) {
            null
        }
    }

    fun clear() {
        try {
            Hawk.deleteAll()
        } catch (e: Exception) {
        }
    }
}
