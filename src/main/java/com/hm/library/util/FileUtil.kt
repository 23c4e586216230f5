package com.hm.library.util

import android.content.Context
import java.io.File

/**
 * File helpers: MD5 of a file, deleting a folder's contents, reading an asset as text.
 */
object FileUtil {
    fun getFileMD5(file: File): String? = Md5Util.getFileMD5(file)

    fun deleteFiles(path: String) {
        File(path).listFiles()?.forEach { it.deleteRecursively() }
    }

    fun getAssetsContent(context: Context, fileName: String): String =
        try {
            context.assets.open(fileName).bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            ""
        }
}
