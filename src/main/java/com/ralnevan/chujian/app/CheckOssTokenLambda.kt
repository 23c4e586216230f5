/*
 * Handles OSSController's ready result for a given app and callback. It logs the outcome, sets
 * app.checkOssTokenTime to now, and reports true only for code 0. A null msg is logged as null.
 */
package com.ralnevan.chujian.app

import com.hm.library.expansion.then
import com.orhanobut.logger.Logger

internal class CheckOssTokenLambda : Function2<Int, String?, Unit> {
    private var app: App? = null
    private var callback: ((Boolean) -> Unit)?  =null
    constructor(app: App ,callback: ((Boolean) -> Unit) ) {
        this.app = app
        this.callback = callback
    }
    override fun invoke(code: Int,msg: String?) {
        Logger.e("ossToken refresh ${then(code == 0, "success") ?: "failed"}\n$msg")
        app!!.checkOssTokenTime = System.currentTimeMillis()
        callback?.invoke(code ==0)
    }

}
