// A stand-in for the FaceUnity beauty module, written from the app's callers (com/hm/agora/video/VideoCallController.kt,
// res/layout/activity_face_settings.xml).
// The beauty control panel (named in layout XML); here an empty panel that keeps its renderer.
package com.faceunity.nama.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import com.faceunity.nama.FURenderer;

public class FaceUnityView extends FrameLayout {
    private FURenderer moduleManager;

    public FaceUnityView(Context context) { super(context); }

    public FaceUnityView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setModuleManager(FURenderer renderer) { moduleManager = renderer; }
}
