/*
 * Describes an image classification model: the asset paths of the model and its labels, the input
 * and output node names, and preallocated input and output arrays. Input size is fixed at 224x224
 * whatever model is passed in. equals, hashCode and toString cover only the configuration values,
 * not the arrays. Two instances with the same configuration are therefore equal even though each
 * has its own buffers.
 */
package com.meldevex.android.objectdetector;

/**
 * Holds information about an image classification model.
 */

public final class ClassificationModel {
    final int imgWidth;
    final int imgHeight;
    /**
     * Length is 224*224*3 = 150528 floats, three interleaved channel values per pixel.
     */
    final float[] inputValues;
    /**
     * One score per class, maxClasses long.
     */
    final float[] outputClasses;
    /**
     * A negative value makes the array allocation in the constructor throw
     * NegativeArraySizeException.
     */
    private final int maxClasses;
    final String modelFilePath;
    final String labelsFilePath;
    final String imageNodeName;
    final String classesNodeName;

    public ClassificationModel(String modelFilePath, String labelsFilePath, String imageNodeName, String classesNodeName,  int maxClasses) {
        this.modelFilePath = modelFilePath;
        this.labelsFilePath = labelsFilePath;
        //noinspection MagicNumber
        this.imgWidth = 224;
        //noinspection MagicNumber
        this.imgHeight = 224;
        this.imageNodeName = imageNodeName;
        this.classesNodeName = classesNodeName;
        this.maxClasses = maxClasses;
        // These arrays are exposed directly. ImageClassifier fills and reads them on every
        // classify call, so each classification overwrites the last one.
        this.inputValues = new float[this.imgWidth * this.imgHeight * 3];
        this.outputClasses = new float[this.maxClasses];
    }

  

    @Override
    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof ClassificationModel) {
                ClassificationModel other = (ClassificationModel) o;
                // Intrinsics.areEqual compares with equals and treats two nulls as equal. The
                // buffer arrays are left out, matching hashCode.
                return kotlin.jvm.internal.Intrinsics.areEqual(this.modelFilePath, other.modelFilePath) && kotlin.jvm.internal.Intrinsics.areEqual(this.labelsFilePath, other.labelsFilePath) && this.imgWidth == other.imgWidth && this.imgHeight == other.imgHeight && kotlin.jvm.internal.Intrinsics.areEqual(this.imageNodeName, other.imageNodeName) && kotlin.jvm.internal.Intrinsics.areEqual(this.classesNodeName, other.classesNodeName) && this.maxClasses == other.maxClasses;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, in the same order, with a multiplier of 31 and 0 for
        // null strings, so equal objects get equal hashes.
        int result = this.modelFilePath != null ? this.modelFilePath.hashCode() : 0;
        result = result * 31 + (this.labelsFilePath != null ? this.labelsFilePath.hashCode() : 0);
        result = result * 31 + this.imgWidth;
        result = result * 31 + this.imgHeight;
        result = result * 31 + (this.imageNodeName != null ? this.imageNodeName.hashCode() : 0);
        result = result * 31 + (this.classesNodeName != null ? this.classesNodeName.hashCode() : 0);
        return result * 31 + this.maxClasses;
    }

    @Override
    public String toString() {
        return "ClassificationModel(modelFilePath=" + this.modelFilePath + ", labelsFilePath=" + this.labelsFilePath + ", imgWidth=" + this.imgWidth + ", imgHeight=" + this.imgHeight + ", imageNodeName=" + this.imageNodeName + ", classesNodeName=" + this.classesNodeName + ", maxClasses=" + this.maxClasses + ")";
    }
}
