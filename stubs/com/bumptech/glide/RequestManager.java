// A stand-in for com.bumptech.glide.RequestManager, written from the app's callers.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.io.File;

public class RequestManager {
    private final Context context;

    /**
     * Keeps only the context, so loads are not paused or cleared with the lifecycle, unlike
     * Glide's manager.
     */
    RequestManager(Context context) { this.context = context; }

    public RequestBuilder<Bitmap> asBitmap() { return new RequestBuilder<>(context, Bitmap.class); }

    public RequestBuilder<Drawable> load(String model) { return new RequestBuilder<>(context, Drawable.class).load(model); }

    public RequestBuilder<Drawable> load(Integer resourceId) { return new RequestBuilder<>(context, Drawable.class).load(resourceId); }

    public RequestBuilder<Drawable> load(File file) { return new RequestBuilder<>(context, Drawable.class).load(file); }

    public RequestBuilder<Drawable> load(byte[] bytes) { return new RequestBuilder<>(context, Drawable.class).load(bytes); }
}
