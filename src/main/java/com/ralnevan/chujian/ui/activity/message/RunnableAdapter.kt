/*
 * Lets a Kotlin lambda run wherever a Runnable is expected, discarding its result.
 */
package com.ralnevan.chujian.ui.activity.message

/**
 * 将函数包装为 Runnable
 */
private class RunnableAdapter(private val function: () -> Any) : Runnable {
    override fun run() {
        function.invoke()
    }
}
