// A stand-in for the Agora video capture module, written from the app's caller (com/hm/agora/video/VideoCallController.kt).
// A plain device stand-in: there is no camera, so no frame is captured. The settings and the
// start/stop/switch calls are recorded in the public fields.
package io.agora.capture.video.camera;

import android.content.Context;
import android.view.TextureView;
import io.agora.capture.framework.modules.processors.IPreprocessor;

public class CameraVideoManager {
    private final IPreprocessor preprocessor;
    public volatile VideoCapture.VideoCaptureStateListener stateListener;
    public volatile int pictureWidth, pictureHeight, frameRate, facing, mirrorMode;
    public volatile TextureView localPreview;
    public volatile boolean capturing;

    public CameraVideoManager(Context context, IPreprocessor preprocessor) { this.preprocessor = preprocessor; }

    public IPreprocessor getPreprocessor() { return preprocessor; }

    public void setCameraStateListener(VideoCapture.VideoCaptureStateListener listener) { stateListener = listener; }

    public void setPictureSize(int width, int height) {
        pictureWidth = width;
        pictureHeight = height;
    }

    public void setFrameRate(int fps) { frameRate = fps; }

    public void setFacing(int facing) { this.facing = facing; }

    public void setLocalPreviewMirror(int mode) { mirrorMode = mode; }

    public void setLocalPreview(TextureView view) { localPreview = view; }

    public void switchCamera() { facing = 1 - facing; }

    public void startCapture() { capturing = true; }

    public void stopCapture() { capturing = false; }
}
