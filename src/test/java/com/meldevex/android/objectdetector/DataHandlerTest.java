/*
 * Checks DataHandler's pixel packing on a fixed two-pixel bitmap. Both conversions write into an
 * array the caller supplies rather than returning a new one. It also checks that loadLabels
 * returns the asset's lines in file order.
 */
package com.meldevex.android.objectdetector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataHandlerTest {
    private static final Bitmap TWO_PIXELS = Bitmap.createBitmap(
            new int[]{0xFF102030, 0xFFFF0080}, 2, 1, Bitmap.Config.ARGB_8888);

    @Test
    public void bytesAreRgbWithoutAlpha() {
        byte[] bytes = new byte[6];
        new DataHandler().convertBitmapToByteArray(TWO_PIXELS, bytes);
        // 0xFFFF0080 splits into red 0xFF, green 0x00 and blue 0x80. Alpha is dropped, so two
        // pixels fill exactly six bytes.
        assertArrayEquals(new byte[]{0x10, 0x20, 0x30, (byte) 0xFF, 0x00, (byte) 0x80}, bytes);
    }

    @Test
    public void floatsAreRgbScaledToMinusOneToOne() {
        float[] floats = new float[6];
        new DataHandler().convertBitmapToFloatArray(TWO_PIXELS, floats);
        // Each channel c becomes c / 127.5 - 1, so 0 maps to -1 and 255 to exactly 1.
        assertArrayEquals(new float[]{16 / 127.5f - 1, 32 / 127.5f - 1, 48 / 127.5f - 1, 1, -1, 128 / 127.5f - 1},
                floats, 1e-6f);
    }

    @Test
    public void labelsKeepTheFileOrder() {
        List<String> labels = DataHandler.loadLabels(
                RuntimeEnvironment.getApplication().getAssets(), "mobilenet_labels.txt");
        assertEquals(1000, labels.size());
        assertEquals("tench, Tinca tinca", labels.get(0));
        assertEquals("strawberry", labels.get(949));
    }
}
