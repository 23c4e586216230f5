// A stand-in for com.bumptech.glide.load.resource.bitmap.CenterCrop, written from the app's callers:
// scales the bitmap to cover the target size and crops the middle.
package com.bumptech.glide.load.resource.bitmap;

import android.graphics.Bitmap;

import com.bumptech.glide.load.Transformation;

public class CenterCrop implements Transformation<Bitmap> {
    @Override
    public Bitmap transform(Bitmap in, int w, int h) {
        if (in.getWidth() == w && in.getHeight() == h) return in;
        float scale = Math.max((float) w / in.getWidth(), (float) h / in.getHeight());
        int sw = Math.max(w, Math.round(in.getWidth() * scale));
        int sh = Math.max(h, Math.round(in.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(in, sw, sh, true);
        return Bitmap.createBitmap(scaled, (sw - w) / 2, (sh - h) / 2, w, h);
    }
}
