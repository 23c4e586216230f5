// A stand-in for com.bumptech.glide.load.resource.bitmap.CircleCrop, written from the app's callers:
// crops the middle square and clips it to a circle.
package com.bumptech.glide.load.resource.bitmap;

import android.graphics.Bitmap;

import com.bumptech.glide.load.Transformation;

public class CircleCrop implements Transformation<Bitmap> {
    @Override
    public Bitmap transform(Bitmap in, int w, int h) {
        int size = Math.min(in.getWidth(), in.getHeight());
        Bitmap square = Bitmap.createBitmap(in, (in.getWidth() - size) / 2, (in.getHeight() - size) / 2, size, size);
        float r = size / 2f;
        return GranularRoundedCorners.round(square, r, r, r, r);
    }
}
