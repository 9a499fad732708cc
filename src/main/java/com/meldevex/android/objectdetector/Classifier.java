/*
 * Common contract for bitmap classifiers, reporting model type and expected input size. In
 * ImageClassifier, open must run before classify.
 */
package com.meldevex.android.objectdetector;

import android.graphics.Bitmap;

/**
 * Generic interface for image classifiers
 */

public interface Classifier {
    ModelType getType();

    int getInputWidth();

    int getInputHeight();

    void open();

    void close();

    InferenceResult classify(Bitmap bitmap);
}
