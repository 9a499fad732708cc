/*
 * Holds the model configurations as single static instances built when the class loads. The static
 * block builds the two classification models. The detection configs are field initializers that
 * run after it, in textual order. getDefaultModel returns the same MOBILENET object on every call,
 * so its input and output buffers are shared by every user.
 */
package com.meldevex.android.objectdetector;

/**
 * Model configurations; getDefaultModel returns the classifier in use and getSsdMobilenetConfig
 * the detector.
 */

public final class ModelConfigs {
    private static final ClassificationModel MOBILENET ;
    private static final  ClassificationModel INCEPTION;

    public static ClassificationModel getDefaultModel() {
        return MOBILENET;
    }

    static  {
        // Sets 1000 output classes, so outputClasses holds 1000 floats. The labels file needs at
        // least that many lines.
        MOBILENET = new ClassificationModel("mobilenet_frozen.pb", "mobilenet_labels.txt", "input_1", "reshape_2/Reshape", 1000);
        INCEPTION = new ClassificationModel("tensorflow_inception_graph.pb", "", "input", "output", 1008);
}

    /**
     * A 300x300 input gives a 270000-byte imageBuffer. The labels are read from LabelFiles during
     * class initialization.
     */
    private static final DetectionModel ssdMobilenetConfig = new DetectionModel(
            "ssd_mobilenet_v1_coco.pb",
            LabelFiles.getCOCO_LABELS(),
            300,
            300,
            "image_tensor",
            "detection_boxes",
            "detection_scores",
            "detection_classes");
    public static final DetectionModel getSsdMobilenetConfig() {
        return ssdMobilenetConfig;
    }
    /**
     * A 608x608 input gives 608*608*3 = 1108992 bytes, allocated when this class loads.
     */
    private static final DetectionModel yoloConfig = new DetectionModel(
            "yolo.pb",
            LabelFiles.getYOLO_LABELS(),
            608,
            608,
            "input_1",
            "boxes",
            "scores",
            "classes");
}
