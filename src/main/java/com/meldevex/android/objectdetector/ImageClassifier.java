/*
 * Classifies bitmaps with a frozen TensorFlow graph through TensorFlowInferenceInterface. The
 * constructor takes the default model from ModelConfigs, uses that model's preallocated input and
 * output arrays, and loads labels from assets. open creates the inference session and checks that
 * the input and output nodes exist. classify converts the bitmap to floats, feeds them, runs the
 * graph, fetches the scores, keeps those above 0.1 and sorts them by descending confidence.
 * getDefaultModel always returns the same instance, so every ImageClassifier writes into the same
 * arrays.
 */
package com.meldevex.android.objectdetector;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

import org.tensorflow.Graph;
import org.tensorflow.Operation;

public final class ImageClassifier implements Classifier {
    public static final Companion Companion = new Companion((byte) 0);
    /**
     * Stays null until open, so classify or close before open throws NullPointerException.
     */
    private org.tensorflow.contrib.android.TensorFlowInferenceInterface inference;
    private final ModelType modelType = ModelType.CLASSIFIER;
    private DataHandler dataHandler;
    
    /**
     * Passed to run as its stats flag and false unless assigned.
     */
    private boolean enableStats;
    private ClassificationModel model;
    private float[] inputValues;
    private float[] outputClasses;
    
    /**
     * Label at index i names output score i.
     */
    private List<String> labels;
    private final AssetManager assetManager;

    public ImageClassifier(AssetManager assetManager) {
        this.assetManager = assetManager;
        LogKt.logInfo("ImageClassifier", "init");
        this.dataHandler = new DataHandler();
        this.model = ModelConfigs.getDefaultModel();
        this.inputValues = this.model.inputValues;
        this.outputClasses = this.model.outputClasses;
        // Runs in the constructor, so an asset read failure propagates out of construction.
        this.labels = DataHandler.loadLabels(this.assetManager, this.model.labelsFilePath);
    }

    /**
     * result must not be longer than labels, or labels.get throws IndexOutOfBoundsException. Each
     * score keeps its array index as the class id.
     */
    private final  List<ObjectClass> toObjectClasses(float[] result) {
        LogKt.logInfo("ImageClassifier", "resultToClasses: [" + Thread.currentThread().getName() + ']');
        
        List<ObjectClass> classes = new ArrayList<>();

        for (int index = 0; index < result.length; ++index) {
            classes.add(new ObjectClass(index, this.labels.get(index), result[index]));
        }

        List<ObjectClass> goodClasses = new ArrayList<>();

        for (ObjectClass it : classes) {
            // Example: a confidence of exactly 0.1f widens to 0.10000000149..., which is above
            // 0.1, so it is kept.
            if (((double)it.confidence) > 0.1) {  // It's a good class
                goodClasses.add(it);
            }
        }

        // sortedWith is stable, so classes with equal confidence stay in ascending id order.
        // toList returns a read-only copy.
        return kotlin.collections.CollectionsKt.toList(kotlin.collections.CollectionsKt.sortedWith(goodClasses, new ResultComparator<ObjectClass>()));
    }

    /**
     * Stops with a RuntimeException at the first name the graph does not contain.
     */
    private static void checkNodes( Graph graph,  String[] nodeNames) {
        /* Check that node names exist on the mModel graph */
        for (int node = 0; node < nodeNames.length; ++node) {
            String it = nodeNames[node];
            // Graph.operation returns null when no operation has that name.
            Operation op = graph.operation( it);
            if (op == null) {
                throw new RuntimeException("Failed to find node: " + it);
            }

            LogKt.logInfo("ImageClassifier", "checkNode: found op=" + op);
        }

    }

    @Override
    public  InferenceResult classify( Bitmap bitmap) {
        int height = bitmap.getHeight();
        LogKt.logInfo("ImageClassifier", "classifyFrame: bitmap.height=" + height + " [" + Thread.currentThread().getName() + ']');
        long startTime = SystemClock.uptimeMillis();
       
        // The bitmap must be no larger than the model input. A bigger bitmap overruns the
        // 224*224*3 array, and a smaller one leaves earlier values in its tail.
        this.dataHandler.convertBitmapToFloatArray(bitmap, this.inputValues);
        // The input is fed as a batch of one, shape 1 x imgWidth x imgHeight x 3.
        this.inference.feed(this.model.imageNodeName, this.inputValues, 1L, (long) this.model.imgWidth, (long) this.model.imgHeight, 3L);
        // Only the classes node is requested, so only what it needs is computed.
        this.inference.run(new String[]{this.model.classesNodeName}, this.enableStats);
        // Fills outputClasses in place. Its length, maxClasses, sets how many scores are read.
        this.inference.fetch(this.model.classesNodeName, this.outputClasses);
        LogKt.logInfo("ImageClassifier", "mOutputClasses=" + kotlin.collections.ArraysKt.joinToString(this.outputClasses, ", ", "", "", -1, "...", null));
        List<ObjectClass> objectClasses = this.toObjectClasses(this.outputClasses);
        LogKt.logInfo("ImageClassifier", "objectCLasses.size=" + objectClasses.size());
        int index = 0;

        for (ObjectClass it : objectClasses) {
            LogKt.logInfo("ImageClassifier", "object #" + index + ": " + it.title);
            LogKt.logInfo("ImageClassifier", "object #" + index + ": " + it.confidence);
            index++;
        }

        // The elapsed time covers pixel conversion, inference, filtering, sorting and logging.
        long endTime = SystemClock.uptimeMillis();
        LogKt.logInfo("ImageClassifier", "Time cost to run model mInference: " + (endTime - startTime) + " ms");
        return new InferenceResult(objectClasses, endTime - startTime);
    }

    @Override
    public ModelType getType() {
        return this.modelType;
    }

    @Override
    public int getInputWidth() {
        return this.model.imgWidth;
    }

    @Override
    public int getInputHeight() {
        return this.model.imgHeight;
    }

    @Override
    public void open() {
        this.inference = new org.tensorflow.contrib.android.TensorFlowInferenceInterface(this.assetManager, this.model.modelFilePath);
        Graph graph = this.inference.graph();
        // Each node is checked separately, the input node first, and a missing node aborts open.
        checkNodes( graph, new String[]{this.model.imageNodeName});
        checkNodes( graph, new String[]{this.model.classesNodeName});
    }

    @Override
    public void close() {
        // Releases the session. A later classify would need open to run again.
        this.inference.close();
    }

    public static final class Companion {
        private Companion() {
        }

        
        public Companion( byte marker) {
            this();
        }
    }

    
    /**
     * Represents one scored class: id is the output index, title its label, confidence the score.
     */
    public static final class ObjectClass {
        private final int id;
        
        final String title;
       
        final float confidence;

        public ObjectClass( int id,  String title, float confidence) {
            this.id = id;
            this.title = title;
            this.confidence = confidence;
        }

        @Override
        public boolean equals(Object o) {
            if (this != o) {
                if (o instanceof ObjectClass) {
                    ObjectClass other = (ObjectClass) o;
                    // Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0, in
                    // line with floatToIntBits in hashCode.
                    return this.id == other.id && kotlin.jvm.internal.Intrinsics.areEqual(this.title, other.title) && Float.compare(this.confidence, other.confidence) == 0;
                } else {
                    return false;
                }
            } else {
                return true;
            }
        }

        @Override
        public int hashCode() {
            return (this.id * 31 + (this.title != null ? this.title.hashCode() : 0)) * 31 + Float.floatToIntBits(this.confidence);
        }

        @Override
        public String toString() {
            return "ObjectClass(id=" + this.id + ", title=" + this.title + ", confidence=" + this.confidence + ")";
        }
    }
}
