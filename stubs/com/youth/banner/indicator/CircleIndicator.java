// A stand-in for com.youth.banner.indicator.CircleIndicator, written from the app's callers:
// draws one dot per page, the current one in the selected colour.
package com.youth.banner.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class CircleIndicator extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int count;
    private int current;
    private int selectedColor = Color.WHITE;
    private int normalColor = Color.GRAY;

    public CircleIndicator(Context context) { super(context); }

    public void setCount(int count) { this.count = count; invalidate(); }

    public void setCurrent(int current) { this.current = current; invalidate(); }

    public void setSelectedColor(int color) { selectedColor = color; invalidate(); }

    public void setNormalColor(int color) { normalColor = color; invalidate(); }

    @Override
    protected void onDraw(Canvas canvas) {
        // Radius is half the view height and spacing is fixed; the library sizes and spaces dots
        // from its indicator settings.
        float r = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == current ? selectedColor : normalColor);
            canvas.drawCircle(r + i * r * 3, r, r, paint);
        }
    }
}
