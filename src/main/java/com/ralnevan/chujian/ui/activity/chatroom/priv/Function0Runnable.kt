package com.ralnevan.chujian.ui.activity.chatroom.priv

/**
 * Adapts [Function0] to a [Runnable].
 */
private class Function0Runnable(private val function: Function0<*>) : Runnable {
    /**
     * Runs the wrapped function and discards whatever it returns.
     */
    override fun run() {
        this.function.invoke()
    }
}
