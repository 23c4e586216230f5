// A stand-in for the Agora RTC SDK 3.x, written from the app's callers (com/hm/agora/video/VideoCallController.kt,
// controller/VoiceController.kt, ui/activity/video/VideoCallActivity.kt).
// A custom video source handed to RtcEngine.setVideoSource (no frames are carried here).
package io.agora.rtc.mediaio;

public interface IVideoSource {
}
