// A stand-in for com.bumptech.glide.load.resource.bitmap.RoundedCorners, written from the app's callers.
package com.bumptech.glide.load.resource.bitmap;

import android.graphics.Bitmap;

import com.bumptech.glide.load.Transformation;

public class RoundedCorners implements Transformation<Bitmap> {
    private final int radius;

    /**
     * A radius of zero or less is accepted here, whereas Glide's constructor throws.
     */
    public RoundedCorners(int radius) { this.radius = radius; }

    @Override
    public Bitmap transform(Bitmap in, int w, int h) {
        return GranularRoundedCorners.round(in, radius, radius, radius, radius);
    }
}
