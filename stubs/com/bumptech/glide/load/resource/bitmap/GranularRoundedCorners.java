// A stand-in for com.bumptech.glide.load.resource.bitmap.GranularRoundedCorners, written from the
// app's callers: rounds each corner with its own radius.
package com.bumptech.glide.load.resource.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.load.Transformation;

/**
 * Paints the bitmap, through a clamped shader, into a new ARGB_8888 bitmap of the same size,
 * inside a path with its own radius per corner.
 */
public class GranularRoundedCorners implements Transformation<Bitmap> {
    private final float topLeft, topRight, bottomRight, bottomLeft;

    public GranularRoundedCorners(float topLeft, float topRight, float bottomRight, float bottomLeft) {
        this.topLeft = topLeft;
        this.topRight = topRight;
        this.bottomRight = bottomRight;
        this.bottomLeft = bottomLeft;
    }

    @Override
    public Bitmap transform(Bitmap in, int w, int h) {
        return round(in, topLeft, topRight, bottomRight, bottomLeft);
    }

    static Bitmap round(Bitmap in, float tl, float tr, float br, float bl) {
        Bitmap out = Bitmap.createBitmap(in.getWidth(), in.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(in, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        Path path = new Path();
        path.addRoundRect(new RectF(0, 0, in.getWidth(), in.getHeight()),
                new float[]{tl, tl, tr, tr, br, br, bl, bl}, Path.Direction.CW);
        new Canvas(out).drawPath(path, paint);
        return out;
    }
}
