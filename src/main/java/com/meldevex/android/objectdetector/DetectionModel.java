/*
 * Describes an object detection model: the model asset path, the labels, the input size, and the
 * node names for the image and three outputs. It preallocates a byte input buffer and three float
 * output buffers sized for at most 100 detections. outputNodeNames and outputBuffers share one
 * order, locations, scores and classes, so index i in one matches index i in the other. equals and
 * hashCode cover the configuration values, not the buffers.
 */
package com.meldevex.android.objectdetector;

import java.util.List;

/**
 * Holds information about an object detection model.
 */

public final class DetectionModel {
    /**
     * Fixed at 100 and sets the size of every output buffer.
     */
    private final int maxResults;
    
    final String modelFilePath;
    /**
     * One label per class id, in id order.
     */
    final List<String> labels;
    final String imageNodeName;
    final String locationsNodeName;
    final String scoresNodeName;
    final String classesNodeName;
    /**
     * Holds imgWidth*imgHeight*3 bytes, laid out as DataHandler.convertBitmapToByteArray writes
     * them. Example: 300x300 gives 270000 bytes.
     */
    final byte[] imageBuffer;
    final List<float[]> outputBuffers;
    final String[] outputNodeNames;
    final int imgWidth;
    final int imgHeight;

   public DetectionModel(String modelFilePath,  List<String> labels, int imgWidth, int imgHeight, String imageNodeName, String locationsNodeName, String scoresNodeName, String classesNodeName) {
        this.modelFilePath = modelFilePath;
        this.labels = labels;
        this.imgWidth = imgWidth;
        this.imgHeight = imgHeight;
        this.imageNodeName = imageNodeName;
        this.locationsNodeName = locationsNodeName;
        this.scoresNodeName = scoresNodeName;
        this.classesNodeName = classesNodeName;
        this.maxResults = 100;
        this.imageBuffer = new byte[this.imgWidth * this.imgHeight * 3];
        // Holds 4 floats per detection for boxes (400), then 100 scores and 100 class ids. Each
        // array is allocated once and reused.
        this.outputBuffers = kotlin.collections.CollectionsKt.listOf(new float[][]{new float[this.maxResults * 4], new float[this.maxResults], new float[this.maxResults]});
        // The order must stay aligned with outputBuffers above.
        this.outputNodeNames = new String[]{this.locationsNodeName, this.scoresNodeName, this.classesNodeName};

    }

   

    @Override
    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof DetectionModel) {
                DetectionModel other = (DetectionModel) o;
                // labels are compared element by element through List.equals.
                return kotlin.jvm.internal.Intrinsics.areEqual(this.modelFilePath, other.modelFilePath) && kotlin.jvm.internal.Intrinsics.areEqual(this.labels, other.labels) && this.imgWidth == other.imgWidth && this.imgHeight == other.imgHeight && kotlin.jvm.internal.Intrinsics.areEqual(this.imageNodeName, other.imageNodeName) && kotlin.jvm.internal.Intrinsics.areEqual(this.locationsNodeName, other.locationsNodeName) && kotlin.jvm.internal.Intrinsics.areEqual(this.scoresNodeName, other.scoresNodeName) && kotlin.jvm.internal.Intrinsics.areEqual(this.classesNodeName, other.classesNodeName) && this.maxResults == other.maxResults;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        // Mirrors the fields of equals, with 0 for null.
        int result = this.modelFilePath != null ? this.modelFilePath.hashCode() : 0;
        result = result * 31 + (this.labels != null ? this.labels.hashCode() : 0);
        result = result * 31 + this.imgWidth;
        result = result * 31 + this.imgHeight;
        result = result * 31 + (this.imageNodeName != null ? this.imageNodeName.hashCode() : 0);
        result = result * 31 + (this.locationsNodeName != null ? this.locationsNodeName.hashCode() : 0);
        result = result * 31 + (this.scoresNodeName != null ? this.scoresNodeName.hashCode() : 0);
        result = result * 31 + (this.classesNodeName != null ? this.classesNodeName.hashCode() : 0);
        return result * 31 + this.maxResults;
    }

    @Override
    public String toString() {
        return "DetectionModel(modelFilePath=" + this.modelFilePath + ", labels=" + this.labels + ", imgWidth=" + this.imgWidth + ", imgHeight=" + this.imgHeight + ", imageNodeName=" + this.imageNodeName + ", locationsNodeName=" + this.locationsNodeName + ", scoresNodeName=" + this.scoresNodeName + ", classesNodeName=" + this.classesNodeName + ", maxResults=" + this.maxResults + ")";
    }
}
