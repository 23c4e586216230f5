// A stand-in for com.bumptech.glide.RequestBuilder, written from the app's callers.
// The load runs at once on the calling thread: a resource id is set as is; a local file
// (plain path, file:// URI or File) or bytes are decoded, sized and transformed; anything
// else (http URLs, missing files, null) shows the error image, else the placeholder.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.target.Target;

import java.io.File;

public class RequestBuilder<TranscodeType> extends BaseRequestOptions<RequestBuilder<TranscodeType>> {
    private final Context context;
    private final Class<TranscodeType> transcodeClass;
    private Object model;

    RequestBuilder(Context context, Class<TranscodeType> transcodeClass) {
        this.context = context;
        this.transcodeClass = transcodeClass;
    }

    public RequestBuilder<TranscodeType> load(Object model) {
        this.model = model;
        return this;
    }

    public RequestBuilder<TranscodeType> load(String model) { return load((Object) model); }

    public ImageView into(ImageView view) {
        if (placeholderId != 0) view.setImageResource(placeholderId);
        // A resource id goes straight to the view, so override and transformations are skipped for
        // it; Glide applies them to resources too.
        if (model instanceof Integer) {
            view.setImageResource((Integer) model);
            return view;
        }
        Bitmap bitmap = decode();
        if (bitmap != null) view.setImageBitmap(bitmap);
        else if (errorId != 0) view.setImageResource(errorId);
        return view;
    }

    /**
     * The target never gets an onLoadStarted call with the placeholder, whereas Glide calls
     * onLoadStarted before the load.
     */
    @SuppressWarnings("unchecked")
    public <Y extends Target<TranscodeType>> Y into(Y target) {
        Bitmap bitmap = decode();
        if (bitmap == null) {
            target.onLoadFailed(errorId != 0 ? context.getResources().getDrawable(errorId, context.getTheme()) : null);
        } else if (transcodeClass == Bitmap.class) {
            target.onResourceReady((TranscodeType) bitmap, null);
        } else {
            target.onResourceReady((TranscodeType) new BitmapDrawable(context.getResources(), bitmap), null);
        }
        return target;
    }

    private Bitmap decode() {
        Bitmap bitmap = null;
        try {
            if (model instanceof Integer) {
                bitmap = BitmapFactory.decodeResource(context.getResources(), (Integer) model);
            } else if (model instanceof byte[]) {
                byte[] bytes = (byte[]) model;
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } else {
                File file = null;
                if (model instanceof File) file = (File) model;
                else if (model instanceof String) {
                    String s = (String) model;
                    if (s.startsWith("file://")) file = new File(s.substring("file://".length()));
                    else if (s.startsWith("/")) file = new File(s);
                }
                if (file != null && file.isFile()) bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            }
        } catch (RuntimeException e) {
            bitmap = null;
        }
        if (bitmap == null) return null;
        // Scales to exactly the override size, stretching the image if the aspect ratio differs,
        // whereas Glide keeps the ratio when it downsamples.
        if (overrideWidth > 0 && overrideHeight > 0 && transformations.isEmpty()) {
            bitmap = Bitmap.createScaledBitmap(bitmap, overrideWidth, overrideHeight, true);
        }
        int w = overrideWidth > 0 ? overrideWidth : bitmap.getWidth();
        int h = overrideHeight > 0 ? overrideHeight : bitmap.getHeight();
        for (Transformation<Bitmap> t : transformations) bitmap = t.transform(bitmap, w, h);
        return bitmap;
    }
}
