/*
 * Builds file URIs and attaches them to Intents so other apps can open files. On API 24 (N) and
 * later a content URI from the app's FileProvider is used, together with grant flags. Earlier
 * versions get a plain file URI. grantPermissions grants access explicitly to each activity that
 * can handle a given intent.
 */
package com.hm.library.util

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import com.orhanobut.logger.Logger
import java.io.File

object FileProviderUtil {

    /**
     * Branching on the SDK version lets callers get a usable URI on any version from one call.
     */
    fun getUriForFile(context: Context, file: File): Uri {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            getUriForFile24(context, file)
        } else {
            Uri.fromFile(file)
        }
    }

    /**
     * The authority is packageName + ".fileprovider", so a provider with exactly that authority
     * must be declared. FileProvider throws IllegalArgumentException when the file is outside its
     * configured paths.
     */
    fun getUriForFile24(context: Context, file: File): Uri {
        Logger.e(context.packageName + ".fileprovider")
        val uri =
            FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
        Logger.e(uri.toString())
        return uri
    }

    fun setIntentDataAndType(
        context: Context,
        intent: Intent,
        type: String,
        file: File,
        writeAble: Boolean = true
    ) {
        // Content URIs need the grant flags before the receiver can read them; file URIs carry no
        // grant flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setDataAndType(getUriForFile(context, file), type)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // writeAble defaults to true, so write access is also granted unless the caller opts
            // out.
            if (writeAble) {
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            }
        } else {
            intent.setDataAndType(Uri.fromFile(file), type)
        }
    }

    /**
     * Same as setIntentDataAndType but sets only the data, leaving the intent's type unset.
     */
    fun setIntentData(context: Context, intent: Intent, file: File, writeAble: Boolean = true) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.data = getUriForFile(context, file)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            if (writeAble) {
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            }
        } else {
            intent.data = Uri.fromFile(file)
        }
    }


    /**
     * grant all uri permission for all activities that fit given intent
     */
    fun grantPermissions(context: Context, intent: Intent, uri: Uri, writeAble: Boolean = true) {
        // Read access is always included; write access is added only when writeAble is true.
        val flags =
            if (writeAble) Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION else Intent.FLAG_GRANT_READ_URI_PERMISSION
        intent.addFlags(flags)
        // Only activities matching with MATCH_DEFAULT_ONLY receive grants, so an explicit chooser
        // target outside that set gets none.
        val resInfoList =
            context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        for (resolveInfo in resInfoList) {
            val packageName = resolveInfo.activityInfo.packageName
            context.grantUriPermission(packageName, uri, flags)
        }
    }
}
