/*
 * Runs ObjectDetector on 300x300 bitmaps painted in 30x30 cells. It checks the returned boxes'
 * labels, exact confidences and pixel locations, the score cut-off and the highest-first order.
 * The helpers share the pixels array: each test fills it, paints cells, then classify turns it
 * into a bitmap.
 */
package com.meldevex.android.objectdetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.RectF;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ObjectDetectorTest {
    private final ObjectDetector detector = new ObjectDetector(RuntimeEnvironment.getApplication().getAssets());
    private final int[] pixels = new int[300 * 300];

    @Before
    public void open() {
        detector.open();
    }

    @After
    public void close() {
        detector.close();
    }

    /** Paints the 30x30 cells from (row, col) on, size cells wide and high. */
    private void cells(int row, int col, int size, int colour) {
        // Rows run from row * 30 to (row + size) * 30, and columns likewise. For cells(0, 0, 3,
        // ...) that is the 90x90 square at the top left.
        for (int y = row * 30; y < (row + size) * 30; y++) {
            Arrays.fill(pixels, y * 300 + col * 30, y * 300 + (col + size) * 30, colour);
        }
    }

    @SuppressWarnings("unchecked")
    private List<ObjectDetector.DetectionBox> classify() {
        Bitmap frame = Bitmap.createBitmap(pixels, 300, 300, Bitmap.Config.ARGB_8888);
        return (List<ObjectDetector.DetectionBox>) detector.classify(frame).results;
    }

    @Test
    public void redSquareIsNinePersonBoxesAndGreyIsNothing() {
        Arrays.fill(pixels, 0xFF000000);
        cells(0, 0, 3, 0xFFFF0000);
        List<ObjectDetector.DetectionBox> boxes = classify();
        // Compared as sets, so the order of the equally scored boxes does not matter.
        HashSet<RectF> expected = new HashSet<>();
        for (int i = 0; i < 9; i++) {
            // Cell i of the 3x3 block is at column i % 3 and row i / 3. For example, i = 5 gives
            // [60, 30, 90, 60].
            expected.add(new RectF(i % 3 * 30, i / 3 * 30, i % 3 * 30 + 30, i / 3 * 30 + 30));
        }
        HashSet<RectF> found = new HashSet<>();
        for (ObjectDetector.DetectionBox box : boxes) {
            assertEquals("person", box.label);
            // A delta of 0 means the confidence must be exactly 1.
            assertEquals(1f, box.confidence, 0f);
            found.add(box.location);
        }
        // Only the nine red cells come back; the 91 black cells are left out.
        assertEquals(9, boxes.size());
        assertEquals(expected, found);

        Arrays.fill(pixels, 0xFF808080);
        assertTrue(classify().isEmpty());
    }

    @Test
    public void keepsScoresAboveOneHalfHighestFirst() {
        Arrays.fill(pixels, 0xFF000000);
        cells(0, 0, 1, 0xFFC99100); // (201, 145, 0): 128.5 / 255
        cells(0, 1, 1, 0xFFFF0000); // 1
        cells(0, 2, 1, 0xFFC89100); // (200, 145, 0): exactly 0.5, dropped
        cells(1, 3, 1, 0xFF0000C8); // blue 200: 200 / 255
        List<String> found = new ArrayList<>();
        for (ObjectDetector.DetectionBox box : classify()) {
            found.add(String.format(Locale.ROOT, "%s %.4f %s", box.label, box.confidence, box.location.toShortString()));
        }
        // Sorted by confidence: red at 1, blue at 200 / 255 = 0.7843, and the 201-red cell at
        // 0.5039. Locations are in pixels; for example, row 1, column 3 is [90, 30][120, 60].
        assertEquals(Arrays.asList("person 1.0000 [30.0,0.0][60.0,30.0]", "car 0.7843 [90.0,30.0][120.0,60.0]",
                "person 0.5039 [0.0,0.0][30.0,30.0]"), found);
    }
}
