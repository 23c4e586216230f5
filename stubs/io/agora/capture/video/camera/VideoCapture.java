// A stand-in for the Agora video capture module, written from the app's caller (com/hm/agora/video/VideoCallController.kt).
package io.agora.capture.video.camera;

public abstract class VideoCapture {
    public interface VideoCaptureStateListener {
        void onFirstCapturedFrame(int width, int height);

        void onCameraCaptureError(int error, String message);
    }
}
