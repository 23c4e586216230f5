// A stand-in for com.luck.picture.lib.engine.ImageEngine, written from the app's callers: how the
// picker draws a picture (the app hands its own engine in).
package com.luck.picture.lib.engine;

import android.content.Context;
import android.widget.ImageView;

public interface ImageEngine {
    void loadImage(Context context, String url, ImageView imageView);
}
