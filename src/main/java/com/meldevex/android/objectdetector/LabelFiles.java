/*
 * Holds two read-only label tables. The first is indexed by the SSD class id, with "???" in the
 * gaps. The second is a dense list of 80 names, built from the first once when the class loads and
 * indexed by the YOLO class index. Because the second list is derived in the static initialiser,
 * the two stay in step: renaming an entry in the COCO list renames it in both.
 */
package com.meldevex.android.objectdetector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Labels of the COCO detection classes.
 */
public final class LabelFiles {
    /**
     * Indexed by the SSD model class id, which is the COCO category id. Index 0 and the ids COCO
     * leaves unused (12, 26, 29, 30, 45, 66, 68, 69, 71, 83) hold "???".
     */
    private static final List<String> COCO_LABELS = Collections.unmodifiableList(Arrays.asList(
            "???",
            "person",
            "bicycle",
            "car",
            "motorcycle",
            "airplane",
            "bus",
            "train",
            "truck",
            "boat",
            "traffic light",
            "fire hydrant",
            "???",
            "stop sign",
            "parking meter",
            "bench",
            "bird",
            "cat",
            "dog",
            "horse",
            "sheep",
            "cow",
            "elephant",
            "bear",
            "zebra",
            "giraffe",
            "???",
            "backpack",
            "umbrella",
            "???",
            "???",
            "handbag",
            "tie",
            "suitcase",
            "frisbee",
            "skis",
            "snowboard",
            "sports ball",
            "kite",
            "baseball bat",
            "baseball glove",
            "skateboard",
            "surfboard",
            "tennis racket",
            "bottle",
            "???",
            "wine glass",
            "cup",
            "fork",
            "knife",
            "spoon",
            "bowl",
            "banana",
            "apple",
            "sandwich",
            "orange",
            "broccoli",
            "carrot",
            "hot dog",
            "pizza",
            "donut",
            "cake",
            "chair",
            "couch",
            "potted plant",
            "bed",
            "???",
            "dining table",
            "???",
            "???",
            "toilet",
            "???",
            "tv",
            "laptop",
            "mouse",
            "remote",
            "keyboard",
            "cell phone",
            "microwave",
            "oven",
            "toaster",
            "sink",
            "refrigerator",
            "???",
            "book",
            "clock",
            "vase",
            "scissors",
            "teddy bear",
            "hair drier",
            "toothbrush"));

    /**
     * The 80 COCO class names in order, indexed by the YOLO model class index: the COCO labels
     * without the unused ids.
     */
    private static final List<String> YOLO_LABELS;

    static {
        // Copies into an ArrayList first because the unmodifiable wrapper, and the fixed-size
        // Arrays.asList list behind it, reject removal with UnsupportedOperationException.
        List<String> names = new ArrayList<>(COCO_LABELS);
        // removeAll drops every "???" entry, not only the first. The 91 entries lose 11
        // placeholders, leaving 80 names. For example, COCO id 13 (stop sign) becomes YOLO index
        // 11 because ids 0 and 12 before it are removed. A real label spelled "???" would vanish
        // too.
        names.removeAll(Collections.singleton("???"));
        YOLO_LABELS = Collections.unmodifiableList(names);
    }

    /**
     * Returns the same shared unmodifiable list on every call, so callers cannot add, remove or
     * set. Valid ids run from 0 to 90, and get beyond that throws IndexOutOfBoundsException.
     */
    public static List<String> getCOCO_LABELS() {
        return COCO_LABELS;
    }

    /**
     * Same shared read-only list on every call; valid indices are 0 to 79.
     */
    public static List<String> getYOLO_LABELS() {
        return YOLO_LABELS;
    }
}
