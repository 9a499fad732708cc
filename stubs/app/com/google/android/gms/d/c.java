// Stand-in for a piece of Google's Play services task library that no served package holds under
// this name, written from its callers.
package com.google.android.gms.d;

/**
 * Unchecked exception wrapping the exception a task failed with.
 */
public final class c extends RuntimeException {
    public c(Throwable cause) {
        super(cause);
    }
}
