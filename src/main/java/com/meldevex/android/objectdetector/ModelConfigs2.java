package com.meldevex.android.objectdetector;

public final class ModelConfigs2 {

    /**
     * Arguments are the model file, labels, a 300 by 300 input size, the input node, then the
     * boxes, scores and classes output nodes.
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
     * Uses a 608 by 608 input, with node names in the same order as the SSD entry.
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
