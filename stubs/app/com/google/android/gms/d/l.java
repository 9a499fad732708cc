// Stand-in for a piece of Google's Play services task library that no served package holds under
// this name, written from its callers.
package com.google.android.gms.d;

/**
 * An entry of the listener queue m, run once for the completed task.
 */
interface l<TResult> {
    void a(d<TResult> task);
}
