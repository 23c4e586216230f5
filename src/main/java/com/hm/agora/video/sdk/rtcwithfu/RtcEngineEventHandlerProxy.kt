/*
 * Passes each engine callback on to every handler in a copy-on-write list. Iteration walks a
 * snapshot, so a handler can add or remove itself during a callback without disturbing the current
 * fan-out. Screens register with addEventHandler and unregister with removeEventHandler.
 */
package com.hm.agora.video.sdk.rtcwithfu

import io.agora.rtc.IRtcEngineEventHandler
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The one engine handler given to RtcEngine.create; passes each event on to every registered handler.
 */
class RtcEngineEventHandlerProxy : IRtcEngineEventHandler() {
    private val handlers = CopyOnWriteArrayList<RtcEngineEventHandler>()

    fun addEventHandler(handler: RtcEngineEventHandler) {
        // The check uses equals, so registering a handler that is already present does nothing,
        // and it receives each event once.
        if (!handlers.contains(handler)) handlers.add(handler)
    }

    fun removeEventHandler(handler: RtcEngineEventHandler) {
        handlers.remove(handler)
    }

    override fun onJoinChannelSuccess(channel: String?, uid: Int, elapsed: Int) {
        // A null channel name reaches handlers as an empty string, because their interface takes a
        // non-null String.
        handlers.forEach { it.onJoinChannelSuccess(channel ?: "", uid, elapsed) }
    }

    override fun onUserJoined(uid: Int, elapsed: Int) {
        handlers.forEach { it.onUserJoined(uid, elapsed) }
    }

    override fun onUserOffline(uid: Int, reason: Int) {
        handlers.forEach { it.onUserOffline(uid, reason) }
    }

    override fun onRemoteVideoStateChanged(uid: Int, state: Int, reason: Int, elapsed: Int) {
        handlers.forEach { it.onRemoteVideoStateChanged(uid, state, reason, elapsed) }
    }

    override fun onRemoteAudioStateChanged(uid: Int, state: Int, reason: Int, elapsed: Int) {
        handlers.forEach { it.onRemoteAudioStateChanged(uid, state, reason, elapsed) }
    }
}
