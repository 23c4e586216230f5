package com.hm.agora.video.sdk.framework

import android.content.Context
import com.faceunity.nama.FURenderer
import io.agora.capture.framework.modules.processors.IPreprocessor

/**
 * The capture preprocessor that applies the beauty filter; it owns the filter's renderer.
 */
class PreprocessorFaceUnity(context: Context) : IPreprocessor {
    var fURenderer: FURenderer? = FURenderer(context)
}
