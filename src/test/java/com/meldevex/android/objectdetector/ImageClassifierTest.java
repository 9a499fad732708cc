/*
 * Runs ImageClassifier end to end on 224x224 bitmaps of one colour with a red run at the start,
 * using the model open loads from the app's assets. It checks which titles come back and in what
 * order. open and close bracket every test, so each test gets a freshly opened classifier.
 */
package com.meldevex.android.objectdetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageClassifierTest {
    private final ImageClassifier classifier = new ImageClassifier(RuntimeEnvironment.getApplication().getAssets());

    @Before
    public void open() {
        classifier.open();
    }

    @After
    public void close() {
        classifier.close();
    }

    /** A 224x224 frame of the colour, but for its first redPixels pixels, which are red. */
    @SuppressWarnings("unchecked")
    private List<ImageClassifier.ObjectClass> classify(int colour, int redPixels) {
        int[] pixels = new int[224 * 224];
        Arrays.fill(pixels, colour);
        // Red pixels overwrite the first redPixels entries, filling the top rows from the left.
        // For example, 1835 red pixels are 8 full rows plus 43 pixels.
        Arrays.fill(pixels, 0, redPixels, 0xFFFF0000);
        Bitmap frame = Bitmap.createBitmap(pixels, 224, 224, Bitmap.Config.ARGB_8888);
        // The unchecked cast is needed because results is not typed as a list of ObjectClass.
        return (List<ImageClassifier.ObjectClass>) classifier.classify(frame).results;
    }

    private List<String> titles(int colour, int redPixels) {
        List<String> titles = new ArrayList<>();
        for (ImageClassifier.ObjectClass result : classify(colour, redPixels)) {
            titles.add(result.title);
        }
        return titles;
    }

    @Test
    public void redIsStrawberryAndGreyIsNothing() {
        // An all-red frame must give strawberry alone with confidence 1 within 1e-4. Grey, with
        // equal channels, must give no class at all.
        List<ImageClassifier.ObjectClass> red = classify(0xFFFF0000, 0);
        assertEquals(1, red.size());
        assertEquals("strawberry", red.get(0).title);
        assertEquals(1f, red.get(0).confidence, 1e-4f);
        assertTrue(classify(0xFF808080, 0).isEmpty());
    }

    @Test
    public void keepsClassesAboveOneTenthHighestFirst() {
        // Yellow and red pixels (channels exactly 1 or -1, so the means are exact): Granny Smith
        // (948) scores about 0.1003 with 1835 red pixels and 0.0996 with 1841, strawberry (949) 0.9
        assertEquals(Arrays.asList("strawberry", "Granny Smith"), titles(0xFFFFFF00, 1835));
        assertEquals(Arrays.asList("strawberry"), titles(0xFFFFFF00, 1841));
    }
}
