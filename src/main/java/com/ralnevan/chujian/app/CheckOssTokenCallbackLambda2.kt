/*
 * Handles a refresh result on behalf of a CheckOssTokenCallback owner. It logs success or failure,
 * sets owner.app.checkOssTokenTime to now, and reports code == 0 to owner's callback.
 */
package com.ralnevan.chujian.app

import com.hm.library.expansion.then
import com.orhanobut.logger.Logger

internal class CheckOssTokenCallbackLambda2 : Function2<Int, String, Unit> {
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
