/*
 * Provides 22 fixed opaque colors, each wrapped once in a stroke-style Paint in the static
 * initializer. getPaint maps any non-negative index onto these paints by modulo, so callers can
 * cycle colors.
 */
package com.meldevex.android.objectdetector;

import android.graphics.Color;
import android.graphics.Paint;

/**
 * Fixed color palette with one stroke paint per color.
 */

public final class ColorPalette {
    public static final ColorPalette INSTANCE = new ColorPalette();
    private static final Integer[] colors = new Integer[]{Color.argb(255, 230, 25, 75), Color.argb(255, 60, 180, 75),
            Color.argb(255, 255, 225, 25), Color.argb(255, 0, 130, 200), Color.argb(255, 245, 130, 48),
            Color.argb(255, 145, 30, 180), Color.argb(255, 70, 240, 240), Color.argb(255, 240, 50, 230),
            Color.argb(255, 210, 245, 60), Color.argb(255, 250, 190, 190), Color.argb(255, 0, 128, 128),
            Color.argb(255, 230, 190, 255), Color.argb(255, 170, 110, 40), Color.argb(255, 255, 250, 200),
            Color.argb(255, 128, 0, 0), Color.argb(255, 170, 255, 195), Color.argb(255, 128, 128, 0),
            Color.argb(255, 255, 215, 180), Color.argb(255, 0, 0, 128), Color.argb(255, 128, 128, 128),
            Color.argb(255, 255, 255, 255), Color.argb(255, 0, 0, 0)};
    private static final Paint[] paints = new Paint[colors.length];

    private ColorPalette() {
    }

    public static Paint getPaint(int index) {
        // Example: index 25 gives 25 % 22 = 3. A negative index gives a negative remainder, such
        // as -1, and throws ArrayIndexOutOfBoundsException.
        return paints[index % paints.length];
    }

    static {
        // Runs after colors and paints are initialized, because static initializers run in textual
        // order. The Paint objects are shared, so changing one returned Paint changes it for every
        // caller.
        for (int i = 0; i < ColorPalette.colors.length; i++) {
            Paint paint = new Paint();
            paint.setColor(ColorPalette.colors[i]);
            paint.setStrokeWidth(4.0F);
            paint.setStyle(Paint.Style.STROKE);
            paint.setTextSize(24.0F);
            ColorPalette.paints[i] = paint;
        }


    }
}
