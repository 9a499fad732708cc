package com.meldevex.android.objectdetector;

/**
 * Model configurations; getDefaultModel returns the one in use.
 */

public final class ModelConfigs {
    private static final ClassificationModel MOBILENET ;
    private static final  ClassificationModel INCEPTION;

    /**
     * Always MOBILENET. Its 1000 outputs need a labels file with at least 1000 lines.
     */
    public static ClassificationModel getDefaultModel() {
        return MOBILENET;
    }

    static  {
        MOBILENET = new ClassificationModel("mobilenet_frozen.pb", "mobilenet_labels.txt", "input_1", "reshape_2/Reshape", 1000);
        INCEPTION = new ClassificationModel("tensorflow_inception_graph.pb", "", "input", "output", 1008);
}

}
