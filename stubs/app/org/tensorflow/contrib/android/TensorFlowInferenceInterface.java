/*
 * Stand-in for org.tensorflow.contrib.android.TensorFlowInferenceInterface, the Android-only
 * TensorFlow class whose native library cannot load on a plain JVM (e.g. under Robolectric).
 * It keeps only the members the app calls and hands them on to TensorFlow Java 1.1.0
 * (org.tensorflow:tensorflow-core-api with tensorflow-core-native).
 */
package org.tensorflow.contrib.android;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.tensorflow.Graph;
import org.tensorflow.Result;
import org.tensorflow.Session;
import org.tensorflow.Tensor;
import org.tensorflow.ndarray.Shape;
import org.tensorflow.ndarray.buffer.DataBuffers;
import org.tensorflow.ndarray.buffer.FloatDataBuffer;
import org.tensorflow.proto.GraphDef;
import org.tensorflow.types.TFloat32;
import org.tensorflow.types.TUint8;

public class TensorFlowInferenceInterface {

    private final Graph graph;
    private final Session session;
    /** Inputs fed since the last run, by node name; released after each run. */
    private final Map<String, Tensor> inputs = new LinkedHashMap<>();
    /** Outputs of the last run; released by the next run or close. */
    private Result outputs;

    /** Reads the frozen GraphDef asset {@code model} and makes a session on it. */
    public TensorFlowInferenceInterface(AssetManager assetManager, String model) {
        byte[] bytes;
        // Always opens model through the asset manager; TensorFlow's class does so only for names
        // with the android_asset file prefix, stripping it first, and reads other names as file
        // paths.
        try (InputStream in = assetManager.open(model)) {
            bytes = in.readAllBytes();
        } catch (IOException e) {
            throw new RuntimeException("Failed to load model from '" + model + "'", e);
        }
        graph = new Graph();
        try {
            graph.importGraphDef(GraphDef.parseFrom(bytes));
        } catch (IOException | RuntimeException e) {
            graph.close();
            throw new IllegalArgumentException("Not a valid GraphDef: " + model, e);
        }
        session = new Session(graph);
    }

    public Graph graph() {
        return graph;
    }

    /** Feeds a uint8 tensor of shape {@code dims}. */
    public void feed(String inputName, byte[] src, long... dims) {
        putInput(inputName, TUint8.tensorOf(Shape.of(dims), DataBuffers.of(src, true, false)));
    }

    /** Feeds a float tensor of shape {@code dims}. */
    public void feed(String inputName, float[] src, long... dims) {
        putInput(inputName, TFloat32.tensorOf(Shape.of(dims), DataBuffers.of(src, true, false)));
    }

    /** Runs the graph on the fed inputs and keeps outputNames for fetch. enableStats is ignored. */
    public void run(String[] outputNames, boolean enableStats) {
        closeOutputs();
        try {
            Session.Runner runner = session.runner();
            for (Map.Entry<String, Tensor> input : inputs.entrySet()) {
                runner.feed(input.getKey(), input.getValue());
            }
            for (String name : outputNames) {
                runner.fetch(name);
            }
            outputs = runner.run();
        } finally {
            closeInputs();
        }
    }

    /** Copies output {@code outputName} of the last run into dst, as far as either reaches. */
    public void fetch(String outputName, float[] dst) {
        if (outputs == null) {
            throw new IllegalStateException("fetch before run: " + outputName);
        }
        Tensor tensor = outputs.get(outputName)
                .orElseThrow(() -> new IllegalArgumentException("Node '" + outputName + "' was not fetched by run"));
        FloatDataBuffer data = tensor.asRawTensor().data().asFloats();
        // Copies only what fits; TensorFlow's fetch throws a BufferOverflowException when dst is
        // shorter than the output.
        data.read(dst, 0, (int) Math.min(dst.length, data.size()));
    }

    /** Releases the session, the graph and any tensors still held. */
    public void close() {
        closeInputs();
        closeOutputs();
        session.close();
        graph.close();
    }

    private void putInput(String name, Tensor tensor) {
        Tensor old = inputs.put(name, tensor);
        if (old != null) {
            old.close();
        }
    }

    private void closeInputs() {
        for (Tensor tensor : inputs.values()) {
            tensor.close();
        }
        inputs.clear();
    }

    private void closeOutputs() {
        if (outputs != null) {
            outputs.close();
            outputs = null;
        }
    }
}
