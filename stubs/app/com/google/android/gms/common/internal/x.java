// Stand-in for a piece of Google's Play services task library that no served package holds under
// this name, written from its callers.
package com.google.android.gms.common.internal;

/**
 * Precondition checks.
 */
public final class x {
    public static void a(boolean expression, Object message) {
        if (!expression) {
            throw new IllegalStateException(String.valueOf(message));
        }
    }

    public static <T> T a(T reference, Object message) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(message));
        }

        return reference;
    }
}
