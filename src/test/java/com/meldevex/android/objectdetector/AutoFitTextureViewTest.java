/*
 * Checks, under Robolectric, how AutoFitTextureView measures itself against exact width and height
 * specs. With a ratio set it takes the largest box of that ratio inside the spec. Without one, or
 * with a zero side, it fills the spec. Negative sides are rejected.
 */
package com.meldevex.android.objectdetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.view.View.MeasureSpec;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AutoFitTextureViewTest {
    private final AutoFitTextureView view = new AutoFitTextureView(RuntimeEnvironment.getApplication());

    /**
     * Exact specs leave the view's own rule as the only thing deciding its size. The size is
     * returned as "WxH" so a whole result compares in one assert.
     */
    private String measure(int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void ratioFitsTheLargestBoxInsideTheSpec() {
        view.setAspectRatio(4, 3);
        // In the portrait 1080x1920 spec the width limits, giving 1080 * 3 / 4 = 810 high. In the
        // landscape 1920x1080 spec the height limits, giving 1080 * 4 / 3 = 1440 wide.
        assertEquals("1080x810", measure(1080, 1920));
        assertEquals("1440x1080", measure(1920, 1080));
    }

    @Test
    public void withoutRatioTheViewFillsTheSpec() {
        assertEquals("1080x1920", measure(1080, 1920));
        view.setAspectRatio(4, 0);
        assertEquals("1080x1920", measure(1080, 1920));
    }

    @Test
    public void negativeSizeThrows() {
        assertThrows(IllegalArgumentException.class, () -> view.setAspectRatio(-1, 3));
        assertThrows(IllegalArgumentException.class, () -> view.setAspectRatio(4, -1));
    }
}
