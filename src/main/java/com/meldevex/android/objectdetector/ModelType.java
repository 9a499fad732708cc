/*
 * Model kinds; ObjectDetector always reports DETECTOR from getType.
 */
package com.meldevex.android.objectdetector;

public enum ModelType {
    CLASSIFIER,
    DETECTOR
}
