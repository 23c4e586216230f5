/*
 * When run, scrolls the listener's ChatActivity to the bottom.
 */
package com.ralnevan.chujian.ui.activity.message

internal class InitUiScrollRunnable(val listener: InitUiFocusListener) : Runnable {

    override fun run() {
        listener.activity.scrollToBottom()
    }
}
