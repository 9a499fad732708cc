/*
 * Loads label lines from asset files and converts a Bitmap's ARGB pixels into interleaved RGB
 * arrays, either raw bytes or floats scaled to [-1, 1]. Both conversions first copy the pixels
 * into intValues, which is replaced on every call. Calls on one instance must therefore not
 * overlap.
 */
package com.meldevex.android.objectdetector;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles all tasks involving data.
 */

public final class DataHandler {
    /**
     * Has no members. The static loadLabels lives on the outer class.
     */
    public static final Companion Companion = new Companion((byte) 0);
    /**
     * Holds the last converted bitmap's pixels, width*height ints in row order.
     */
    private int[] intValues;
    
    public static   List<String> loadLabels( AssetManager assetManager,  String labelPath) {
        /* Read the labels corresponding to the mModel predictions */
        try {
            List<String> labels = new ArrayList<>();
            // Uses the platform default charset. Each line, including an empty one, becomes one
            // label, so a label's list index is its class id.
            BufferedReader reader = new BufferedReader(new InputStreamReader(assetManager.open(labelPath)));

            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                LogKt.logInfo("DataHandler", "reader.readLine(): " + line);
                labels.add(line);
            }

            reader.close();
            LogKt.logInfo("DataHandler", "labelList.size=" + labels.size());

            return labels;
        } catch (Throwable thrown) {
            // sneakyThrow always throws, so this throw is never reached. Checked exceptions such
            // as IOException reach callers unwrapped and with their original type.
            throw sneakyThrow(thrown);
        }
    }

    private final void extractPixels( Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        this.intValues = new int[width * height];
        bitmap.getPixels(this.intValues, 0, width, 0, 0, width, height);
        LogKt.logInfo("DataHandler", "intValues=" + kotlin.collections.ArraysKt.joinToString(this.intValues, ", ", "", "", -1, "...", null));
    }

    /**
     * byteArray must hold at least 3*width*height bytes, or ArrayIndexOutOfBoundsException is
     * thrown. Alpha is dropped. Example: pixel 0xFF336699 becomes bytes 0x33, 0x66, 0x99 in R, G,
     * B order.
     */
    public final void convertBitmapToByteArray( Bitmap bitmap,  byte[] byteArray) {
        LogKt.logInfo("DataHandler", "convertBitmapToByteArray: bitmap=" + bitmap + " [" + Thread.currentThread().getName() + ']');
        this.extractPixels(bitmap);
        int length = this.intValues.length;

        for (int i = 0; i < length; ++i) {
            byteArray[i * 3 + 2] = (byte) (this.intValues[i] & 255);
            byteArray[i * 3 + 1] = (byte) (this.intValues[i] >> 8 & 255);
            byteArray[i * 3 + 0] = (byte) (this.intValues[i] >> 16 & 255);
        }

    }

    public final void convertBitmapToFloatArray( Bitmap bitmap,  float[] floatArray) {
        LogKt.logInfo("DataHandler", "convertBitmapToFloatArray: bitmap=" + bitmap + " [" + Thread.currentThread().getName() + ']');
        this.extractPixels(bitmap);

        // Each channel is scaled from [0, 255] to [-1, 1]
        for (int index = 0; index < this.intValues.length; ++index) {
            int value = this.intValues[index];
            // Example: 255 maps to 1.0, 0 to -1.0, and 128 to 128/255*2-1 ≈ 0.0039. floatArray has
            // the same length requirement as the byte version.
            floatArray[index * 3 + 0] = (float) (value >> 16 & 255) / 255.0F * 2.0F - 1.0F;
            floatArray[index * 3 + 1] = (float) (value >> 8 & 255) / 255.0F * 2.0F - 1.0F;
            floatArray[index * 3 + 2] = (float) (value & 255) / 255.0F * 2.0F - 1.0F;
        }

    }

    /**
     * The compiler infers T as RuntimeException at the call site, so no throws clause is needed.
     * The cast is erased, so the original throwable is thrown unchanged.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final class Companion {
        private Companion() {
        }

        
        public Companion( byte marker) {
            this();
        }
    }
}
