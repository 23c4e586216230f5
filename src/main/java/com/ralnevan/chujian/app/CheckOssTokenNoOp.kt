/*
 * Boolean result callback that ignores its argument and does nothing.
 */
package com.ralnevan.chujian.app

internal object CheckOssTokenNoOp: Function1<Boolean, Unit> {
    override fun invoke(success: Boolean) {
    }

    }
