/*
 * Logs a third-party login result as an error when code is non-zero. Code 0 produces no output.
 */
package com.ralnevan.chujian.app

import com.hm.third.login.ThridLoginListener
import com.orhanobut.logger.Logger

class InitSdkLoginListener : ThridLoginListener {
    override fun onResult( code: Int,msg: String? ) {
        if (code != 0) {
            Logger.e("ThridLogin Error:\ncode = $code\n$msg")
        }
    }

}
