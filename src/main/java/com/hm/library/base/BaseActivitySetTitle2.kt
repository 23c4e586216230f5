/*
 * Calls clicker once, right away, without reading the view argument.
 */
package com.hm.library.base

import android.view.View
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.baseActivitySetTitle2(view: View, clicker: () -> Unit) {
    clicker()
}
