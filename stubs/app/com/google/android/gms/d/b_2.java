// Stand-in for a piece of Google's Play services task library that no served package holds under
// this name, written from its callers.
package com.google.android.gms.d;

/**
 * Success listener.
 */
public interface b_2<TResult> {
    void a(TResult result);
}
