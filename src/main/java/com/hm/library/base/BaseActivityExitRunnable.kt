/*
 * Default exit action that does nothing when invoked.
 */
package com.hm.library.base

//默认 空操作
object BaseActivityExitRunnable : () -> Unit {
    override fun invoke() {
    }
}
