/*
 * Rebuilds a color with its red, green and blue channels kept and its alpha replaced.
 */
package com.hm.library.ui.resource.material;

import android.graphics.Color;

public class ColorUtils {

    public static int getColorAtAlpha(int color,int alpha){
        // The bounds are inclusive, so 0 and 255 are accepted.
        if(alpha < 0 || alpha > 255)
            throw new IllegalArgumentException("The alpha should be 0 - 255.");
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }
}
