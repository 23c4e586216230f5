// A stand-in for the Agora RTC SDK 3.x, written from the app's callers (com/hm/agora/video/VideoCallController.kt,
// controller/VoiceController.kt, ui/activity/video/VideoCallActivity.kt).
// The engine's events; RtcEngine calls them on the main looper.
package io.agora.rtc;

public abstract class IRtcEngineEventHandler {
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {}

    public void onUserJoined(int uid, int elapsed) {}

    /** reason 0 = the user left, 1 = dropped. */
    public void onUserOffline(int uid, int reason) {}

    public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {}

    public void onRemoteAudioStateChanged(int uid, int state, int reason, int elapsed) {}
}
