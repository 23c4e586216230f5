/*
 * Function object that, when invoked, asks OneKeyLoginController for phone info.
 */
package com.ralnevan.chujian.ui.activity.welcome

import com.hm.onekey.login.OneKeyLoginController

internal object ShowLoginAction : () -> Unit {
    override fun invoke() {
        OneKeyLoginController.getPhoneInfo()
    }
}
