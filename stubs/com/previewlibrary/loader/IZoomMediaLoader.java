// A stand-in for com.previewlibrary.loader.IZoomMediaLoader, written from the app's callers: the
// app's loader draws one picture of the preview.
package com.previewlibrary.loader;

import android.content.Context;
import android.widget.ImageView;

public interface IZoomMediaLoader {
    void displayImage(Context context, String path, ImageView imageView);
}
