/*
 * Checks that ColorPalette.getPaint cycles through 22 colours: indices 22 and 23 return the very
 * same Paint objects as 0 and 1, and the first and last colours of the cycle differ.
 */
package com.meldevex.android.objectdetector;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorPaletteTest {
    @Test
    public void paintsWrapAfterTwentyTwoColours() {
        assertSame(ColorPalette.getPaint(0), ColorPalette.getPaint(22));
        assertSame(ColorPalette.getPaint(1), ColorPalette.getPaint(23));
        assertNotEquals(ColorPalette.getPaint(0).getColor(), ColorPalette.getPaint(21).getColor());
    }
}
