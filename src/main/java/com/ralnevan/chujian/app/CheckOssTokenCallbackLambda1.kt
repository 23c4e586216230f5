/*
 * Reports an OSS token refresh outcome for its owning CheckOssTokenCallback. It logs the outcome,
 * stamps owner's app.checkOssTokenTime, then passes code == 0 to owner's callback unless that
 * callback is null.
 */
package com.ralnevan.chujian.app

import com.hm.library.expansion.then
import com.orhanobut.logger.Logger

internal class CheckOssTokenCallbackLambda1 : Function2<Int, String, Unit> {
    private var owner: CheckOssTokenCallback? = null
    constructor(owner: CheckOssTokenCallback) {
        this.owner = owner
    }
    override fun invoke(code: Int,msg: String) {
        Logger.e("ossToken refresh ${then(code == 0, "success") ?: "failed"}\n$msg")
        owner!!.app!!.checkOssTokenTime = System.currentTimeMillis()
        owner!!.callback?.invoke(code ==0)
    }

}
