// A stand-in for jp.wasabeef.glide.transformations.BlurTransformation, written from the app's callers:
// blurs by shrinking the bitmap by the sampling factor and the radius, then scaling it back up.
package jp.wasabeef.glide.transformations;

import android.graphics.Bitmap;

import com.bumptech.glide.load.Transformation;

public class BlurTransformation implements Transformation<Bitmap> {
    private final int radius;
    private final int sampling;

    public BlurTransformation(int radius, int sampling) {
        this.radius = radius;
        this.sampling = sampling;
    }

    @Override
    public Bitmap transform(Bitmap in, int w, int h) {
        int factor = Math.max(1, sampling * Math.max(1, radius / 2));
        int sw = Math.max(1, in.getWidth() / factor);
        int sh = Math.max(1, in.getHeight() / factor);
        Bitmap small = Bitmap.createScaledBitmap(in, sw, sh, true);
        return Bitmap.createScaledBitmap(small, in.getWidth(), in.getHeight(), true);
    }
}
