/*
 * Helpers that open and close an EditText's soft keyboard. showSoftInput may select the text at
 * once, then posts the focus setup and the keyboard request to run later on the view's queue;
 * hideSoftInput dismisses the keyboard bound to the view's window token.
 */
package com.hm.library.expansion

import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import com.hm.library.app.HMApp

/**
 * 显示软键盘
 */
fun EditText.showSoftInput(selectAll: Boolean = false) {
    if (selectAll) {
        try {
            this.selectAll()
        } catch (e: Exception) {
        }
    }
    // A zero delay still queues these steps behind pending work on the view rather than running
    // them inline.
    postDelayed({
        try {
            isFocusable = true
            isFocusableInTouchMode = true
        } catch (e: Exception) {
            if (HMApp.debugMode)
                e.printStackTrace()
            // If focusability cannot be set, focus and keyboard steps are skipped.
            return@postDelayed
        }
        try {
            requestFocus()
        } catch (e: Exception) {
        }
        try {
            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .showSoftInput(this, 0)
        } catch (e: Exception) {
        }
    }, 0)
}

/**
 * 隐藏软键盘
 */
fun EditText.hideSoftInput() {
    try {
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(windowToken, 0)
    } catch (e: Exception) {
        if (HMApp.debugMode)
            e.printStackTrace()
    }
}
