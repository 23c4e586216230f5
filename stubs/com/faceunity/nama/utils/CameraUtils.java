// A stand-in for the FaceUnity beauty module, written from the app's callers (com/hm/agora/video/VideoCallController.kt,
// res/layout/activity_face_settings.xml).
package com.faceunity.nama.utils;

import android.hardware.Camera;

public class CameraUtils {
    /** The usual sensor orientation: 270 for the front camera, 90 for the back one. */
    public static int getCameraOrientation(int cameraFacing) {
        return cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT ? 270 : 90;
    }
}
