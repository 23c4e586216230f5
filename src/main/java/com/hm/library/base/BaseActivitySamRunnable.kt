package com.hm.library.base

//传入 Activity 方法 包装成 SAM 回调
class BaseActivitySamRunnable(val function: () -> Unit):Runnable {
    /**
     * Lets a Kotlin function be passed where a Runnable is required.
     */
    override fun run() {
        function.invoke()
    }
}
