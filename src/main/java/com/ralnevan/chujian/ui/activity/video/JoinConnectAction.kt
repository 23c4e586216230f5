/*
 * Connects the call on its first invocation only, because isConnected is set before doConnectCall
 * runs. On success it feeds a local TYPE_CALL_ANSWER_302 message to onReceiveMessage; on failure
 * it shows the message and ends the call.
 */
package com.ralnevan.chujian.ui.activity.video

import com.hm.library.expansion.then
import com.ralnevan.chujian.config.MessageType
import com.ralnevan.chujian.db.model.MessageLocalData

class JoinConnectAction(private val videoActivity: VideoCallActivity) : () -> Unit {
    override fun invoke() {
        if (!videoActivity.isConnected) {
            videoActivity.isConnected = true
            videoActivity.doConnectCall { success, message ->
                if (success) {
                    // This local message shadows the callback's message parameter.
                    val message = MessageLocalData()
                    message.type = MessageType.TYPE_CALL_ANSWER_302
                    videoActivity.onReceiveMessage(message)
                } else {
                    videoActivity.showTipsWarning(message)
                    videoActivity.doCancelOrEnd(videoActivity.isConnected.then(8) ?: 5, message)
                }
            }
        }
    }
}
