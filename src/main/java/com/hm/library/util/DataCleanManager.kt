package com.hm.library.util

import android.content.Context
import java.io.File

/**
 * Deletes the app's caches, databases, preferences and files.
 */
class DataCleanManager(private val context: Context) {
    fun clearAllDataOfApplication() {
        clearCustomCache(context.cacheDir.path)
        context.externalCacheDir?.let { clearCustomCache(it.path) }
        context.databaseList().forEach { context.deleteDatabase(it) }
        clearCustomCache(File(context.applicationInfo.dataDir, "shared_prefs").path)
        clearCustomCache(context.filesDir.path)
    }

    fun clearCustomCache(path: String) {
        File(path).listFiles()?.forEach { it.deleteRecursively() }
    }
}
