// A stand-in for com.lzf.easyfloat.permission.PermissionUtils, written from the app's callers:
// answers from the platform's overlay permission.
package com.lzf.easyfloat.permission

import android.content.Context
import android.provider.Settings

object PermissionUtils {
    fun checkPermission(context: Context): Boolean = Settings.canDrawOverlays(context)
}
