// A stand-in for the Agora RTC SDK 3.x, written from the app's callers (com/hm/agora/video/VideoCallController.kt,
// controller/VoiceController.kt, ui/activity/video/VideoCallActivity.kt).
// Where a user's video is drawn.
package io.agora.rtc.video;

import android.view.View;

public class VideoCanvas {
    public static final int RENDER_MODE_HIDDEN = 1;

    public View view;
    public int renderMode;
    public int uid;

    public VideoCanvas(View view, int renderMode, int uid) {
        this.view = view;
        this.renderMode = renderMode;
        this.uid = uid;
    }
}
