/*
 * Calls clicker once, right away, without reading the view argument.
 */
package com.hm.library.base

import android.view.View
import kotlinx.coroutines.CoroutineScope

//右边图标1 点击事件
suspend fun CoroutineScope.baseActivitySetRightIcon1(view: View, clicker: () -> Unit) {
    clicker()
}
