/*
 * Runnable singleton whose run requests phone info from OneKeyLoginController.
 */
package com.ralnevan.chujian.app

import com.hm.onekey.login.OneKeyLoginController

internal object InitSdkOnResultRunnable: Runnable {
    override fun run() {
        OneKeyLoginController.getPhoneInfo()
    }

}
