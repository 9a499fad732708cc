/*
 * Passes the second box's confidence first to compareValues, which reverses float order. Both
 * arguments are cast to ObjectDetector.DetectionBox, so any other element type throws.
 */
package com.meldevex.android.objectdetector;

import java.util.Comparator;

/**
 * Orders detection boxes by descending confidence.
 */
public final class ConfidenceComparator<T> implements Comparator<T> {
    @Override
    public final int compare(T firstBox, T secondBox)
    {
        return kotlin.comparisons.ComparisonsKt.compareValues(((ObjectDetector.DetectionBox)secondBox).confidence, ((ObjectDetector.DetectionBox)firstBox).confidence);
    }
}
