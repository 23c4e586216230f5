// A stand-in for the FaceUnity beauty module, written from the app's callers (com/hm/agora/video/VideoCallController.kt,
// res/layout/activity_face_settings.xml).
// A plain stand-in: no frames are filtered. setup records that it ran; the renderer records the
// camera, orientation and surface state; queueEvent runs the task at once on the caller's thread
// (the app waits on what the task does).
package com.faceunity.nama;

import android.content.Context;

public class FURenderer {
    public static volatile boolean setUp;

    public volatile int cameraFacing, cameraOrientation, deviceOrientation;
    public volatile boolean surfaceCreated;

    public static void setup(Context context, byte[] authPack) { setUp = authPack != null; }

    public FURenderer(Context context) {}

    public void queueEvent(Runnable task) { task.run(); }

    public void onSurfaceCreated() { surfaceCreated = true; }

    public void onSurfaceDestroyed() { surfaceCreated = false; }

    public void onCameraChanged(int cameraFacing, int cameraOrientation) {
        this.cameraFacing = cameraFacing;
        this.cameraOrientation = cameraOrientation;
    }

    public void onDeviceOrientationChanged(int orientation) { deviceOrientation = orientation; }
}
