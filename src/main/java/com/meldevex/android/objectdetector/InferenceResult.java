/*
 * Holds the output list of one classify call together with its elapsed time, as an immutable
 * value. Its equality, hash and text form all cover both fields.
 */
package com.meldevex.android.objectdetector;

import java.util.List;

public final class InferenceResult {
    final List<?> results;
    final long elapsed;


    /**
     * ObjectDetector passes a difference of
     * SystemClock.uptimeMillis values, which is in milliseconds.
     */
    public InferenceResult(List<?> results, long elapsed)
    {
        // A null results list throws here, before any field is set.
        kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(results, "results");
        this.results = results;
        this.elapsed = elapsed;
    }


    @Override
    public final boolean equals(Object other)
    {
        boolean isEqual;
        if (this != other) {
            if (other instanceof InferenceResult) {
                InferenceResult otherResult = (InferenceResult)other;
                if (kotlin.jvm.internal.Intrinsics.areEqual(this.results, otherResult.results)
                        && this.elapsed == otherResult.elapsed) {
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
    public final int hashCode()
    {
        int resultsHash = this.results != null?this.results.hashCode():0;
        int hash = resultsHash * 31;
        long elapsedTime = this.elapsed;
        // Folds the 64-bit elapsed value into an int by XORing its high and low halves. For
        // example, elapsed 5 gives 5, so the hash is 31 times the list hash plus 5.
        return hash + (int)(elapsedTime ^ elapsedTime >>> 32);
    }

    @Override
    public final String toString()
    {
        return "InferenceResult(results=" + this.results + ", elapsed=" + this.elapsed + ")";
    }

}
