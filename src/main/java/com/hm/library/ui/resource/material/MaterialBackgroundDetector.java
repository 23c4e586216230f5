/*
 * Tracks from the touch events its view passes in whether the view is pressed, and fills the whole
 * view with a colour layer while it is. onTouchEvent invalidates only when the state flips. The
 * owning view calls draw after drawing its own content.
 */
package com.hm.library.ui.resource.material;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Press feedback of the Material views: while pressed, a translucent DEFAULT_COLOR layer is drawn
 * over the view.
 */
public class MaterialBackgroundDetector {
    public static int DEFAULT_COLOR = 0xFF8C8C8C;

    private final View view;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean pressed;

    public MaterialBackgroundDetector(View view) {
        this.view = view;
    }

    public void onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // The press starts on DOWN and lasts through MOVE; UP, CANCEL or any other action ends it.
        boolean now = action == MotionEvent.ACTION_DOWN || (pressed && action == MotionEvent.ACTION_MOVE);
        if (now != pressed) {
            pressed = now;
            view.invalidate();
        }
    }

    public void draw(Canvas canvas) {
        if (!pressed) return;
        paint.setColor(ColorUtils.getColorAtAlpha(DEFAULT_COLOR, 80));
        canvas.drawRect(0, 0, view.getWidth(), view.getHeight(), paint);
    }
}
