// A stand-in for com.opensource.svgaplayer.SVGAImageView, written from the app's callers: an
// ImageView whose startAnimation() plays nothing and reports the end (onFinished) on the main looper.
package com.opensource.svgaplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SVGAImageView extends ImageView {
    private SVGACallback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public SVGAImageView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }

    public SVGACallback getCallback() { return callback; }

    public void setCallback(SVGACallback callback) { this.callback = callback; }

    public void startAnimation() {
        handler.post(() -> {
            if (callback != null) callback.onFinished();
        });
    }
}
