/*
 * Runs a TensorFlow object-detection graph on Android bitmaps and turns its raw outputs into
 * labelled boxes. The constructor takes its settings from ModelConfigs.getSsdMobilenetConfig and
 * keeps that config's input byte array and three output arrays as working buffers. open must be
 * called first: it loads the graph from assets and checks the named nodes, and both classify and
 * close throw if it was not called. classify feeds the bitmap's data, runs the graph, fetches the
 * outputs into the buffers and passes them to resultsToBoxes. The buffers are reused, so each call
 * overwrites the previous outputs.
 */
package com.meldevex.android.objectdetector;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

import org.tensorflow.Graph;
import org.tensorflow.Operation;
import org.tensorflow.contrib.android.TensorFlowInferenceInterface;

public final class ObjectDetector implements Classifier
{

    public static final Companion Companion = new Companion((byte) 0);
    private final AssetManager assetManager;
    private final ModelType modelType;
    private DataHandler preprocessor;
    private DetectionModel config;
    private TensorFlowInferenceInterface inference;
    private byte[] modelBytes;
    private float[] boxBuffer;
    private float[] scoreBuffer;
    private float[] classBuffer;
    private boolean enableStats;
    private List<String> labels;

    public ObjectDetector(AssetManager assetManager)
    {
        kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(assetManager, "assetManager");
        this.assetManager = assetManager;
        this.modelType = ModelType.DETECTOR;
        LogKt.logInfo("ObjectDetector", "init");
        this.preprocessor = new DataHandler();
        this.config = ModelConfigs.getSsdMobilenetConfig();
        this.modelBytes = this.config.imageBuffer;
        // Output buffers are taken by position: index 0 must hold box coordinates, 1 scores and 2
        // classes, to match the node names classify fetches into them.
        this.boxBuffer = this.config.outputBuffers.get(0);
        this.scoreBuffer = this.config.outputBuffers.get(1);
        this.classBuffer = this.config.outputBuffers.get(2);
        this.labels = this.config.labels;
    }

    private final List<DetectionBox> resultsToBoxes(float[] boxCoordinates, float[] boxScores, float[] boxClasses)
    {
        LogKt.logInfo("ObjectDetector", "resultToBoxes [" + Thread.currentThread().getName() + "]");
        List<DetectionBox> resultBoxes = new ArrayList<>();
        // Makes one detection per score. boxCoordinates must hold four values per detection and
        // boxClasses one, or the indexing throws.
        for (int it = 0; it < boxScores.length; ++it)
        {
            // The class value is truncated to an int and used as a list index, so a value outside
            // the labels list throws IndexOutOfBoundsException.
            String label = this.labels.get((int)boxClasses[it]);
            float confidence = boxScores[it];
            // Each detection's four coordinates are read as top, left, bottom, right and scaled by
            // the input size. If the input were 300 by 300, the values 0.1, 0.2, 0.5, 0.6 would
            // become RectF(60, 30, 180, 150).
            float top = boxCoordinates[it * 4 + 0] * (float)this.config.imgHeight;
            float left = boxCoordinates[it * 4 + 1] * (float)this.config.imgWidth;
            float bottom = boxCoordinates[it * 4 + 2] * (float)this.config.imgHeight;
            float right = boxCoordinates[it * 4 + 3] * (float)this.config.imgWidth;
            resultBoxes.add(new DetectionBox(it, label, confidence, new RectF(left, top, right, bottom)));
        }

        // Keep boxes above 0.5 confidence, highest confidence first
        List<DetectionBox> confidentBoxes = new ArrayList<>();
        for (DetectionBox box : resultBoxes)
        {
            // The test is strict, so a box scoring exactly 0.5 is dropped. Each box keeps its
            // original output position in index, even after filtering.
            if (box.confidence > 0.5)
            {
                confidentBoxes.add(box);
            }
        }

        return kotlin.collections.CollectionsKt.sortedWith(confidentBoxes, new ConfidenceComparator<DetectionBox>());
    }

    /**
     * Stops at the first name the graph lacks and throws a RuntimeException that names it; names
     * checked before it are only logged.
     */
    private static void checkNode(Graph graph, String[] nodeNames)
    {
        for (String nodeName : nodeNames)
        {
            Operation operation = graph.operation(nodeName);
            if (operation == null)
            {
                throw new RuntimeException("Failed to find node: " + nodeName);
            }
            LogKt.logInfo("ObjectDetector", "checkNode: found op=" + operation);
        }
    }

    @Override
    public final ModelType getType() {
        return this.modelType;
    }

    @Override
    public final int getInputWidth() {
        return this.config.imgWidth;
    }

    @Override
    public final int getInputHeight() {
        return this.config.imgHeight;
    }

    @Override
    public final void open() {
        this.inference = new TensorFlowInferenceInterface(this.assetManager, this.config.modelFilePath);
        Graph graph = this.inference.graph();
        kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(graph, "graph");
        // Checks the input node, then every output node, so a graph whose node names don't match
        // fails here rather than at the first classify.
        checkNode(graph, new String[]{this.config.imageNodeName});
        checkNode(graph, this.config.outputNodeNames);
    }

    @Override
    public final void close() {
        TensorFlowInferenceInterface inferenceInterface = this.inference;
        if (inferenceInterface == null)
        {
            // Throws UninitializedPropertyAccessException when open was never called.
            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("inference");
        }

        inferenceInterface.close();
    }

    @Override
    public final InferenceResult classify(Bitmap bitmap)

    {
        int count = 0;
        kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(bitmap, "bitmap");
        int height = bitmap.getHeight();
        LogKt.logInfo("ObjectDetector", "classifyFrame: bitmap.height=" + height + " [" + Thread.currentThread().getName() + "]");
        // Timing starts before preprocessing, so the reported elapsed time covers bitmap
        // conversion, inference, fetching, box building and logging.
        long startTime = SystemClock.uptimeMillis();
        this.preprocessor.convertBitmapToByteArray(bitmap, this.modelBytes);
        TensorFlowInferenceInterface inferenceInterface = this.inference;
        if (inferenceInterface == null)
        {
            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("inference");
        }

        // Feeds the image as a batch of one with shape 1, width, height, 3, in that order.
        inferenceInterface.feed(this.config.imageNodeName, this.modelBytes, 1L, (long) this.config.imgWidth, (long) this.config.imgHeight, 3L);
        // Runs all output nodes in one pass, and the fetches below read its results. enableStats is
        // never assigned, so it stays false.
        inferenceInterface.run(this.config.outputNodeNames, this.enableStats);
        // Each fetch copies the named node's output into the buffer taken from the config,
        // overwriting the values from the previous call.
        inferenceInterface.fetch(this.config.locationsNodeName, this.boxBuffer);
        inferenceInterface.fetch(this.config.scoresNodeName, this.scoreBuffer);
        inferenceInterface.fetch(this.config.classesNodeName, this.classBuffer);
        String[] outputNodeNames = this.config.outputNodeNames;
        int nodeCount = outputNodeNames.length;
        int outputIndex = 0;

        // outputIndex advances with nodeIndex, so outputBuffers must have at least as many entries
        // as outputNodeNames. joinToString with limit -1 prints every value.
        for (int nodeIndex = 0; nodeIndex < nodeCount; ++nodeIndex)
        {
            LogKt.logInfo("ObjectDetector", outputNodeNames[nodeIndex] + "=" + kotlin.collections.ArraysKt.joinToString(this.config.outputBuffers.get(outputIndex), ", ", "", "", -1, "...", null));
            ++outputIndex;
        }

        List<DetectionBox> boxes = this.resultsToBoxes(this.boxBuffer, this.scoreBuffer, this.classBuffer);
        LogKt.logInfo("ObjectDetector", "boxes.size=" + boxes.size());

        // count numbers the boxes for the log lines only.
        for (DetectionBox box : boxes)
        {
            LogKt.logInfo("ObjectDetector", "box #" + count + ": " + box.label);
            LogKt.logInfo("ObjectDetector", "box #" + count + ": " + box.confidence);
            LogKt.logInfo("ObjectDetector", "box #" + count + ": " + box.location);
            ++count;
        }

        long endTime = SystemClock.uptimeMillis();
        LogKt.logInfo("ObjectDetector", "Time cost to run model mInference: " + (endTime - startTime) + " ms");
        return new InferenceResult(boxes, endTime - startTime);
    }









    /**
     * One detection after scaling and filtering. index is its position in the model's output
     * arrays, label comes from the labels list, and location is scaled to the configured input
     * size.
     */
    public static final class DetectionBox
    {
        final int index;
        final String label;
        final float confidence;
        final RectF location;

        public DetectionBox(int index, String label, float confidence, RectF location) {
            kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(label, "label");
            kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(location, "location");
            this.index = index;
            this.label = label;
            this.confidence = confidence;
            this.location = location;
        }

                        @Override
                        public final boolean equals(Object other) {
                        boolean isEqual;
                        if (this != other) {
                        if (other instanceof DetectionBox) {
                        DetectionBox otherBox = (DetectionBox)other;
                        // Confidence is compared with Float.compare, so NaN equals NaN while 0.0
                        // and -0.0 differ; this matches floatToIntBits in hashCode.
                        if (this.index == otherBox.index && kotlin.jvm.internal.Intrinsics.areEqual(this.label, otherBox.label) && Float.compare(this.confidence, otherBox.confidence) == 0 && kotlin.jvm.internal.Intrinsics.areEqual(this.location, otherBox.location)) {
                        isEqual = true;
                        return isEqual;
                        }
                        }

                        isEqual = false;
                        } else {
                        isEqual = true;
                        }

                        return isEqual;
                        }

                        @Override
                        public final int hashCode() {
                        int indexValue = this.index;
                        int hash = indexValue * 31 + (this.label != null ? this.label.hashCode() : 0);
                        hash = hash * 31 + Float.floatToIntBits(this.confidence);
                        RectF boxLocation = this.location;
                        return hash * 31 + (boxLocation != null ? boxLocation.hashCode() : 0);
                        }

                        @Override
                        public final String toString() {
                        return "DetectionBox(index=" + this.index + ", label=" + this.label + ", confidence=" + this.confidence + ", location=" + this.location + ")";
                        }



    }

    /**
     * Holds no members beyond its two constructors; ObjectDetector exposes one instance as a
     * static field.
     */
    public static final class Companion
    {
       private Companion() {
        }
        public Companion(byte constructorMarker) {
            this();
        }
    }
}
