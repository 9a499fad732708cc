/*
 * Casts both arguments to ImageClassifier.ObjectClass, so any other type throws
 * ClassCastException. Passing o2 before o1 reverses the natural order.
 */
package com.meldevex.android.objectdetector;

import java.util.Comparator;

/**
 * Orders object classes by descending confidence.
 */
public final class ResultComparator<T> implements Comparator<T> {
    @Override
    public int compare(T o1, T o2) {
        return kotlin.comparisons.ComparisonsKt.compareValues(((ImageClassifier.ObjectClass) o2).confidence, ((ImageClassifier.ObjectClass) o1).confidence);
    }
}
