// A stand-in for the Agora video capture module, written from the app's caller (com/hm/agora/video/VideoCallController.kt).
// A frame preprocessor (e.g. a beauty filter) the capture hands frames to; no frames are captured here.
package io.agora.capture.framework.modules.processors;

public interface IPreprocessor {
}
