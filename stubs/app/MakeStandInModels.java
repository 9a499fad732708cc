/*
 * Writes two small frozen TensorFlow graphs that stand in for the app's trained networks
 * (ssd_mobilenet_v1_coco.pb and mobilenet_frozen.pb), which cannot be had here. They take the
 * same inputs and give the same outputs (node names, types and shapes) but only look at colour:
 *
 * ssd_mobilenet_v1_coco.pb - input image_tensor uint8 [1,300,300,3]. The frame is split into a
 *   10x10 grid of 30x30 cells (average pool), row by row. For each of the 100 cells:
 *   detection_boxes   float [1,100,4]: the cell as fractions [top, left, bottom, right]
 *                     = [row/10, col/10, (row+1)/10, (col+1)/10] (a constant);
 *   detection_classes float [1,100]: 1 + index of the cell's strongest channel
 *                     (1 red, 2 green, 3 blue = COCO person, bicycle, car);
 *   detection_scores  float [1,100]: (strongest channel mean - mean of the other two) / 255.
 *
 * mobilenet_frozen.pb - input input_1 float [1,224,224,3] in [-1,1] (pixel p as p/255*2-1).
 *   Takes the three channel means over the frame; 1000 logits, all 0 except three ImageNet
 *   classes, each 20 x (its channel's mean - mean of the other two):
 *     red   -> 949 strawberry
 *     green -> 948 Granny Smith
 *     blue  -> 608 jean, blue jean, denim
 *   Output reshape_2/Reshape float [1,1000] = softmax of the logits.
 *
 * Usage: MakeStandInModels [outputFolder]   (default src/main/assets)
 */
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.tensorflow.Graph;
import org.tensorflow.Operand;
import org.tensorflow.ndarray.Shape;
import org.tensorflow.op.Ops;
import org.tensorflow.op.core.Placeholder;
import org.tensorflow.op.core.Sum;
import org.tensorflow.types.TFloat32;
import org.tensorflow.types.TUint8;

public class MakeStandInModels {

    static final int RED_CLASS = 949;   // strawberry
    static final int GREEN_CLASS = 948; // Granny Smith
    static final int BLUE_CLASS = 608;  // jean, blue jean, denim

    public static void main(String[] args) throws IOException {
        Path dir = Paths.get(args.length > 0 ? args[0] : "src/main/assets");
        Files.createDirectories(dir);
        write(dir.resolve("ssd_mobilenet_v1_coco.pb"), detectionGraph());
        write(dir.resolve("mobilenet_frozen.pb"), classificationGraph());
    }

    static void write(Path file, Graph graph) throws IOException {
        try (graph) {
            Files.write(file, graph.toGraphDef().toByteArray());
        }
        System.out.println("wrote " + file);
    }

    static Graph detectionGraph() {
        Graph g = new Graph();
        Ops tf = Ops.create(g);
        Operand<TUint8> image = tf.withName("image_tensor")
                .placeholder(TUint8.class, Placeholder.shape(Shape.of(1, 300, 300, 3)));
        Operand<TFloat32> pixels = tf.dtypes.cast(image, TFloat32.class);
        // [1,10,10,3] cell means, then [1,100,3] row by row
        Operand<TFloat32> cells = tf.reshape(
                tf.nn.avgPool(pixels, Arrays.asList(1L, 30L, 30L, 1L), Arrays.asList(1L, 30L, 30L, 1L), "VALID"),
                tf.constant(new int[] {1, 100, 3}));
        Operand<TFloat32> strongest = tf.max(cells, tf.constant(2));
        Operand<TFloat32> total = tf.sum(cells, tf.constant(2));
        // strongest - (total - strongest) / 2, over 255
        Operand<TFloat32> others = tf.math.div(tf.math.sub(total, strongest), tf.constant(2f));
        // These scores come in grid order, row by row. The TensorFlow object detection graphs
        // instead sort their detections by score from highest down, and also give a num_detections
        // output, which this graph lacks.
        tf.withName("detection_scores").math.div(tf.math.sub(strongest, others), tf.constant(255f));
        tf.withName("detection_classes").math.add(
                tf.dtypes.cast(tf.math.argMax(cells, tf.constant(2)), TFloat32.class), tf.constant(1f));

        float[][][] boxes = new float[1][100][];
        for (int row = 0; row < 10; row++) {
            for (int col = 0; col < 10; col++) {
                boxes[0][row * 10 + col] = new float[] {row / 10f, col / 10f, (row + 1) / 10f, (col + 1) / 10f};
            }
        }
        tf.withName("detection_boxes").identity(tf.constant(boxes));
        return g;
    }

    static Graph classificationGraph() {
        Graph g = new Graph();
        Ops tf = Ops.create(g);
        Operand<TFloat32> image = tf.withName("input_1")
                .placeholder(TFloat32.class, Placeholder.shape(Shape.of(1, 224, 224, 3)));
        Operand<TFloat32> means = tf.math.mean(image, tf.constant(new int[] {1, 2})); // [1,3]
        Operand<TFloat32> total = tf.sum(means, tf.constant(1), Sum.keepDims(true)); // [1,1]
        // mean - (total - mean) / 2 = 1.5 mean - 0.5 total
        Operand<TFloat32> contrast = tf.math.sub(
                tf.math.mul(means, tf.constant(1.5f)), tf.math.mul(total, tf.constant(0.5f)));
        float[][] weights = new float[3][1000];
        weights[0][RED_CLASS] = 20f;
        weights[1][GREEN_CLASS] = 20f;
        weights[2][BLUE_CLASS] = 20f;
        Operand<TFloat32> logits = tf.linalg.matMul(contrast, tf.constant(weights)); // [1,1000]
        tf.withSubScope("reshape_2").withName("Reshape")
                .reshape(tf.nn.softmax(logits), tf.constant(new int[] {1, 1000}));
        return g;
    }
}
