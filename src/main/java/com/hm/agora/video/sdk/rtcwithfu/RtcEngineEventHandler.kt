package com.hm.agora.video.sdk.rtcwithfu

/**
 * The engine events the app's call screens listen to (fanned out by RtcEngineEventHandlerProxy).
 */
interface RtcEngineEventHandler {
    fun onJoinChannelSuccess(channel: String, uid: Int, elapsed: Int)
    fun onUserJoined(uid: Int, elapsed: Int)
    fun onUserOffline(uid: Int, reason: Int)
    fun onRemoteVideoStateChanged(uid: Int, state: Int, reason: Int, elapsed: Int)
    fun onRemoteAudioStateChanged(uid: Int, state: Int, reason: Int, elapsed: Int)
}
